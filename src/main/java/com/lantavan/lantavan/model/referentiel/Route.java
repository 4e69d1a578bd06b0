/*
 * A route between two cities and two stations, plus partner, company, three ranges, an alternative
 * number and a type. It can be passed between Android components as a Parcelable or through Java
 * serialization. writeToParcel writes the objects with writeSerializable and the numbers with
 * typed writes, and the Parcel constructor reads them back in the same order. That shared order is
 * the only link between the two, so any field added, removed or moved in one must change
 * identically in the other.
 */
package com.lantavan.lantavan.model.referentiel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Route implements Parcelable, Serializable {

    private City from_city;
    private City to_city;
    private Station from_station;
    private Station to_station;
    private Partner partner;
    private Company company;
    private double range;
    private double range_from;
    private double range_to;
    private int alternative;
    private int type;

    /**
     * Only cities and stations are set here; partner and company start null and the numbers zero
     * until their setters run.
     */
    public Route(City from_city, City to_city, Station from_station, Station to_station) {
        this.from_city = from_city;
        this.to_city = to_city;
        this.from_station = from_station;
        this.to_station = to_station;
    }

    /**
     * Must mirror writeToParcel: six serializable objects, then three doubles, then two ints. An
     * object written as null comes back as null.
     */
    protected Route(Parcel in) {
        from_city = (City) in.readSerializable();
        to_city = (City) in.readSerializable();
        from_station = (Station) in.readSerializable();
        to_station = (Station) in.readSerializable();
        partner = (Partner) in.readSerializable();
        company = (Company) in.readSerializable();
        range = in.readDouble();
        range_from = in.readDouble();
        range_to = in.readDouble();
        alternative = in.readInt();
        type = in.readInt();
    }

    /**
     * Android looks this field up by the name CREATOR when it rebuilds a Route from a Parcel.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeSerializable writes the whole object graph, so City, Station, Partner and Company
        // must stay Serializable, or writing throws.
        dest.writeSerializable(from_city);
        dest.writeSerializable(to_city);
        dest.writeSerializable(from_station);
        dest.writeSerializable(to_station);
        dest.writeSerializable(partner);
        dest.writeSerializable(company);
        dest.writeDouble(range);
        dest.writeDouble(range_from);
        dest.writeDouble(range_to);
        dest.writeInt(alternative);
        dest.writeInt(type);
    }

    public City getFrom_city() {
        return from_city;
    }

    public void setFrom_city(City from_city) {
        this.from_city = from_city;
    }

    public City getTo_city() {
        return to_city;
    }

    public void setTo_city(City to_city) {
        this.to_city = to_city;
    }

    public Station getFrom_station() {
        return from_station;
    }

    public void setFrom_station(Station from_station) {
        this.from_station = from_station;
    }

    public Station getTo_station() {
        return to_station;
    }

    public void setTo_station(Station to_station) {
        this.to_station = to_station;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public void setRange_from(double range_from) {
        this.range_from = range_from;
    }

    public void setRange_to(double range_to) {
        this.range_to = range_to;
    }

    public void setAlternative(int alternative) {
        this.alternative = alternative;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

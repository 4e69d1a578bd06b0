/*
 * Holds one journey returned by a search: departure and arrival dates and stations, transport
 * type, carrier, price in its own currency and as a converted amount, flags, and a list of offers.
 * The constructor that takes dates derives the duration in seconds and a unicity key from the
 * dates and transport type. Setters for dates or type update neither; setDurationFromDates and
 * setUnicity_key_from_datas recompute them afterwards. Three comparison methods order results by
 * converted price, by duration, or by departure then arrival time. The Comparable method treats
 * every pair as equal.
 */
package com.lantavan.lantavan.model;

import com.lantavan.lantavan.model.referentiel.Station;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SearchResult implements Serializable, Comparable {

    public static final int TYPE_TRAIN = 1;
    public static final int TYPE_BUS = 2;
    public static final int TYPE_PLANE = 3;
    public static final int TYPE_CAR = 4;

    private Date dep_date;
    private Date arr_date;
    private long duration; // en secondes
    private int transport_type;
    private Station dep_station;
    private Station arr_station;
    private String currency;
    private float price_converted;
    private float price;
    private int company_id;
    private String company_name;
    private boolean isOccasion = false;
    private boolean isNew = false;
    private boolean isPremium = false;
    private String unicityKey;
    /**
     * Starts as an empty list so addOffer works on a fresh instance, including one built with the
     * no-argument constructor.
     */
    private ArrayList<Offer> offers = new ArrayList<>();

    public SearchResult() {}

    public SearchResult(Date dep_date, Date arr_date, int transport_type, Station dep_station, Station arr_station, float price, String company_name) {
        this.dep_date = dep_date;
        this.arr_date = arr_date;
        this.transport_type = transport_type;
        this.dep_station = dep_station;
        this.arr_station = arr_station;
        this.price = price;
        this.company_name = company_name;

        try {
            // Converts milliseconds to seconds by integer division: 10:00 to 12:30 on the same day
            // is 9,000,000 ms, giving 9000. A null date throws inside the try, which prints the
            // trace and leaves duration at 0.
            this.duration = (this.arr_date.getTime() - this.dep_date.getTime()) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Joins departure millis, arrival millis and type with no separator: departure 1000,
        // arrival 5000 and type 1 give "100050001".
        this.unicityKey = "" + this.dep_date.getTime() + this.arr_date.getTime() + this.transport_type;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this result's offers.
     */
    public ArrayList<Offer> getOffers() {
        return this.offers;
    }

    public void setOffers(ArrayList<Offer> offers) {
        this.offers = offers;
    }

    public void addOffer(Offer offer) {
        this.offers.add(offer);
    }

    public Date getDep_date() {
        return dep_date;
    }

    public void setDep_date(Date dep_date) {
        this.dep_date = dep_date;
    }

    public Date getArr_date() {
        return arr_date;
    }

    public void setArr_date(Date arr_date) {
        this.arr_date = arr_date;
    }

    public int getTransport_type() {
        return transport_type;
    }

    public void setTransport_type(int transport_type) {
        this.transport_type = transport_type;
    }

    public Station getDep_station() {
        return dep_station;
    }

    public void setDep_station(Station dep_station) {
        this.dep_station = dep_station;
    }

    public Station getArr_station() {
        return arr_station;
    }

    public void setArr_station(Station arr_station) {
        this.arr_station = arr_station;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getPrice_converted() {
        return price_converted;
    }

    public void setPrice_converted(float price_converted) {
        this.price_converted = price_converted;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Truncates toward zero: a price of 12.75 gives 12.
     */
    public int getPriceIntPart() {
        return (int)this.price;
    }
    /**
     * The fractional part scaled to cents, returned as a float rather than an int: 12.75 gives
     * 0.75 * 100 = 75.0.
     */
    public float getPriceCentsPartAsInt() {
        return (this.price%1) * 100;
    }

    /**
     * Same split as for price, applied to the converted amount.
     */
    public int getPriceConvertedIntPart() {
        return (int)this.price_converted;
    }
    public float getPriceConvertedCentsPartAsInt() {
        return (this.price_converted%1) * 100;
    }

    public  int getCompany_id() {return company_id;}

    public  void setCompany_id(int company_id) {this.company_id = company_id;}

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * A negative difference is read as arrival on the next day and gets one day of seconds added.
     * For example, departing 23:00 and arriving 01:00 on the same date gives -79200, plus 86400,
     * which is 7200. Unlike the constructor, this never leaves a negative duration.
     */
    public void setDurationFromDates(){
        try {
            long dur = (this.arr_date.getTime() - this.dep_date.getTime()) / 1000;
            this.duration = (dur < 0) ? (dur + 60*60*24) : dur; // if arrival is the next day
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOccasion() {
        return isOccasion;
    }

    public void setIs_Occasion(boolean is_Occasion) {
        isOccasion = is_Occasion;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIs_New(boolean is_New) {
        isNew = is_New;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setIs_Premium(boolean is_Premium) {
        isPremium = is_Premium;
    }

    public String getUnicity_key() {
        return unicityKey;
    }

    public void setUnicity_key(String unicity_key) {
        unicityKey = unicity_key;
    }

    /**
     * Uses the same formula as the constructor, for use once the dates and type have been set
     * through setters.
     */
    public void setUnicity_key_from_datas() {
        unicityKey = "" + this.dep_date.getTime() + this.arr_date.getTime() + this.transport_type;
    }

    /**
     * Compares price_converted, not price, so the ordering depends on the converted amounts having
     * been set; equal floats give 0.
     */
    public int compareToOnPrice(SearchResult other) {
        if (this.getPrice_converted() < other.getPrice_converted()) return -1;
        else if (this.getPrice_converted() == other.getPrice_converted()) return 0;
        else return 1;
    }

    /**
     * Shorter duration sorts first; equal durations in seconds give 0.
     */
    public int compareToOnDuration(SearchResult other) {
        if (this.getDuration() < other.getDuration()) return -1;
        else if (this.getDuration() == other.getDuration()) return 0;
        else return 1;
    }

    /**
     * Earlier departure comes first. When departures match to the millisecond, the earlier arrival
     * decides, and only identical departure and arrival give 0.
     */
    public int compareToOnDepartureTime(SearchResult other) {
        if (this.getDep_date().getTime() < other.getDep_date().getTime()) {
            return -1;
        }
        else if (this.getDep_date().getTime() == other.getDep_date().getTime()) {
            if (this.getArr_date().getTime() < other.getArr_date().getTime()) return -1;
            else if (this.getArr_date().getTime() == other.getArr_date().getTime()) return 0;
            else return 1;
        }
        else return 1;
    }

    /**
     * Gives 0 for any argument, so a stable sort by natural order keeps the input order; the
     * compareToOn methods supply the real orderings.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }

    @Override
    public String toString() {
        // Lists offers first and leaves out price_converted, isNew and isPremium.
        return "SearchResult{" +
                "offers=" + offers +
                ", dep_date=" + dep_date +
                ", arr_date=" + arr_date +
                ", duration=" + duration +
                ", transport_type=" + transport_type +
                ", dep_station=" + dep_station +
                ", arr_station=" + arr_station +
                ", currency='" + currency + '\'' +
                ", price=" + price +
                ", company_id=" + company_id +
                ", company_name='" + company_name + '\'' +
                ", isOccasion=" + isOccasion +
                ", unicityKey='" + unicityKey + '\'' +
                '}';
    }
}

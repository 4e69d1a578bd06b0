/*
 * Describes a search request for one route and date and turns it into the relative URL of the
 * route partner's requester script. The query string carries station and city codes, names and ids
 * for both ends, the date as dd/MM/yyyy, one adult and no children, plus publisher and market
 * codes from shared preferences, which default to "KB" and "FR". getEncodedRequesterUrl escapes
 * that whole URL as one value.
 */
package com.lantavan.lantavan.model.referentiel;

import android.net.Uri;

import com.lantavan.lantavan.LantavanApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Requester {
    private Route route;
    private Date date;
    private boolean isOccasion;

    public Requester(Route route) {
        this.route = route;
    }

    public Requester(Route route, Date date) {
        this.route = route;
        this.date = date;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isOccasion() {
        return isOccasion;
    }

    public void setIs_occasion(boolean is_occasion) {
        isOccasion = is_occasion;
    }

    public String getRequesterUrl() {
        // The date is required here; the constructor taking only a route leaves it null, so
        // setDate must be called first.
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        String datestring = simpleDateFormat.format(this.date);

        String url = "/" + this.route.getPartner().getRequester_name() + "-requester.php5?" +
                "1=1&&"
                + "aeroport_depart_code=" + this.route.getFrom_station().getSearch_code() + "&"
                + "aeroport_arrivee_code=" + this.route.getTo_station().getSearch_code() + "&"
                + "depart_station_nom=" + this.route.getFrom_station().getName() + "&"
                + "arrivee_station_nom=" + this.route.getTo_station().getName() + "&"
                + "depart_station_id=" + this.route.getFrom_station().getId() + "&"
                + "arrivee_station_id=" + this.route.getTo_station().getId() + "&"
                + "depart_ville_nom=" + this.route.getFrom_city().getName() + "&"
                + "arrivee_ville_nom=" + this.route.getTo_city().getName() + "&"
                + "depart_ville_id=" + this.route.getFrom_city().getId() + "&"
                + "arrivee_ville_id=" + this.route.getTo_city().getId() + "&"
                + "date_depart=" + datestring + "&nbadu=1&nbenf=0&nbbeb=0&"
                + "publisher_code=" + LantavanApplication.getSharedPreferences().getString("publisher_code", "KB") + "&"
                + "market_code=" + LantavanApplication.getSharedPreferences().getString("market_country", "FR") + "&"
                + "lang=FR&createToken=true&format=ALLGPJSON";

        return url;
    }

    public String getEncodedRequesterUrl() {
        // Uri.encode escapes every character outside letters, digits and a few marks, including
        // "/", "?", "&" and "=", so the whole URL becomes a single component.
        String url = Uri.encode(this.getRequesterUrl());
        // Rewrites encoded spaces as an encoded "+": "Gare de Lyon" becomes "Gare%20de%20Lyon" and
        // then "Gare%2Bde%2BLyon".
        url = url.replace("%20", "%2B");
        return url;
    }
}

/*
 * Serializable station linked to its city by city_id, with coordinates and a search_code. The
 * constructor leaves search_code null, and only id, name and search_code have getters.
 */
package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

public class Station implements Serializable {

    private int id;
    private String name;
    private int city_id;
    private double latitude;
    private double longitude;
    private String search_code;

    public Station(int id, String name, int city_id, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.city_id = city_id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSearch_code() {
        return search_code;
    }
}

/*
 * Serializable city with an id, a name and coordinates; only id and name have getters. Being
 * Serializable lets Route carry it with writeSerializable.
 */
package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

public class City implements Serializable {

    private int id;
    private String name;
    private double latitude;
    private double longitude;

    public City(int id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

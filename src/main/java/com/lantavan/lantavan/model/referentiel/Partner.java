/*
 * Read-only record exposing id, name and requester_name; with no constructor or setters, the class
 * itself never assigns them.
 */
package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

public class Partner implements Serializable {

    private int id;
    private String name;
    private String requester_name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRequester_name() {
        return requester_name;
    }
}

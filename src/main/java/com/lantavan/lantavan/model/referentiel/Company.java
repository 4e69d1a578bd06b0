/*
 * Serializable id and name with no accessors, carried inside Route's parcel.
 */
package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

public class Company implements Serializable {

    private int id;
    private String name;
}

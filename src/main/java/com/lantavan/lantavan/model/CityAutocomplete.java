/*
 * City record for the cities_autocomplete table, read and written through CityAutocompleteDao. The
 * generated row key id_db is kept apart from the city's own id. Instances can be copied field by
 * field and ordered by city id.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;

import java.io.Serializable;
import java.util.Arrays;

@DatabaseTable(tableName = "cities_autocomplete", daoClass = CityAutocompleteDao.class)
public class CityAutocomplete implements Serializable, Comparable {
    //l'id de la base de données
    @DatabaseField(generatedId = true)
    private int id_db;

    //l'id de la ville
    @DatabaseField
    private int id;

    //le nom de la ville
    @DatabaseField
    private String nom;

    //le pays de la ville
    @DatabaseField
    private int pays;

    /**
     * The int array is written as one serialized byte column, not one column per element.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] type_id;

    public CityAutocomplete() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public int getPays() {
        return pays;
    }

    public void setPays(int pays) {
        this.pays = pays;
    }

    public int[] getType_id() {
        return type_id;
    }

    public void setType_id(int[] type_id) {
        this.type_id = type_id;
    }

    public int getId_db() {
        return id_db;
    }

    public void setId_db(int id_db) {
        this.id_db = id_db;
    }

    /**
     * Copies city id, name, country and type ids but leaves id_db at 0. The copy holds the same
     * type_id array object, not a new array.
     */
    public CityAutocomplete(CityAutocomplete cityA) {
        this.id = cityA.getId();
        this.nom = cityA.getNom();
        this.pays = cityA.getPays();
        this.type_id = cityA.getType_id();
    }

    @Override
    public String toString() {
        return "CityAutocomplete [id=" + id + ", nom=" + nom + ", pays=" + pays + ", type_id=" + Arrays.toString(type_id) + "]";
    }

    /**
     * Orders by city id ascending: ids 5 and 9 give -1, and equal ids give 0. An argument that is
     * not a CityAutocomplete gives -1.
     */
    @Override
    public int compareTo(Object cityA) {
        if (!(cityA instanceof CityAutocomplete))
            return -1;
        if (getId() == ((CityAutocomplete) cityA).getId())
            return 0;
        else
            return getId() < ((CityAutocomplete) cityA).getId() ? -1 : 1;
    }
}

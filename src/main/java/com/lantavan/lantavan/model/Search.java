/*
 * Saved route search keyed by departure and arrival city ids and stored in the searches table.
 * Both City objects are serialized into columns, alongside a search date and departure and arrival
 * dates. Searches can be sorted newest first by search date.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.SearchDao;
import com.lantavan.lantavan.model.referentiel.City;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "searches", daoClass = SearchDao.class)
public class Search implements Serializable, Comparable {

    //designe l'id de la recherche (id de la ville de depart suivi de celui de la ville d'arrivee, separes par _)

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private City from_city;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private City to_city;

    @DatabaseField
    private Date search_date;

    @DatabaseField
    private Date dep_date;

    @DatabaseField
    private Date arr_date;

    public String getId() {
        return id;
    }

    public City getFrom_city() {
        return from_city;
    }

    public City getTo_city() {
        return to_city;
    }

    public Date getSearch_date() {
        return search_date;
    }

    public Date getDep_date() {
        return dep_date;
    }

    public Date getArr_date() {
        return arr_date;
    }

    /**
     * ORMLite uses this no-argument constructor when it builds objects from rows.
     */
    public Search() {
    }

    /**
     * The key is the two city ids joined by an underscore, so 12 and 34 give 12_34, and a repeat
     * of the same route yields the same key. Dates stay null until set.
     */
    public Search(City from_city, City to_city) {
        this.id = "" + from_city.getId() + "_" + to_city.getId();
        this.from_city = from_city;
        this.to_city = to_city;
    }

    public void setDep_date(Date dep_date) {
        this.dep_date = dep_date;
    }

    public void setArr_date(Date arr_date) {
        this.arr_date = arr_date;
    }

    public void setSearchDate(Date search_date) {
        this.search_date = search_date;
    }

    /**
     * A later search date than the argument's gives -1, so sorting puts the most recent first.
     * Both dates must be non-null.
     */
    public int compareToOnSearchDate(Search search) {
        if (this.getSearch_date().getTime() > search.getSearch_date().getTime()) {
            return -1;
        } else if (this.getSearch_date().getTime() == search.getSearch_date().getTime()) {
            return 0;
        } else return 1;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
}

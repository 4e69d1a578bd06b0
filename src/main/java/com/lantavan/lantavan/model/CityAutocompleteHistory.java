/*
 * City kept in search history, stored in its own cities_autocomplete_history table with the
 * inherited columns plus the date it was last searched.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.CityAutocompleteHistoryDao;

import java.util.Date;

@DatabaseTable(tableName = "cities_autocomplete_history", daoClass = CityAutocompleteHistoryDao.class)
public class CityAutocompleteHistory extends CityAutocomplete implements Comparable {

    @DatabaseField
    private Date search_date;

    public Date getSearch_date() {
        return search_date;
    }

    public void setSearchDate(Date last_search_date) {
        this.search_date = last_search_date;

    }

    public CityAutocompleteHistory() {
    }

    /**
     * The copy constructor skips id_db, so it is set here to keep the source row's key.
     */
    public CityAutocompleteHistory(CityAutocomplete city, Date last_search) {
        super(city);
        this.setId_db(city.getId_db());
        this.search_date = last_search;
    }

    /**
     * Sorts newest first: a later search date than the argument's gives -1. Both dates must be
     * non-null.
     */
    public int compareToOnSearchDate(CityAutocompleteHistory city) {
        if (this.getSearch_date().getTime() > city.getSearch_date().getTime()) {
            return -1;
        } else if (this.getSearch_date().getTime() == city.getSearch_date().getTime()) {
            return 0;
        } else return 1;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
}

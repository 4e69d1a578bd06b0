/*
 * Date range linked to a saved Search through a foreign key, with both ends stored as dd/MM/yyyy
 * strings. Loading a row also refreshes its Search.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.DatesDao;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "dates", daoClass = DatesDao.class)
public class Dates implements Serializable {
    /**
     * Not annotated, so it is not stored as a column; each instance builds its own formatter in
     * the default time zone.
     */
    private final SimpleDateFormat date_formatter = new SimpleDateFormat("dd/MM/yyyy");

    @DatabaseField
    private String from_date;

    @DatabaseField
    private String to_date;

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Search search;

    public Dates() {
    }

    public Dates(Search search, long fromTime, long toTime) {
        this.from_date = date_formatter.format(new Date(fromTime));
        this.to_date = date_formatter.format(new Date(toTime));
        this.search = search;
        // The key is both formatted dates followed by the search id, such as two dd/MM/yyyy
        // strings then 12_34. Search must be non-null here.
        this.id = from_date + to_date + search.getId();
    }

    public String getFrom_date() {
        return from_date;
    }

    public String getTo_date() {
        return to_date;
    }

    public Search getSearch() {
        return search;
    }

    public SimpleDateFormat getFormatter() {
        return date_formatter;
    }
}

package com.lantavan.lantavan.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.Dates;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the dates table. Rows are keyed by the string id built in the Dates constructor.
 */
public class DatesDao extends BaseDaoImpl<Dates, Integer> {


    public DatesDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Dates.class);
    }

    /* La méthode qui retourne toutes les dates */
    public List<Dates> findAll() {
        // Starting from an empty list means a failed query returns an empty list instead of null.
        List<Dates> dates = new ArrayList<>();

        try {
            dates = this.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dates;
    }

    /* La méthode qui retourne les dates ayant l'id reçu */
    public Dates findById(int id) throws SQLException {

        return this.queryForId(id);
    }

    /* La méthode qui enregistre les dates reçues si elles n'ont pas été déjà sauvegardées */
    @Override
    public Dates createIfNotExists(Dates dates) throws SQLException {
        try {
            // The existence check uses the id built from both dates and the search id, so the same
            // range for the same search is stored once. A failure returns null.
            return super.createIfNotExists(dates);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}

package com.lantavan.lantavan.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.Search;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the searches table, keyed by the "from_to" string id.
 */
public class SearchDao extends BaseDaoImpl<Search, Integer> {


    public SearchDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Search.class);
    }

    /* La méthode qui retourne toutes les recherches */
    public List<Search> findAll() {
        // Starting from an empty list means a failed query returns an empty list instead of null.
        List<Search> searches = new ArrayList<>();

        try {
            searches = this.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return searches;
    }

    /* La méthode qui retourne la recherche ayant l'id reçu */
    public Search findById(int id) throws SQLException {

        return this.queryForId(id);
    }

    /* La méthode qui enregistre la recherche reçue si elle n'a pas été déjà sauvegardée */
    @Override
    public Search createIfNotExists(Search search) throws SQLException {
        try {
            // A search with an already stored id returns the existing row unchanged, so its dates
            // are not updated. A failure returns null.
            return super.createIfNotExists(search);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}

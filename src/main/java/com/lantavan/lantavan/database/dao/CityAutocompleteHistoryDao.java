package com.lantavan.lantavan.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.CityAutocompleteHistory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The history table holds every column of CityAutocomplete plus search_date. Its key is the id_db
 * copied from the source city.
 */
public class CityAutocompleteHistoryDao extends BaseDaoImpl<CityAutocompleteHistory, Integer> {

    public CityAutocompleteHistoryDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CityAutocompleteHistory.class);
    }

    /* La méthode qui retourne toutes les villes de l'historique */
    public List<CityAutocompleteHistory> findAll() {
        // Starting from an empty list means a failed query returns an empty list instead of null.
        List<CityAutocompleteHistory> cities = new ArrayList<>();

        try {
            cities = this.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cities;
    }

    /* La méthode qui retourne la ville ayant l'id reçu */
    public CityAutocompleteHistory findById(int id) throws SQLException {

        return this.queryForId(id);
    }

    /* La méthode qui retourne la ville sauvegardée ayant l'id de ville reçu, ou null */
    public CityAutocompleteHistory findByCityId(int id) throws SQLException {

        // Matches the city id column, not id_db. When several rows match, the first is returned.
        List<CityAutocompleteHistory> res = this.queryForEq("id", id);

        if (res.size() != 0)
            return this.queryForEq("id", id).get(0);

        return null;
    }

    /* La méthode qui enregistre la ville reçue si elle n'a pas été déjà sauvegardée */
    @Override
    public CityAutocompleteHistory createIfNotExists(CityAutocompleteHistory city) throws SQLException {
        try {
            // A SQLException is caught and turned into a null return, so callers get null rather
            // than the declared exception.
            return super.createIfNotExists(city);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /* La méthode qui vérifie si la ville reçue a été déjà sauvegardée */
    public boolean cityExists(int id) throws SQLException {

        // True as soon as at least one history row has this city id.
        List<CityAutocompleteHistory> res = this.queryForEq("id", id);

        if (res.size() != 0)
            return true;

        return false;
    }
}

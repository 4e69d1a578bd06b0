package com.lantavan.lantavan.database.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.CityAutocomplete;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are keyed by the generated id_db, not by the city id, so the same city can be stored in
 * several rows.
 */
public class CityAutocompleteDao extends BaseDaoImpl<CityAutocomplete, Integer> {

    public CityAutocompleteDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CityAutocomplete.class);
    }

    //permet de récuperer la lise de toutes les villes autocompletes
    public List<CityAutocomplete> findAll() {
        // Starting from an empty list means a failed query returns an empty list instead of null.
        List<CityAutocomplete> cities = new ArrayList<>();

        try {
            cities = this.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("CityAutocompleteDAO", "Exception", e);
        }

        if (cities == null) {
            Log.e("CityAutocompleteDAO", "Cities IS NULLLLL");
        }

        return cities;
    }

    //permet de récupérer la ville autocomplete qui a l'id reçu en paramètre
    public CityAutocomplete findById(int id) throws SQLException {
        // Looks up the generated id_db column, not the city id.
        return this.queryForId(id);
    }

    /* La méthode qui retourne la ville sauvegardée ayant l'id de ville reçu, ou null */
    public CityAutocomplete findByCityId(int id) throws SQLException {

        // Matches the city id column, which is not unique. The first matching row is returned.
        List<CityAutocomplete> res = this.queryForEq("id", id);

        if (res.size() != 0)
            return this.queryForEq("id", id).get(0);

        return null;
    }

    /* La méthode qui enregistre la ville reçue si elle n'a pas été déjà sauvegardée */
    @Override
    public CityAutocomplete createIfNotExists(CityAutocomplete city) throws SQLException {
        try {
            // A SQLException is caught and turned into a null return, so callers get null rather
            // than the declared exception.
            return super.createIfNotExists(city);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /* La méthode qui enregistre les villes reçues dans la liste si elles n'ont pas été déjà sauvegardées */
    public void createIfNotExists(List<CityAutocomplete> cities) throws SQLException {
        // Each city goes through the override above, so one failing city does not stop the rest. A
        // null list throws NullPointerException.
        for (CityAutocomplete city :
                cities) {
            this.createIfNotExists(city);
        }
    }
}

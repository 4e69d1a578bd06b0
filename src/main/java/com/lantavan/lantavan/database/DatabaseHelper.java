package com.lantavan.lantavan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;
import com.lantavan.lantavan.database.dao.CityAutocompleteHistoryDao;
import com.lantavan.lantavan.database.dao.SearchDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;
import com.lantavan.lantavan.model.Search;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "lantavan.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops all three tables
     * and recreates them, so stored cities, history and searches are lost.
     */
    private static final int DATABASE_VERSION = 29;

    // instance des objets d'acces aux donnees
    private CityAutocompleteDao cityDao = null;
    private CityAutocompleteHistoryDao cityHistoryDao = null;
    private SearchDao searchDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * Methode appelee lors de la creation de la base de donnees
     * Elle va creer les differentes tables
     */
    @Override
    public void onCreate(SQLiteDatabase database,
                         ConnectionSource connectionSource) {
        // Records which createTableIfNotExists call was running, 1 to 3 in call order, so the log
        // names the table that failed. The closing info line is logged even after a failure.
        int tableNum = 1;
        try {
            TableUtils.createTableIfNotExists(connectionSource, CityAutocomplete.class);

            tableNum = 2;
            TableUtils.createTableIfNotExists(connectionSource,
                    CityAutocompleteHistory.class);
            tableNum = 3;
            TableUtils.createTableIfNotExists(connectionSource,
                    Search.class);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(),
                    "Impossible de creer la table num " + tableNum, e);
        }

        Log.i(DatabaseHelper.class.getName(), "Les differentes tables ont ete creees");
    }

    /*
     * Methode appelee lors de la mise a jour de la base de donnees
     * Elle appelle la methode onCreate apres avoir tout supprime
     */
    @Override
    public void onUpgrade(SQLiteDatabase database,
                          ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {

        // Tables are dropped and recreated rather than migrated, so oldVersion and newVersion only
        // appear in the log. Passing true lets a drop of a table that does not exist pass.
        try {

            TableUtils.dropTable(connectionSource, CityAutocomplete.class,
                    true);
            TableUtils.dropTable(connectionSource,
                    CityAutocompleteHistory.class, true);
            TableUtils.dropTable(connectionSource,
                    Search.class, true);


            // Must come after the drops, otherwise createTableIfNotExists would keep the old
            // tables with their old columns.
            onCreate(database, connectionSource);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(),
                    "Impossible de mettre a jour la base de donnees de la version "
                            + oldVersion + " a " + newVersion, e);
        }

    }

    /*
     * Methode permettant de recuperer une instance de l'objet d'acces aux
     * donnees pour les villes
     */
    public CityAutocompleteDao getCityAutocompleteDao() {
        // The DAO is created once and cached. If creation throws, null is returned and the next
        // call tries again.
        if (null == cityDao) {
            try {
                cityDao = DaoManager.createDao(getConnectionSource(),
                        CityAutocomplete.class);
            } catch (SQLException e) {
                e.printStackTrace();
                Log.e("DatabaseHelper", "Error creating cityDao", e);
            }
        }

        return cityDao;
    }

    /*
     * Methode permettant de recuperer une instance de l'objet d'acces aux
     * donnees pour l'historique des villes
     */
    public CityAutocompleteHistoryDao getCityAutocompleteHistoryDao() {
        // Cached like the city DAO. On failure only the stack trace is printed and null is
        // returned.
        if (null == cityHistoryDao) {
            try {
                cityHistoryDao = DaoManager.createDao(getConnectionSource(),
                        CityAutocompleteHistory.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return cityHistoryDao;
    }

    /*
     * Methode permettant de recuperer une instance de l'objet d'acces aux
     * donnees pour les recherches
     */
    public SearchDao getSearchDao() {
        // Cached like the city DAO. On failure only the stack trace is printed and null is
        // returned.
        if (null == searchDao) {
            try {
                searchDao = DaoManager.createDao(getConnectionSource(),
                        Search.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return searchDao;
    }

}

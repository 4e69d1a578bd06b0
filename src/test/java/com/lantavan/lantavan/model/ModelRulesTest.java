/*
 * Checks two model rules. A CityAutocomplete comparison that sees only ids must be zero for equal
 * ids and must flip sign when its two sides swap. The search DAO must keep two searches apart when
 * their city ids, run together as digits, read the same.
 */
package com.lantavan.lantavan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.dao.SearchDao;
import com.lantavan.lantavan.model.referentiel.City;

import org.junit.Test;

/** The identities and orders that the saved searches and the cities rest on. */
public class ModelRulesTest extends AppTestCase {

    /**
     * Only the id is set, so any difference the comparison finds can come from nothing else.
     */
    private static CityAutocomplete city(int id) {
        CityAutocomplete city = new CityAutocomplete();
        city.setId(id);
        return city;
    }

    @Test
    public void citiesCompareByTheirIdBothWays() {
        assertEquals(0, city(1002).compareTo(city(1002)));
        assertNotEquals(0, city(1001).compareTo(city(1002)));
        // Antisymmetry: if 1001 against 1002 gives a negative sign, then 1002 against 1001 must
        // give a positive one.
        assertEquals(-Integer.signum(city(1001).compareTo(city(1002))), Integer.signum(city(1002).compareTo(city(1001))));
    }

    @Test
    public void searchesWhoseIdsJoinToTheSameDigitsAreSavedApart() throws Exception {
        // Uses the same database singleton, reached through the application context, that the app
        // itself uses.
        SearchDao searches = DatabaseManager.getInstance(LantavanApplication.getContext()).getHelper().getSearchDao();
        searches.createOrUpdate(new Search(new City(1, "Arles", 0, 0), new City(23, "Nice", 0, 0)));
        searches.createOrUpdate(new Search(new City(12, "Lens", 0, 0), new City(3, "Albi", 0, 0)));
        // Ids 1 with 23 and 12 with 3 both read "123" when joined, so a count of 2 shows that the
        // saved identity does not merge them.
        assertEquals(2, searches.findAll().size());
    }
}

/*
 * Turns JSON from the server into the app's model objects: city suggestions, routes, search
 * results with offers, a login check and a message count. Each method takes a parsed JSON value
 * and builds objects from it. City methods prefer an entry already stored in the local database
 * over the freshly parsed one. The results method merges offers into a caller-owned list and
 * converts prices using exchange rates held in shared preferences. Parse failures are printed or
 * logged, not thrown, so callers get partial or empty results instead of exceptions.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.model.referentiel.Company;
import com.lantavan.lantavan.model.referentiel.Partner;
import com.lantavan.lantavan.model.referentiel.Requester;
import com.lantavan.lantavan.model.referentiel.Route;
import com.lantavan.lantavan.model.referentiel.Station;
import com.lantavan.lantavan.util.ContextInit;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * gère le parse des Json reçus vers les classes métier
 */
public class JSONParser {

    /**
     * Single shared parser, created lazily by getInstance.
     */
    private static JSONParser mInstance;
    /**
     * Context used for the database lookups and the partner redirection links; it is static and
     * set only by the first getInstance call, so contexts passed to later calls are ignored.
     */
    private static Context mCtx;
    /**
     * Log tag used when parseCheckLogin fails to parse.
     */
    public final String TAG = "JSONParser";

    /**
     * Private so that instances come only from getInstance.
     */
    private JSONParser(Context context) {
        JSONParser.mCtx = context;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; returns the same
     * parser on every later call whatever context is passed.
     */
    public static synchronized JSONParser getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new JSONParser(context);
        }
        return mInstance;
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array; any other text gives
     * false.
     */
    public boolean isJSONValid(String response) {
        try {
            // The object is built only to test parsing and is thrown away.
            new JSONObject(response);
        } catch (JSONException ex) {

            try {
                // Second chance for top-level arrays, which the object parse rejects.
                new JSONArray(response);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one suggestion per usable array element, in array order. An element that fails to
     * parse is skipped and the rest are still processed, so the list can be shorter than the array
     * or empty.
     */
    public ArrayList<CityAutocomplete> parseCitiesAutocomplete(JSONArray response) {

        ArrayList<CityAutocomplete> citiesAutocomplete = new ArrayList<>();
        CityAutocomplete cityAutocomplete = null;
        Gson gson = new Gson();
        CityAutocomplete meilleureReponse;

        // Looked up once before the loop and reused for every element.
        CityAutocompleteDao cityAutocompleteDao = DatabaseManager.getInstance(mCtx).getHelper().getCityAutocompleteDao();

        for (int i = 0; i < response.length(); i++) {
            try {

                // Reset on each pass so the SQLException handler can only add the city parsed from
                // this element, never one left over from an earlier pass.
                cityAutocomplete = null;
                // Two element shapes are accepted: a nested shape with "city" and "country"
                // objects, and a flat shape that Gson maps straight onto CityAutocomplete.
                if (response.getJSONObject(i).has("city")) {
                    JSONObject city = response.getJSONObject(i).getJSONObject("city");
                    JSONObject country = response.getJSONObject(i).getJSONObject("country");

                    cityAutocomplete = new CityAutocomplete();
                    cityAutocomplete.setId(city.getInt("id"));
                    cityAutocomplete.setNom(city.getString("name"));
                    // getJSONArray throws when "station_types_id" is absent, which drops this
                    // element through the JSONException handler.
                    JSONArray stationTypeIds = city.getJSONArray("station_types_id");
                    if (stationTypeIds != null) {
                        int[] station_types_id = new int[stationTypeIds.length()];
                        for (int j = 0; j < station_types_id.length; j++) {
                            station_types_id[j] = stationTypeIds.getInt(j);
                        }
                        cityAutocomplete.setType_id(station_types_id);
                    }
                    cityAutocomplete.setPays(country.getInt("id"));
                } else {
                    // Flat elements are used only when their id is positive; for example an
                    // element with id 0 yields nothing and adds nothing to the list.
                    if (response.getJSONObject(i).getInt("id") > 0) {
                        cityAutocomplete = gson.fromJson(response.getString(i), CityAutocomplete.class);
                    }
                }

                if (cityAutocomplete != null) {

                    // A stored row with the same city id takes the place of the parsed one, so the
                    // list shows the locally saved version when there is one.
                    meilleureReponse = cityAutocompleteDao.findByCityId(cityAutocomplete.getId());
                    if (meilleureReponse != null) {
                        citiesAutocomplete.add(meilleureReponse);
                    } else {
                        citiesAutocomplete.add(cityAutocomplete);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                // When the lookup fails, the parsed city is still added, so a database error does
                // not drop the suggestion.
                if (cityAutocomplete != null) {
                    citiesAutocomplete.add(cityAutocomplete);
                }
                e.printStackTrace();
            }
        }

        return citiesAutocomplete;
    }

    /**
     * Returns the stored city when one matches the id, otherwise a city built from the response.
     * Returns null when "city" is absent, its id is not positive, or a JSON error occurs before
     * the object is created.
     */
    public CityAutocomplete parseCityFromGeoloc(JSONObject response) {

        CityAutocomplete cityAutocomplete = null;

        CityAutocomplete meilleureReponse = null;

        CityAutocompleteDao cityAutocompleteDao = DatabaseManager.getInstance(mCtx).getHelper().getCityAutocompleteDao();

        try {
            if (response.has("city")) {
                JSONObject city = response.getJSONObject("city");

                if (response.getJSONObject("city").getInt("id") > 0) {

                    // A database error only skips the stored lookup; the code then builds the city
                    // from the JSON.
                    try {
                        meilleureReponse = cityAutocompleteDao.findByCityId(city.getInt("id"));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Returning early skips parsing the rest of the response, including "country".
                    if (meilleureReponse != null) {
                        return meilleureReponse;
                    }
                    cityAutocomplete = new CityAutocomplete();
                    cityAutocomplete.setId(city.getInt("id"));
                    cityAutocomplete.setNom(city.getString("name"));
                    JSONArray stationTypeIds = city.getJSONArray("station_types_id");
                    int[] station_types_id = new int[stationTypeIds.length()];
                    for (int i = 0; i < stationTypeIds.length(); i++) {
                        station_types_id[i] = stationTypeIds.getInt(i);
                    }
                    cityAutocomplete.setType_id(station_types_id);
                    // The country is read last, so a JSONException here leaves the object already
                    // built and it is still returned, without a country id.
                    JSONObject country = response.getJSONObject("country");
                    cityAutocomplete.setPays(country.getInt("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cityAutocomplete;
    }

    /**
     * Builds a Route for each element that has "from" and "to" and a non-null "partner". Elements
     * that fail to parse are skipped and the loop goes on.
     */
    public ArrayList<Route> parseRoutes(JSONArray response) {

        ArrayList<Route> routes = new ArrayList<>();

        Gson gson = new Gson();
        // Declared once outside the loop and overwritten on each pass; route is always rebuilt
        // before use, so no values carry over between elements.
        JSONObject currentRoute = null;
        JSONObject from = null;
        JSONObject to = null;
        City departCity = null;
        Station departStation = null;
        City arrivingCity = null;
        Station arrivingStation = null;
        Route route = null;
        Partner partner = null;

        for (int i = 0, count = response.length(); i < count; i++) {
            try {
                currentRoute = response.getJSONObject(i);
                // Each endpoint's "city" and "station" objects are read as JSON text and mapped by
                // Gson onto City and Station.
                if (currentRoute != null && currentRoute.has("from") && currentRoute.has("to")) {
                    from = currentRoute.getJSONObject("from");
                    departCity = gson.fromJson(from.getString("city"), City.class);
                    departStation = gson.fromJson(from.getString("station"), Station.class);
                    to = currentRoute.getJSONObject("to");
                    arrivingCity = gson.fromJson(to.getString("city"), City.class);
                    arrivingStation = gson.fromJson(to.getString("station"), Station.class);
                    route = new Route(departCity, arrivingCity, departStation, arrivingStation);
                    // A route without a partner is dropped: continue skips the add below.
                    if (currentRoute.has("partner") && !currentRoute.isNull("partner")) {
                        partner = gson.fromJson(currentRoute.getString("partner"), Partner.class);
                        route.setPartner(partner);
                    } else {
                        continue;
                    }
                    // Optional fields are set only when present and not JSON null, so missing keys
                    // leave the Route's own values untouched.
                    if (currentRoute.has("range") && !currentRoute.isNull("range")) {
                        route.setRange(currentRoute.getDouble("range"));
                    }
                    if (currentRoute.has("range_from") && !currentRoute.isNull("range_from")) {
                        route.setRange_from(currentRoute.getDouble("range_from"));
                    }
                    if (currentRoute.has("range_to") && !currentRoute.isNull("range_to")) {
                        route.setRange_to(currentRoute.getDouble("range_to"));
                    }
                    if (currentRoute.has("company") && !currentRoute.isNull("company")) {
                        route.setCompany(gson.fromJson(currentRoute.getString("company"), Company.class));
                    }
                    if (currentRoute.has("alternative") && !currentRoute.isNull("alternative")) {
                        route.setAlternative(currentRoute.getInt("alternative"));
                    }
                    if (currentRoute.has("type") && !currentRoute.isNull("type")) {
                        route.setType(currentRoute.getInt("type"));
                    }
                    routes.add(route);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return routes;
    }

    /**
     * Appends to or merges into the caller's results list instead of returning a new one; the
     * requester supplies the route, partner, date and occasion flag. The whole loop sits inside
     * one try, so a JSON or date error on any element stops the remaining elements, while results
     * added before that point stay in the list.
     */
    public void parseRequesterResults(JSONArray response, Requester requester, ArrayList<SearchResult> results) {

        SearchResult searchResult;
        // Dates are expected as, for example, "2019-03-15 08:30:00"; any other form throws
        // ParseException and ends the loop.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH':'mm':'ss");
        boolean bExists;
        SharedPreferences settings = LantavanApplication.getSharedPreferences();
        // Market country from preferences, "FR" by default; it picks the target currency for price
        // conversion and is passed to the Mappy link builder.
        String market = settings.getString("market_country", "FR");

        try {
            for (int i = 0, count = response.length(); i < count; i++) {
                JSONObject offreJson = response.getJSONObject(i);
                searchResult = new SearchResult();
                searchResult.setDep_date(simpleDateFormat.parse(offreJson.getString("depature_date")));
                searchResult.setArr_date(simpleDateFormat.parse(offreJson.getString("arrival_date")));
                searchResult.setTransport_type(offreJson.getInt("type_id"));
                // Called only after both dates and the transport type are set; the key is later
                // used to find an existing result for the same trip.
                searchResult.setUnicity_key_from_datas();

                // on vérifie si la prestation est pertinente ou non
                boolean relevantPrestation = true;
                // Elements flagged "is_irrelevant": true are skipped entirely; a missing flag
                // counts as relevant.
                if (offreJson.has("is_irrelevant")) {
                    relevantPrestation = !offreJson.getBoolean("is_irrelevant");
                }
                if (relevantPrestation) {
                    Offer offer = new Offer();
                    // An empty currency string falls back to "EUR"; a missing "currency" key
                    // throws and stops the loop.
                    if (offreJson.get("currency").toString().length() != 0) {
                        offer.setCurrency(offreJson.getString("currency"));
                    } else {
                        offer.setCurrency("EUR");
                    }
                    // The price arrives in hundredths: 2450 becomes 24.5.
                    float prix = (float) offreJson.getDouble("price") / 100;
                    offer.setPrice(prix);

                    // Converts into the market's currency with a rate stored in preferences under
                    // "FROM-TO", 1.0 when missing. Example: market GBP, offer 24.5 EUR, "EUR-GBP"
                    // 0.85 gives 20.825. Same-currency or unlisted currencies keep the raw price;
                    // a market currency other than these three leaves the converted price unset.
                    switch (ContextInit.getCurrencyForMarket(market)) {
                        case "EUR":
                            if (offer.getCurrency().equals("USD")) {
                                offer.setPrice_converted(offer.getPrice() * settings.getFloat("USD-EUR", 1.0F));
                            } else if (offer.getCurrency().equals("GBP")) {
                                offer.setPrice_converted(offer.getPrice() * settings.getFloat("GBP-EUR", 1.0F));
                            } else {
                                offer.setPrice_converted(offer.getPrice());
                            }
                            break;
                        case "USD":
                            if (offer.getCurrency().equals("EUR")) {
                                offer.setPrice_converted(offer.getPrice() * settings.getFloat("EUR-USD", 1.0F));
                            } else if (offer.getCurrency().equals("GBP")) {
                                offer.setPrice_converted(offer.getPrice() * settings.getFloat("GBP-USD", 1.0F));
                            } else {
                                offer.setPrice_converted(offer.getPrice());
                            }
                            break;
                        case "GBP":
                            if (offer.getCurrency().equals("USD")) {
                                offer.setPrice_converted(offer.getPrice() * settings.getFloat("USD-GBP", 1.0F));
                            } else if (offer.getCurrency().equals("EUR")) {
                                offer.setPrice_converted(offer.getPrice() * settings.getFloat("EUR-GBP", 1.0F));
                            } else {
                                offer.setPrice_converted(offer.getPrice());
                            }
                            break;
                    }

                    offer.setDeep_link(offreJson.getString("deepLink"));
                    // Occasion results link straight to the deep link and carry new and premium
                    // flags; other results get a partner redirection link built from the route.
                    if (requester.isOccasion()) {
                        offer.setRedirection_link(offer.getDeep_link());
                        searchResult.setIs_Occasion(true);
                        if (offreJson.getInt("is_new") == 1) {
                            searchResult.setIs_New(true);
                        }
                        if (offreJson.getInt("is_premium") == 1) {
                            searchResult.setIs_Premium(true);
                        }
                    } else {
                        // Partner 103 gets its link from the Mappy-specific builder using the
                        // market; every other partner uses the generic builder with the
                        // requester's date and the deep link.
                        if (requester.getRoute().getPartner().getId() == 103) {
                            offer.setRedirection_link(NavigationService.getLinkRedirectionPartnerMappy(market, requester.getRoute()));
                        } else {
                            offer.setRedirection_link(NavigationService.getLinkRedirectionPartner(mCtx, requester.getRoute(), requester.getDate(), offer.getDeep_link()));
                        }
                    }
                    // The partner id comes from the requester's route, not from the JSON, so all
                    // offers from one call share it.
                    offer.setPartner_id(requester.getRoute().getPartner().getId());
                    offer.setPartner_name(offreJson.getString("partner_name"));

                    bExists = false;
                    // Only non-occasion results are merged; occasion results are always appended
                    // as new entries.
                    if (results.size() != 0 && requester.isOccasion() == false) {
                        for (SearchResult existingResult : results) {
                            if (searchResult.getUnicity_key().equals(existingResult.getUnicity_key()) && existingResult.isOccasion() == false) {
                                bExists = true;
                                boolean existingOfferForPartner = false;
                                for (Offer resultOffer : existingResult.getOffers()) {
                                    // Keeps a single offer per partner on a result: a cheaper
                                    // converted price replaces the stored price, currency and
                                    // converted price. Example: stored 30.0, new 25.0 gives 25.0;
                                    // stored 20.0 stays.
                                    if (resultOffer.getPartner_id() == offer.getPartner_id()) {
                                        existingOfferForPartner = true;
                                        if (resultOffer.getPrice_converted() > offer.getPrice_converted()) {
                                            resultOffer.setPrice(offer.getPrice());
                                            resultOffer.setCurrency(offer.getCurrency());
                                            resultOffer.setPrice_converted(offer.getPrice_converted());
                                        }
                                    }
                                }
                                if (!existingOfferForPartner) {
                                    existingResult.addOffer(offer);
                                }
                                // The result's headline price follows its cheapest offer in
                                // converted terms.
                                if (existingResult.getPrice_converted() > offer.getPrice_converted()) {
                                    existingResult.setPrice(offer.getPrice());
                                    existingResult.setCurrency(offer.getCurrency());
                                    existingResult.setPrice_converted(offer.getPrice_converted());
                                }
                                // Only the first result with a matching key is merged into.
                                break;
                            }
                        }
                    }
                    // No match was found (or the result is an occasion), so this element becomes a
                    // new result unless an equal offer is already on it.
                    if (!bExists) {
                        boolean addThisOffer = true;
                        if (searchResult.getOffers().size() != 0) {
                            for (Offer resultOffer : searchResult.getOffers()) {
                                // Equality here is whatever Offer.compareTo reports as 0.
                                if (offer.compareTo(resultOffer) == 0) {
                                    addThisOffer = false;
                                }
                            }
                        }
                        if (addThisOffer) {
                            searchResult.addOffer(offer);

                            // The result's own price, currency and converted price are worked out
                            // again from the same element with the same rules as the offer's
                            // above.
                            searchResult.setDuration(offreJson.getLong("duration"));

                            if (offreJson.get("currency").toString().length() != 0) {
                                searchResult.setCurrency(offreJson.getString("currency"));
                            } else {
                                searchResult.setCurrency("EUR");
                            }

                            prix = (float) offreJson.getDouble("price") / 100;
                            searchResult.setPrice(prix);

                            switch (ContextInit.getCurrencyForMarket(market)) {
                                case "EUR":
                                    if (searchResult.getCurrency().equals("USD")) {
                                        searchResult.setPrice_converted(searchResult.getPrice() * settings.getFloat("USD-EUR", 1.0F));
                                    } else if (searchResult.getCurrency().equals("GBP")) {
                                        searchResult.setPrice_converted(searchResult.getPrice() * settings.getFloat("GBP-EUR", 1.0F));
                                    } else {
                                        searchResult.setPrice_converted(searchResult.getPrice());
                                    }
                                    break;
                                case "USD":
                                    if (searchResult.getCurrency().equals("EUR")) {
                                        searchResult.setPrice_converted(searchResult.getPrice() * settings.getFloat("EUR-USD", 1.0F));
                                    } else if (searchResult.getCurrency().equals("GBP")) {
                                        searchResult.setPrice_converted(searchResult.getPrice() * settings.getFloat("GBP-USD", 1.0F));
                                    } else {
                                        searchResult.setPrice_converted(searchResult.getPrice());
                                    }
                                    break;
                                case "GBP":
                                    if (searchResult.getCurrency().equals("USD")) {
                                        searchResult.setPrice_converted(searchResult.getPrice() * settings.getFloat("USD-GBP", 1.0F));
                                    } else if (searchResult.getCurrency().equals("EUR")) {
                                        searchResult.setPrice_converted(searchResult.getPrice() * settings.getFloat("EUR-GBP", 1.0F));
                                    } else {
                                        searchResult.setPrice_converted(searchResult.getPrice());
                                    }
                                    break;
                            }

                            // An empty "carrier_id" string is stored as company id 0.
                            if (offreJson.get("carrier_id").toString().length() != 0) {
                                searchResult.setCompany_id(offreJson.getInt("carrier_id"));
                            } else {
                                searchResult.setCompany_id(0);
                            }

                            searchResult.setCompany_name(offreJson.getString("carrier_real_name"));

                            String stationDepartName;
                            // Empty station names fall back to the requester's route station
                            // names.
                            if (!offreJson.getString("departure_name").equals("")) {
                                stationDepartName = offreJson.getString("departure_name");
                            } else {
                                stationDepartName = requester.getRoute().getFrom_station().getName();
                            }
                            // Station and city ids always come from the requester's route; only
                            // the name may come from the JSON, and the last two arguments are
                            // passed as 0.
                            Station stationDepart = new Station(requester.getRoute().getFrom_station().getId(), stationDepartName, requester.getRoute().getFrom_city().getId(), 0, 0);
                            searchResult.setDep_station(stationDepart);

                            String stationArriveeName;
                            if (!offreJson.getString("arrival_name").equals("")) {
                                stationArriveeName = offreJson.getString("arrival_name");
                            } else {
                                stationArriveeName = requester.getRoute().getTo_station().getName();
                            }
                            Station stationArrivee = new Station(requester.getRoute().getTo_station().getId(), stationArriveeName, requester.getRoute().getTo_city().getId(), 0, 0);
                            searchResult.setArr_station(stationArrivee);

                            results.add(searchResult);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Both handlers only print the stack trace; the method returns normally either way.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the response parses as an object whose "status" is exactly "ok"; unparseable
     * text is logged and gives false.
     */
    public boolean parseCheckLogin(String response) {

        boolean success = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("status") && jsonResponse.getString("status").contentEquals("ok")) {
                success = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return success;
    }

    /**
     * Returns the integer under "msg", or 0 when the key is missing or its value cannot be read as
     * an int.
     */
    public int parseMessagesNumber(JSONObject jsonObject) {
        int value = 0;
        try {
            if (jsonObject.has("msg")) {
                return jsonObject.getInt("msg");
            }
        } catch (JSONException ignored) {
        }
        return value;
    }
}

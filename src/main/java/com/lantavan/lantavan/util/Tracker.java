/*
 * Sends app usage and error events to Firebase Analytics through one lazily created, shared
 * instance. Each public method fixes an event name and one of the category strings below, and may
 * add a detail string; the private track overloads map these to bundle parameters. The first call
 * to getDefaultTracker also starts a background thread that stores the advertising ID, or the
 * ANDROID_ID as a fallback. The stored ID is what getGoogleAnalyticsClientId returns.
 */
package com.lantavan.lantavan.util;

import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tracker {

    /**
     * Category values sent as ITEM_CATEGORY; failures and refusals use the WARNING category, and
     * user actions use ACTIONS.
     */
    private static final String CATEGORY_PKI_WARNING = "PKI-WARNING";
    private static final String CATEGORY_PKI_RECHERCHE = "PKI-RECHERCHE-M2-GEO";
    private static final String CATEGORY_PKI_ACTION = "PKI-USERS-ACTIONS";
    private static final String CATEGORY_PKI_CLIC = "PKI-RECHERCHE-M2-CLICS";
    private static final String CATEGORY_PKI_ADMO_CAMPAIGN = "PKI-ADMO-CAMPAIGN";

    /**
     * Created on first use by getDefaultTracker and never reset.
     */
    private static FirebaseAnalytics mTracker;
    /**
     * Formats dates as dd/MM/yyyy in the failure events below.
     */
    private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
    /**
     * Empty until the background lookup in getDefaultTracker finishes, so early callers of
     * getGoogleAnalyticsClientId get "".
     */
    private static String mId = "";

    /*
    * Fonctions de base d'appel au tracker
    */
    private static void track(String action, String category) {
        // The action is the event name; only the category goes into the bundle.
        Bundle mEventValue = new Bundle();
        mEventValue.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);

        getDefaultTracker().logEvent(action, mEventValue);
    }

    private static void track(String action, String category, String param) {
        Bundle mEventValue = new Bundle();
        mEventValue.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        // The extra detail string is sent as ITEM_VARIANT.
        mEventValue.putString(FirebaseAnalytics.Param.ITEM_VARIANT, param);

        getDefaultTracker().logEvent(action, mEventValue);
    }

    private static void track(String action, String category, String param, String param2) {
        Bundle mEventValue = new Bundle();
        mEventValue.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        mEventValue.putString(FirebaseAnalytics.Param.ITEM_VARIANT, param);
        // A second detail goes into ITEM_ID, which trackOnPushOpen uses for its numeric value.
        mEventValue.putString(FirebaseAnalytics.Param.ITEM_ID, param2);

        getDefaultTracker().logEvent(action, mEventValue);
    }

    /*
     * Tracking d'event
     *
     * category = Type de l'evenement (Recherche, Notation etc...)
     * action = Quelle action ?
     * param = Donnée complementaire ?
     */

    // Fonction pour les infos globales sur une recherche pour statistiques
    public static void trackSearch(Search mSearch) {
        // Event name is "<from city> - <to city>", so every route is its own event.
        track(mSearch.getFrom_city().getName() + " - " + mSearch.getTo_city().getName(), CATEGORY_PKI_RECHERCHE);
    }

    // Fonction clic sur un résultat de recherche pour statistiques
    public static void trackTapOnOffer(SearchResult mResult, Offer mOffer) {
        // The detail is the station pair of the chosen result, and the event name holds the
        // partner name.
        String mLabelRecherche = mResult.getDep_station().getName() + " - " + mResult.getArr_station().getName();
        track("clic vers " + mOffer.getPartner_name(), CATEGORY_PKI_CLIC, mLabelRecherche);
    }

    public static void trackOnApplicationOpen() {
        // Launch and foreground share one event name and differ only in the detail string.
        track("Ouverture APP", CATEGORY_PKI_ACTION, "Lancement de l'APP");
    }

    public static void trackOnApplicationForeground() {
        track("Ouverture APP", CATEGORY_PKI_ACTION, "Réveil de l'APP");
    }

    public static void trackTapOnHistory() {
        track("Historique de recherche", CATEGORY_PKI_ACTION, "Recherche depuis historique");
    }

    public static void trackTapOnDeleteHistory() {
        track("Historique de recherche", CATEGORY_PKI_ACTION, "Suppression historique");
    }

    public static void trackOnFilterChange() {
        track("Filtre transport", CATEGORY_PKI_ACTION);
    }

    public static void trackOnSortChange() {
        track("Tri", CATEGORY_PKI_ACTION);
    }

    public static void trackOnDateChange() {
        track("Menu date", CATEGORY_PKI_ACTION, "Veille - lendemain");
    }

    public static void trackOnNewDate() {
        track("Menu date", CATEGORY_PKI_ACTION, "Calendrier");
    }

    public static void trackTapOnMenuItem(String mAction) {
        track("Clic sur lien Menu", CATEGORY_PKI_ACTION, mAction);
    }

    public static void trackOnShareSearch() {
        track("Partage", CATEGORY_PKI_ACTION, "Partage recherche");
    }

    public static void trackOnShareOffer() {
        track("Partage", CATEGORY_PKI_ACTION, "Partage offre");
    }

    public static void trackOnLoginSuccess() {
        track("Connexion", CATEGORY_PKI_ACTION, "Connexion OK");
    }

    public static void trackOnLoginFailure() {
        track("Connexion", CATEGORY_PKI_ACTION, "Echec connexion");
    }

    public static void trackOnGiveReviewNotation() {
        track("Notation", CATEGORY_PKI_ACTION, "Note interne");
    }

    public static void trackOnAcceptReviewNotation() {
        track("Notation", CATEGORY_PKI_ACTION, "Accepte notation");
    }

    public static void trackOnRefuseReviewNotation() {
        // Refusing or postponing a rating is logged under the warning category, while accepting it
        // is logged as an action.
        track("Notation", CATEGORY_PKI_WARNING, "Refuse notation");
    }

    public static void trackOnReportReviewNotation() {
        track("Notation", CATEGORY_PKI_WARNING, "Reporte notation");
    }

    public static void trackOnAcceptReviewComment() {
        track("Notation", CATEGORY_PKI_ACTION, "Accepte remarque");
    }

    public static void trackOnRefuseReviewComment() {
        track("Notation", CATEGORY_PKI_WARNING, "Refuse remarque");
    }

    public static void trackOnAcceptReviewNotationInAbout() {
        track("Notation", CATEGORY_PKI_ACTION, "Depuis à propos");
    }

    public static void trackOnAutoCompleteFailureWithSearchString(String searchString) {
        // The raw search text typed by the user is sent as the detail.
        track("Récupération villes impossible", CATEGORY_PKI_WARNING, searchString);
    }

    public static void trackOnLocationFailure() {
        track("Géolocalisation impossible", CATEGORY_PKI_WARNING);
    }

    public static void trackOnFetchOffersFailure(String from, String to, Date date) {
        // The detail joins the fields with hyphens, e.g. "Paris-Lyon-<dd/MM/yyyy>".
        track("Récupération offres impossible", CATEGORY_PKI_WARNING, from + "-" + to + "-" + mDateFormatter.format(date));
    }

    public static void trackOnPastDueDate() {
        track("Date dépassée", CATEGORY_PKI_WARNING);
    }

    public static void trackOnRedirectFailureWithPartnerName(String partner) {
        track("Erreur redirection partenaire", CATEGORY_PKI_WARNING, partner);
    }

    public static void trackOnMarketPlaceLoadFailure() {
        track("Erreur chargement Market Place", CATEGORY_PKI_WARNING);
    }

    public static void trackOnNoOffersWith(String from, String to, Date date) {
        // Unlike the fetch-failure event, the two cities are joined by " - ".
        track("Pas d'offre pour trajet", CATEGORY_PKI_WARNING, from + " - " + to + "-" + mDateFormatter.format(date));
    }

    public static void trackOnRedirectionToPartnerApp(String partner) {
        track("Ouverture App partenaire", CATEGORY_PKI_ACTION, partner);
    }

    public static void trackOnPushOpen(String catPush, String name, String opt_label, long opt_value) {
        // Here the caller's category and name replace the fixed ones, and opt_value goes out as
        // its decimal string in ITEM_ID.
        track(name, catPush, opt_label, Long.toString(opt_value));
    }

    public static void trackOnAdmoResponse(String code) {
        track("Install", CATEGORY_PKI_ADMO_CAMPAIGN, code);
    }

    public static void trackOnPartnerSslError(String host) {
        track("HTTPSError", CATEGORY_PKI_WARNING, host);
    }


    /**
     * Fonction de tracking des différents écran.
     */
    public static void trackScreenWithName(String mName) {

        // Screens are logged as ordinary events named "Screen: " + name, with the name repeated in
        // SCREEN_NAME.
        Bundle mEventValue = new Bundle();
        mEventValue.putString(FirebaseAnalytics.Param.SCREEN_NAME, mName);
        getDefaultTracker().logEvent("Screen: " + mName, mEventValue);

    }

    private static String mDimensionValue = "";

    /**
     * Fonction de récupération du dimension set principal
     *
     * @return String
     */
    private static synchronized String getDimensionValue() {
        if (mDimensionValue.equals(""))
            mDimensionValue = LantavanApplication.getSharedPreferences().getString("publisher_code", "");

        return mDimensionValue;
    }

    /**
     * Fonction pour récupérer le TRACKER
     */
    private static synchronized FirebaseAnalytics getDefaultTracker() {
        // The synchronized method ensures concurrent first calls create only one instance and
        // start only one ID lookup.
        if (mTracker == null) {
            mTracker = FirebaseAnalytics.getInstance(LantavanApplication.getContext());

            // Récupère l'identifiant publicitaire en arrière-plan, sinon l'ANDROID_ID
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        mId = AdvertisingIdClient.getAdvertisingIdInfo(LantavanApplication.getContext()).getId();

                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        // If Play Services is missing or the lookup fails with an I/O error, the
                        // device's ANDROID_ID is used instead.
                        mId = Settings.Secure.getString(LantavanApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                }
            }.start();
        }

        return mTracker;
    }

    public static String getGoogleAnalyticsClientId() {
        // Returns whatever the background lookup has stored so far, which may still be "".
        return mId;
    }
}

/*
 * Holds the web service base URLs and path names, and builds the outgoing links to partner sites.
 * getLinkRedirectionPartner turns a route, a departure time and passenger counts into a query
 * string for the redirect service. That service's endpoint and name come from the shared
 * preferences, with these constants as defaults. The text helpers strip accents and prepare city
 * names for that query.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;
import android.net.Uri;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.model.referentiel.Route;
import com.lantavan.lantavan.model.referentiel.Station;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.util.Tracker;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NavigationService {

	/**
	 * Default base for endpoints not overridden in the shared preferences; both constants hold the
	 * same value.
	 */
	public static final String BASE_URL_WS                          = "https://api.ticketbroker.example/v1.0";
	public static final String BASE_URL_WS_HTTP                     = "https://api.ticketbroker.example/v1.0";
	public static final String RADICAL_URL_REQUESTER				= "requester.php";
	public static final String RADICAL_URL_GEOLOC					= "city_from_geoloc.php";
	public static final String RADICAL_URL_AUTOCOMPLETION			= "autocompletion.php";
	public static final String RADICAL_URL_ROUTES					= "routes.php";
	public static final String RADICAL_URL_REDIRECT					= "redirect.php";


	/**
	 * Splits each accented letter into its base letter plus combining marks (NFD) and deletes the
	 * marks, so Orléans becomes Orleans.
	 */
	public static String removeAccents(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD)
				.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	}

	public static String replaceCharForRewrite(final String text, final String replacement) {
		String s = removeAccents(Uri.encode(text));
		return s.replaceAll("/&/",replacement).replaceAll("/W/",replacement).replaceAll("/s/",replacement);
	}


	/**
	 * Shortcut for a one-way search: no explicit codes, so the stations' search codes are used;
	 * one adult, no children or babies, type 'a', and nothing appended at the end.
	 */
	public static String getLinkRedirectionPartner(final Context context, final Route route, final Date depart, final String lienAppObjet) {
		return getLinkRedirectionPartner(context, route, depart, lienAppObjet, 0, "", "", "", 1, 0,0,'a',false);
	}

	public static String getLinkRedirectionPartner(final Context context, final Route route, final Date depart, final String lienAppObjet,
												   final long limit, final String  order_by, String departCode, String arriveCode, final int nbPassagers,final  int nbEnfants,final  int nbBebes, final char type,final  boolean carsharing) {
		// return trip: departure and arrival are swapped
		if (type == 'r') {
			// The swap is done on the caller's Route object, so the route stays reversed after a
			// return-trip call. The explicit codes are swapped too, so they keep matching the new
			// direction.
			final City fromCity = route.getFrom_city();
			final Station fromStation = route.getFrom_station();
			route.setFrom_city(route.getTo_city());
			route.setFrom_station(route.getTo_station());
			route.setTo_city(fromCity);
			route.setTo_station(fromStation);
			final String depart_code = departCode;
			departCode = arriveCode;
			arriveCode = depart_code;
		}

		String redirectUrl = "";
		// The market country defaults to FR; the same preference is sent again below as the market
		// parameter.
		String origine = ContextInit.getOrigineForCountry(LantavanApplication.getSharedPreferences().getString("market_country", "FR")) ;
		redirectUrl += "?origin="+origine+"&part_id="+route.getPartner().getId();

		// Explicit codes are used only when both are non-empty; otherwise the search codes of the
		// route's stations are sent.
		if (!"".equals(departCode) && !"".equals(arriveCode)) {
			redirectUrl += "&depart_code="+ Uri.encode(departCode)+"&arrivee_code="+Uri.encode(arriveCode);
		} else {
			redirectUrl += "&depart_code="+Uri.encode(route.getFrom_station().getSearch_code())+"&arrivee_code="+Uri.encode(route.getTo_station().getSearch_code());
		}

	    // Fixed formats: a departure at 9:05 gives heure_dep 09h05, and the date is year-month-day
	    // with zero padding.
	    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
	    SimpleDateFormat time = new SimpleDateFormat("HH'h'mm", Locale.FRENCH);
	    String date_aller = dt.format(depart);
	    String heure_dep = time.format(depart);

	    // City names pass through replaceCharForRewrite with '-' as the replacement; the ids are
	    // sent as they are.
	    redirectUrl += "&depart_station_id="+route.getFrom_station().getId()+"&arrivee_station_id="+route.getTo_station().getId()+"&depart_ville_id="+route.getFrom_city().getId()+"&arrivee_ville_id="+route.getTo_city().getId()+"&depart_ville_nom="+replaceCharForRewrite(route.getFrom_city().getName(),"-")+"&arrivee_ville_nom="+replaceCharForRewrite(route.getTo_city().getName(),"-")+"&date_aller="+date_aller+"&heure_dep="+heure_dep;
	    redirectUrl += "&nb_adultes="+nbPassagers+"&nb_enfants="+nbEnfants+"&nb_bebes="+nbBebes;
	    String app_locale_code_language = context.getResources().getString(R.string.app_locale_code_language);
	    // lienAppObjet is appended without encoding, so it must already be URL-safe.
	    redirectUrl += "&market="+LantavanApplication.getSharedPreferences().getString("market_country", "FR")+"&publisher_code="+LantavanApplication.getSharedPreferences().getString("publisher_code", "KB")+"&language="+app_locale_code_language+"&extra="+lienAppObjet+"&rubrique=search&emplacement=result_offer";

		redirectUrl += "&ga_id="+Tracker.getGoogleAnalyticsClientId();

		// order_by is appended raw after ga_id, so a non-empty value must start with its own '&'
		// to form a separate parameter.
		redirectUrl += order_by;
		// The query string starts with '?', so the final link is endpoint, '/', service name, then
		// the query.
		return LantavanApplication.getSharedPreferences().getString("redirect_endpoint", BASE_URL_WS)+"/"+LantavanApplication.getSharedPreferences().getString("redirect_service_name", RADICAL_URL_REDIRECT)+redirectUrl;
	}


	/**
	 * Builds a directory page link on the domain chosen for the country, identified only by the
	 * two city ids.
	 */
	public static String getLinkRedirectionPartnerMappy(final String country, final Route route) {
		return "http://www.gopili."+ContextInit.getDomainForCountry(country)+"/gopili/annuaire/itinerario/ruta/noindex_cityX_to_cityY.php?city_from_id="+route.getFrom_city().getId()+"&city_to_id="+route.getTo_city().getId();
	}
}

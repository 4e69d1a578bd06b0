/*
 * Builds a share chooser for a saved search and reads a search back from the web link that the
 * share embeds. getSearchSharingChooserIntent turns the departure and arrival cities and the date
 * into a URL path of the form name_id/name_id/yyyy-MM-dd-0/ and puts it in the shared text. It
 * also offers dedicated intents for installed mail, messaging and social apps.
 * getSearchObjectFromSharedIntent parses that same path layout, so the two methods must change
 * together.
 */
package com.lantavan.lantavan.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.referentiel.City;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharingUtils {

    private static final String TAG = "SharingUtils";

    /**
     * Fonction de partage d'une recherche avec d'autres applications (Mail, Facebook, twitter etc...)
     */
    public static android.content.Intent getSearchSharingChooserIntent(Search mSearch, Context mContext, String mTitle, String mMessage) {

        Intent mSendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");

        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Each city becomes Uri.encode(name) + "_" + id, and the date is followed by the fixed
        // "-0/" suffix that the parser's "-[\\d]/" expects; for example Paris (12) to Lyon (34)
        // gives .../search/Paris_12/Lyon_34/<yyyy-MM-dd>-0/.
        String mParametersUrl = "https://www.travel-site.example/search/" + Uri.encode(mSearch.getFrom_city().getName()) + "_" + mSearch.getFrom_city().getId() + "/" + Uri.encode(mSearch.getTo_city().getName()) + "_" + mSearch.getTo_city().getId() + "/" + mDateFormat.format(mSearch.getDep_date()) + "-0/";
        // mMessage must hold four %s slots, filled in order with the from name, the to name, the
        // formatted date and the link.
        String mShareMessage = String.format(mMessage, mSearch.getFrom_city().getName(), mSearch.getTo_city().getName(), mDateFormat.format(mSearch.getDep_date()), mParametersUrl);

        // Generic text intent wrapped by the chooser; it carries the message and subject for every
        // app the chooser lists on its own.
        Intent mDefaultSharingIntent = new Intent();
        mDefaultSharingIntent.setAction(Intent.ACTION_SEND);
        mDefaultSharingIntent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
        mDefaultSharingIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        mDefaultSharingIntent.setType("text/plain");

        PackageManager mPackageManager = mContext.getPackageManager();
        // Used only to ask the package manager which activities accept plain-text ACTION_SEND, so
        // the loop below can pick specific apps.
        Intent mSharingIntent = new Intent(Intent.ACTION_SEND);
        mSharingIntent.setType("text/plain");
        Intent mOpenInChooser = Intent.createChooser(mDefaultSharingIntent, mTitle);

        List<ResolveInfo> mResolveInfo = mPackageManager.queryIntentActivities(mSharingIntent, 0);
        List<LabeledIntent> mIntentList = new ArrayList<>();
        for (int i = 0; i < mResolveInfo.size(); i++) {
            ResolveInfo ri = mResolveInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Packages are matched by substring, so any package name containing one of these
            // fragments is picked up.
            if (packageName.contains("android.email")) {
                mDefaultSharingIntent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
                } else if (packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
                    intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                    intent.setType("message/rfc822");
                }
                // LabeledIntent keeps the app's own label and icon so the extra entry looks like a
                // normal chooser row.
                mIntentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(mPackageManager), ri.icon));
            }
        }
        LabeledIntent[] extraIntents = mIntentList.toArray(new LabeledIntent[mIntentList.size()]);
        // EXTRA_INITIAL_INTENTS places these app-specific intents at the top of the chooser, ahead
        // of the generic list.
        mOpenInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        return mOpenInChooser;
    }

    /**
     * Fonction de recupération de l'objet Search à partir du deeplink
     */
    public static Search getSearchObjectFromSharedIntent(Uri uri) {

        String mScheme = uri.getScheme();
        String mDomain = uri.getHost();
        String mUriPath = uri.getPath();

        // Groups 1–4 are from name, from id, to name and to id, and group 5 is the date text
        // before "-<digit>/"; for "/search/Paris_12/Lyon_34/D-0/" the groups are Paris, 12, Lyon,
        // 34 and D.
        String mPatternString = ".*/(.*?)_(.*?)/(.*?)_(.*?)/(.*?)-[\\d]/.*";
        Pattern mPattern = Pattern.compile(mPatternString);
        Matcher mMatcher = mPattern.matcher(mUriPath);

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

        Search mSearch = null;


        // A path that does not fit the pattern returns null, and a non-numeric id makes
        // Integer.parseInt throw out of this method.
        if (mMatcher.matches()) {
            mSearch = new Search(new City(Integer.parseInt(mMatcher.group(2)), mMatcher.group(1), 0, 0), new City(Integer.parseInt(mMatcher.group(4)), mMatcher.group(3), 0, 0));
            // Defaults to the current time, which stays as the departure date when the date text
            // cannot be parsed.
            Date mSearchDate = new Date();

            try {
                mSearchDate = sf.parse(mMatcher.group(5));
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                // Tant pis, ca fera aujourd'hui
            }

            mSearch.setDep_date(mSearchDate);
        }

        return mSearch;
    }
}

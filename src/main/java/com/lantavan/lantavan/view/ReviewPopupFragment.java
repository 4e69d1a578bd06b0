/*
 * Shows a star-rating dialog and, once the user picks a rating, replaces it with a follow-up
 * prompt built from the same shared builder: a store prompt for 4 stars or more, otherwise a
 * comment prompt. After a rating the fragment detaches and reattaches itself so onCreateDialog
 * runs again and returns a dialog built from the reconfigured builder. Button handlers write
 * "should_show_review", report to Tracker and call the hosting activity to open the store or a
 * mail. onDismiss records that a dismissal happened and when. isReviewAuthorizedToDisplay reads
 * those values to decide whether to show the popup, and it also sets the flag that adds the
 * "never" button, so it must run before the rating is made.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.util.Tracker;

public class ReviewPopupFragment extends DialogFragment {

    /**
     * Tag used by the log line in onAttach.
     */
    public final String TAG = "ReviewPopupFragment";

    private Activity activity;
    /**
     * Hosting activity, cast in onAttach; each button handler sets it to null, and the positive
     * buttons call it first.
     */
    private OnReviewPopupFragmentInteractionListener mListener;

    /**
     * Shared between onCreateDialog and the rating listener, and kept across the detach/attach so
     * the second onCreateDialog can create the follow-up dialog from it.
     */
    private AlertDialog.Builder builder;
    /**
     * Most recently created dialog; every button handler dismisses this one.
     */
    private AlertDialog dialog_rating;
    private View view_rating;

    /**
     * Set by isReviewAuthorizedToDisplay: false for a first display, true once a dismissal has
     * been recorded.
     */
    private boolean mustDisplayNeverButton = false;
    /**
     * True from the moment a rating is chosen until the follow-up dialog is dismissed; it makes
     * onCreateDialog skip rebuilding the rating view.
     */
    private boolean mRated = false;

    // Factory method
    public static ReviewPopupFragment newInstance() {
        // Empty arguments; the fragment reads no parameters.
        ReviewPopupFragment fragment = new ReviewPopupFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On the reattach after a rating, the builder already holds the follow-up title, message
        // and buttons, so it is only turned into a new dialog.
        if (mRated) {
            dialog_rating = builder.create();
            return dialog_rating;
        }

        builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated without a parent because the dialog supplies the container once setView is
        // called.
        view_rating = inflater.inflate(R.layout.review_popup, null);

        builder.setView(view_rating);
        builder.setTitle(R.string.review_manager_rating_title);
        // Rebuild the dialog according to the rating given
        RatingBar ratingBar = (RatingBar) view_rating.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Removes the rating bar so the follow-up dialog shows only text and buttons.
                builder.setView(null);
                // Ratings of 4.0, 4.5 or 5.0 take the store branch; 3.5 or less takes the comment
                // branch.
                if(rating >= 4f) {
                    builder.setTitle(R.string.review_manager_store_title);
                    builder.setMessage(R.string.review_manager_store_message);
                    // The "never" button is offered only on repeat displays, after an earlier
                    // dismissal.
                    if(mustDisplayNeverButton){
                        builder.setNeutralButton(R.string.review_manager_store_never_button_title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mListener = null;
                                // With "should_show_review" false, isReviewAuthorizedToDisplay
                                // returns false from then on.
                                LantavanApplication.getSharedPreferences().edit().putBoolean("should_show_review", false).commit();
                                Tracker.trackOnRefuseReviewNotation();
                                dialog_rating.dismiss();
                            }
                        });
                    }
                    // "Later" leaves "should_show_review" untouched, so the 20-day rule can show
                    // the popup again.
                    builder.setNegativeButton(R.string.review_manager_store_later_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener = null;
                            Tracker.trackOnReportReviewNotation();
                            dialog_rating.dismiss();
                        }
                    });
                    // The listener is called before it is cleared, so the host must still be
                    // attached when the button is tapped.
                    builder.setPositiveButton(R.string.review_manager_store_ok_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog_rating.dismiss();
                            Tracker.trackOnAcceptReviewNotation();
                            LantavanApplication.getSharedPreferences().edit().putBoolean("should_show_review", false).commit();
                            mListener.onReviewPopupMustRedirectToStore();
                            mListener = null;
                        }
                    });
                } else {
                    // Low ratings get a title but no message.
                    builder.setTitle(R.string.review_manager_comment_title);
                    // Refusing to comment turns future prompts off, just like the store "never"
                    // button.
                    builder.setNegativeButton(R.string.review_manager_comment_cancel_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener = null;
                            Tracker.trackOnRefuseReviewComment();
                            LantavanApplication.getSharedPreferences().edit().putBoolean("should_show_review", false).commit();
                            dialog_rating.dismiss();
                        }
                    });
                    // Accepting to comment does not change "should_show_review", so the prompt can
                    // return after the 20-day wait.
                    builder.setPositiveButton(R.string.review_manager_comment_ok_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog_rating.dismiss();
                            Tracker.trackOnAcceptReviewComment();
                            mListener.onReviewPopupMustRedirectToMail();
                            mListener = null;
                        }
                    });
                }
                // the fragment makes its dialog again from the builder, so that it keeps managing it
                mRated = true;
                getFragmentManager().beginTransaction().detach(ReviewPopupFragment.this).commit();
                // Runs the detach at once so that the attach below is not merged with it; the
                // attach then makes the fragment call onCreateDialog again with mRated true.
                getFragmentManager().executePendingTransactions();
                getFragmentManager().beginTransaction().attach(ReviewPopupFragment.this).commit();

            }
        });

        // First display: the dialog holding the rating bar.
        dialog_rating = builder.create();
        return dialog_rating;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        Log.i(TAG, "onAttach activity : " + activity.toString());
        try {
            // Throws a ClassCastException naming the activity if the host does not implement the
            // interface.
            mListener = (OnReviewPopupFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReviewPopupFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // only the fragment's current dialog closes it: the rating dialog, replaced after a rating, does not
        if (dialog == getDialog()) {
            super.onDismiss(dialog);
            // Resetting the flag lets the next display start again from the rating view.
            mRated = false;
        }
        // These writes run on every dismissal, including that of the replaced rating dialog, so
        // the first display already switches later checks to the 20-day rule.
        LantavanApplication.getSharedPreferences().edit().putBoolean("review_already_dismissed", true).commit();
        // Time in milliseconds; it is the reference point for both waits in
        // isReviewAuthorizedToDisplay.
        LantavanApplication.getSharedPreferences().edit().putLong("last_review_daytime", System.currentTimeMillis()).commit();
    }

    /**
     * Returns whether the review popup may be displayed.
     */
    public boolean isReviewAuthorizedToDisplay(){

        SharedPreferences sp = LantavanApplication.getSharedPreferences();
        // A missing value or 0 disables the popup completely.
        if(sp.getInt("prompt_user_review_enabled", 0) == 0){
            return false;
        }
        // A missing key counts as true.
        if(!sp.getBoolean("should_show_review", true)){
            return false;
        } else {
            boolean isAlreadyDisplayedOnce = sp.getBoolean("review_already_dismissed", false);
            long currentTime = System.currentTimeMillis();
            // Without a stored time the reference is now, so the 7-day test below fails.
            long lastRefusedReviewDaytime = sp.getLong("last_review_daytime", currentTime);
            if(!isAlreadyDisplayedOnce){
                int nb_searches = sp.getInt("nb_total_searches", 0);
                // At least 4 searches and 7 days since the reference time
                if( (nb_searches >= 4) && (lastRefusedReviewDaytime + DateUtils.WEEK_IN_MILLIS) <= currentTime){
                    // A first display gets no "never" button.
                    mustDisplayNeverButton = false;
                    return true;
                }
            } else {
                // 20 days since the last dismissal
                if( (lastRefusedReviewDaytime + 1728000000L) <= currentTime){
                    mustDisplayNeverButton = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Implemented by the hosting activity: store for a high rating accepted, mail for a low rating
     * accepted.
     */
    public interface OnReviewPopupFragmentInteractionListener {
        public void onReviewPopupMustRedirectToStore();
        public void onReviewPopupMustRedirectToMail();
    }

}

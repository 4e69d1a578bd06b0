/*
 * Dialog fragment that lets the user pick a date from now up to 270 days ahead, opening on the
 * date given to setCurrentDate or on today. The host activity must implement
 * OnCalendarFragmentInteractionListener: a chosen date goes to onCalendarValidate and each
 * dismissal to onCalendarDismiss while attached. onCreateDialog picks a path by platform version:
 * before Lollipop the dialog gets its own confirm and close buttons that read the picker, from
 * Lollipop on this fragment is the date-set callback. It also sets the process default locale from
 * app string resources first.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.lantavan.lantavan.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomCalendarFragment extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener
{
    private OnCalendarFragmentInteractionListener mListener;
    DatePicker date_picker;
    DatePickerDialog dialog;
    /**
     * current_date is the preselected date from setCurrentDate; today is refreshed each time the
     * dialog is built.
     */
    Date current_date, today;

    public final String TAG = "CustomCalendarFragment";
    /**
     * The L suffixes keep the product in long: 270 × 86,400,000 ms is 23,328,000,000, which would
     * overflow an int.
     */
    public final long MAX_CALENDAR_RANGE = 270L*24L*60L*60L*1000L; // 270 days in ms


    public static CustomCalendarFragment newInstance() {
        CustomCalendarFragment fragment = new CustomCalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CustomCalendarFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the selected date, or today if none, as the default date in the picker
        final Calendar c = Calendar.getInstance();
        today = new Date();
        if (current_date == null) {
            // With no date set, the picker opens on today and current_date keeps that value for
            // later rebuilds.
            current_date = today;
        }

        c.setTime(current_date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Apply the application's locale as the default locale
        Locale.setDefault(new Locale(getResources().getString(R.string.app_locale_code_language), getResources().getString(R.string.app_locale_code_country)));

        // Create a new instance of DatePickerDialog and return it

        ContextThemeWrapper context = getActivity();

        // Samsung devices on API 21-22 get the Holo light dialog theme
        if(isBrokenSamsungDevice()){
            // Samsung devices on API 21 and 22 get the activity wrapped in the Holo light dialog
            // theme; every other device uses the activity's own theme.
            context  = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }

        // Before API 21 the dialog gets explicit confirm and close buttons
        if(isAffectedVersion()){
            // No OnDateSetListener is given here: the positive button below reads the picker and
            // reports the date itself.
            dialog = new DatePickerDialog(context, null, year, month, day);
            date_picker = dialog.getDatePicker();
            // The selectable range runs from one second before now to now plus MAX_CALENDAR_RANGE.
            date_picker.setMinDate(today.getTime() - 1000L);
            date_picker.setMaxDate(today.getTime() + MAX_CALENDAR_RANGE);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.select_day_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int pWhich) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.set replaces only year, month and day and keeps the time of day
                    // from getInstance; the month is zero-based, so March arrives as 2.
                    cal.set(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());
                    mListener.onCalendarValidate(cal.getTime());
                }
            });
            // The close button has no action of its own; the dialog dismisses itself, which leads
            // to onDismiss.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.select_city_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int pWhich) {


                }
            });
        } else {
            dialog = new DatePickerDialog(context, this, year, month, day);
            date_picker = dialog.getDatePicker();
            date_picker.setMinDate(today.getTime() - 1000L);
            date_picker.setMaxDate(today.getTime() + MAX_CALENDAR_RANGE);

        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Set the current selected date
     */
    public void setCurrentDate(Date pDate)
    {
        current_date = pDate;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnCalendarFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Each dismissal reports onCalendarDismiss, but only while a listener is attached.
        super.onDismiss(dialog);

        if (mListener != null) {
            mListener.onCalendarDismiss();
        }
    }

    @Override
    public void onDateSet(DatePicker p, int year, int month, int day) {

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        mListener.onCalendarValidate(cal.getTime());
    }

    private static boolean isAffectedVersion(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    private static boolean isBrokenSamsungDevice(){
        // True only for Samsung on API levels 21 and 22, both bounds included through
        // isBetweenAndroidVersions.
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && (isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1)));
    }

    private static boolean isBetweenAndroidVersions(int min, int max){
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    public interface OnCalendarFragmentInteractionListener {

        void onCalendarDismiss();
        void onCalendarValidate(Date pDate);
    }

}

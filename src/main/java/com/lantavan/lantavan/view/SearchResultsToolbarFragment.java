package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

public class SearchResultsToolbarFragment extends Fragment {

    public final String TAG = "SRToolbarFragment";

    private final int TRANSPORT_MODE_TRAIN = 1;
    private final int TRANSPORT_MODE_BUS = 2;
    private final int TRANSPORT_MODE_PLANE = 3;
    private final int TRANSPORT_MODE_CAR = 4;

    public static final String FIRST_TIME_OPENING_RESULTS = "first_time_opening_results";
    
    private OnToolbarFragmentInteractionListener mListener;
    private final Handler mHandler = new Handler();
    
    private RelativeLayout mOpenedTransportsMainLayout;

    private Button mButtonValidateFilters;

    private LinearLayout mTransportsButtonLayout;
    private RelativeLayout mButtonOpenFilters;
    private RelativeLayout mButtonTransportTrain;
    private RelativeLayout mButtonTransportBus;
    private RelativeLayout mButtonTransportPlane;
    private RelativeLayout mButtonTransportCar;

    private RelativeLayout mTuto;
    private ImageView mTutoClose;

    private ImageView mButtonTransportTrainImage;
    private ImageView mButtonTransportBusImage;
    private ImageView mButtonTransportPlaneImage;
    private ImageView mButtonTransportCarImage;
    private TextView mButtonTransportTrainText;
    private TextView mButtonTransportBusText;
    private TextView mButtonTransportPlaneText;
    private TextView mButtonTransportCarText;

    private View mMenuButtonTransportQuarterTrain;
    private View mMenuButtonTransportQuarterBus;
    private View mMenuButtonTransportQuarterPlane;
    private View mMenuButtonTransportQuarterCar;

    private GradientDrawable mBgShapeTrain;
    private GradientDrawable mBgShapeBus;
    private GradientDrawable mBgShapePlane;
    private GradientDrawable mBgShapeCar;
    private GradientDrawable mBgShapeMenuButtonTrain;
    private GradientDrawable mBgShapeMenuButtonBus;
    private GradientDrawable mBgShapeMenuButtonPlane;
    private GradientDrawable mBgShapeMenuButtonCar;

    private final int BUTTON_DISABLED_MODE_ALPHA = 90;
    /**
     * 90 / 255 = 0.3529412, so views that take a 0..1 alpha get the same dimming as drawables that
     * take BUTTON_DISABLED_MODE_ALPHA on the 0..255 scale. Change both together.
     */
    private final float BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT = 0.3529412f;

    private FrameLayout mMainLayout;

    private boolean mTrainActive = true;
    private boolean mBusActive = true;
    private boolean mCarActive = true;
    private boolean mPlaneActive = true;
    /**
     * Nombre de modes de transports actifs
     */
    private int nbTransportsActive = 4;

    /**
     * True in the reset state, where all four modes are active but drawn white. It is only read
     * when nbTransportsActive is 4. A stale true left at lower counts has no effect, because
     * activating a mode by click clears it before the count can climb back to 4.
     */
    private boolean mAllTransportsActiveButWhite = true; 

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment SearchResultsToolbarFragment.
     */
    public static SearchResultsToolbarFragment newInstance() {
        SearchResultsToolbarFragment fragment = new SearchResultsToolbarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SearchResultsToolbarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_search_results_toolbar, container, false);

        // Mise en place des marges de côté différentes afin d'avoir la flèche de retour plus près du bord d'écran
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        // These values are raw pixels, not density-independent units.
        toolbar.setContentInsetsAbsolute(10, 10);

        mMainLayout = (FrameLayout) v.findViewById(R.id.main_layout); 

        mButtonOpenFilters = (RelativeLayout) v.findViewById(R.id.transports_filter_button);

        mTransportsButtonLayout = (LinearLayout) v.findViewById(R.id.button_transport_layout);

        mOpenedTransportsMainLayout = (RelativeLayout) v.findViewById(R.id.opened_transport_menu);
        mButtonValidateFilters = (Button) v.findViewById(R.id.validate_filters_button);

        mTuto = (RelativeLayout) v.findViewById(R.id.tuto_filters);
        mTutoClose = (ImageView) v.findViewById(R.id.tuto_filters_close);

        mButtonTransportTrain = (RelativeLayout) v.findViewById(R.id.transport_mode_button_quarter_train);
        mButtonTransportBus = (RelativeLayout) v.findViewById(R.id.transport_mode_button_quarter_bus);
        mButtonTransportCar = (RelativeLayout) v.findViewById(R.id.transport_mode_button_quarter_car);
        mButtonTransportPlane = (RelativeLayout) v.findViewById(R.id.transport_mode_button_quarter_plane);

        mButtonTransportTrainImage = (ImageView) v.findViewById(R.id.transport_mode_button_train_image);
        mButtonTransportBusImage = (ImageView) v.findViewById(R.id.transport_mode_button_bus_image);
        mButtonTransportCarImage = (ImageView) v.findViewById(R.id.transport_mode_button_car_image);
        mButtonTransportPlaneImage = (ImageView) v.findViewById(R.id.transport_mode_button_plane_image);

        mButtonTransportTrainText = (TextView) v.findViewById(R.id.transport_mode_button_train_text);
        mButtonTransportBusText = (TextView) v.findViewById(R.id.transport_mode_button_bus_text);
        mButtonTransportCarText = (TextView) v.findViewById(R.id.transport_mode_button_car_text);
        mButtonTransportPlaneText = (TextView) v.findViewById(R.id.transport_mode_button_plane_text);

        SharedPreferences sp = LantavanApplication.getSharedPreferences();
        // The market defaults to "FR" when unset. Only "ES" changes the car label.
        String country = sp.getString("market_country", "FR");
        // Spécifique Espagne, le nom du transport pour la voiture est différent
        if (country.equals("ES")) {
            mButtonTransportCarText.setText(getResources().getString(R.string.transport_personnal_car_name));
        }

        mMenuButtonTransportQuarterTrain = v.findViewById(R.id.transport_mode_quarter_train);
        mMenuButtonTransportQuarterBus = v.findViewById(R.id.transport_mode_quarter_bus);
        mMenuButtonTransportQuarterCar = v.findViewById(R.id.transport_mode_quarter_car);
        mMenuButtonTransportQuarterPlane = v.findViewById(R.id.transport_mode_quarter_plane);
        
        // These backgrounds must be shape drawables, otherwise the casts throw ClassCastException.
        // Later colour and alpha changes act on these drawable instances.
        mBgShapeTrain = (GradientDrawable) mButtonTransportTrain.getBackground();
        mBgShapeBus = (GradientDrawable) mButtonTransportBus.getBackground();
        mBgShapePlane = (GradientDrawable) mButtonTransportPlane.getBackground();
        mBgShapeCar = (GradientDrawable) mButtonTransportCar.getBackground();
        mBgShapeMenuButtonTrain = (GradientDrawable) mMenuButtonTransportQuarterTrain.getBackground();
        mBgShapeMenuButtonBus = (GradientDrawable) mMenuButtonTransportQuarterBus.getBackground();
        mBgShapeMenuButtonPlane = (GradientDrawable) mMenuButtonTransportQuarterPlane.getBackground();
        mBgShapeMenuButtonCar = (GradientDrawable) mMenuButtonTransportQuarterCar.getBackground();

        // Au départ ce sont toutes les couleurs pleines qui sont prises pour les couleurs
        mBgShapeMenuButtonTrain.setColor(getResources().getColor(R.color.lantavan_train_orange));
        mBgShapeMenuButtonBus.setColor(getResources().getColor(R.color.lantavan_bus_purple));
        mBgShapeMenuButtonPlane.setColor(getResources().getColor(R.color.lantavan_plane_blue));
        mBgShapeMenuButtonCar.setColor(getResources().getColor(R.color.lantavan_car_green));

        // Starts closed, with the overlay transparent and not clickable, and the transport buttons
        // row showing.
        hideBoxLayout();

        mButtonOpenFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBoxLayout();
                dismissTuto(true);
            }
        });

        mButtonTransportTrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si le mode de transport est actif jusqu'à ce qu'on clique dessus, on a deux cas possibles :
                // 1) Au moins un autre mode de transport est actif
                // 2) Les autres modes sont aussi tous actifs (mais pas en blancs)
                if (mTrainActive) {
                    // Si on a donc encore un mode de transport actif parmi les autres
                    if (nbTransportsActive < 4) {
                        // Si on était sur le cas où l'on n'avait qu'un bouton actif parmi les 4 on revient sur cet état
                        if (nbTransportsActive == 1) {
                            // Disabling the only remaining mode would leave nothing selected, so
                            // this returns to the all-active white state instead.
                            resetFilters();
                        }
                        // Sinon, on désactive juste le mode de transport
                        else {
                            setTransportToDisabledColor(TRANSPORT_MODE_TRAIN);
                            disableTransportMode(TRANSPORT_MODE_TRAIN);
                        }
                    }
                    // Si tous les modes sont actifs
                    else {
                        // Si on était dans le cas d'un état où on avait tous les modes de transport actifs, mais en blanc
                        // On va au contraire mettre tous les autres modes en blanc et juste laisser le train actif
                        if (mAllTransportsActiveButWhite) {
                            // From the white state, tapping a mode selects that mode alone instead
                            // of removing it from the four.
                            setTransportToActivedColor(TRANSPORT_MODE_TRAIN);
                            // Sets the four flags, sets the count to 1 and notifies the listener
                            // with {1,0,0,0}. Colours are applied around it because
                            // changeAllTransportModesState only changes state.
                            changeAllTransportModesState(true, false, false, false);
                            setTransportToDisabledColor(TRANSPORT_MODE_BUS);
                            setTransportToDisabledColor(TRANSPORT_MODE_PLANE);
                            setTransportToDisabledColor(TRANSPORT_MODE_CAR);
                        }
                        // Sinon, il y a bien tous les modes de transport actifs mais en couleur pleine
                        // Dans ce cas, on passe en état blanc, donc avec tous les modes de transports actifs, on va juste passer le mode de transport cliqué en état désactivé
                        else {
                            // All four are active in full colour, so removing this one leaves 3
                            // active. The others keep their full colour.
                            setTransportToDisabledColor(TRANSPORT_MODE_TRAIN);
                            disableTransportMode(TRANSPORT_MODE_TRAIN);
                        }
                    }
                }
                // Si le mode de transport est inactif, il va forcément passer en couleur pleine, donc le boolean indiquant l'état blanc passe à false
                else {
                    // Once a mode is switched on by a click, the display leaves the white state.
                    // This keeps the flag accurate by the time the count returns to 4.
                    mAllTransportsActiveButWhite = false;
                    setTransportToActivedColor(TRANSPORT_MODE_TRAIN);
                    // Must only run for an inactive mode, since activeTransportMode increments the
                    // count unconditionally.
                    activeTransportMode(TRANSPORT_MODE_TRAIN);
                }
            }
        });

        // Same state machine as the train handler, applied to the bus.
        mButtonTransportBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si le mode de transport est actif jusqu'à ce qu'on clique dessus, on a deux cas possibles :
                // 1) Au moins un autre mode de transport est actif
                // 2) Les autres modes sont aussi tous actifs (mais pas en blancs)
                if (mBusActive) {
                    // Si on a donc encore un mode de transport actif parmi les autres
                    if (nbTransportsActive < 4) {
                        // Si on était sur le cas où l'on n'avait qu'un bouton actif parmi les 4 on revient sur cet état
                        if (nbTransportsActive == 1) {
                            resetFilters();
                        }
                        // Sinon, on désactive juste le mode de transport
                        else {
                            setTransportToDisabledColor(TRANSPORT_MODE_BUS);
                            disableTransportMode(TRANSPORT_MODE_BUS);
                        }
                    }
                    // Si tous les modes sont actifs
                    else {
                        // Si on était dans le cas d'un état où on avait tous les modes de transport actifs, mais en blanc
                        // On va au contraire mettre tous les autres modes en blanc et juste laisser le bus actif
                        if (mAllTransportsActiveButWhite) {
                            setTransportToActivedColor(TRANSPORT_MODE_BUS);
                            changeAllTransportModesState(false, true, false, false);
                            setTransportToDisabledColor(TRANSPORT_MODE_TRAIN);
                            setTransportToDisabledColor(TRANSPORT_MODE_PLANE);
                            setTransportToDisabledColor(TRANSPORT_MODE_CAR);
                        }
                        // Sinon, il y a bien tous les modes de transport actifs mais en couleur pleine
                        // Dans ce cas, on passe en état blanc, donc avec tous les modes de transports actifs, on va juste passer le mode de transport cliqué en état désactivé
                        else {
                            setTransportToDisabledColor(TRANSPORT_MODE_BUS);
                            disableTransportMode(TRANSPORT_MODE_BUS);
                        }
                    }
                }
                // Si le mode de transport est inactif, il va forcément passer en couleur pleine, donc le boolean indiquant l'état blanc passe à false
                else {
                    mAllTransportsActiveButWhite = false;
                    setTransportToActivedColor(TRANSPORT_MODE_BUS);
                    activeTransportMode(TRANSPORT_MODE_BUS);
                }
            }
        });

        // Same state machine as the train handler, applied to the plane.
        mButtonTransportPlane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si le mode de transport est actif jusqu'à ce qu'on clique dessus, on a deux cas possibles :
                // 1) Au moins un autre mode de transport est actif
                // 2) Les autres modes sont aussi tous actifs (mais pas en blancs)
                if (mPlaneActive) {
                    // Si on a donc encore un mode de transport actif parmi les autres
                    if (nbTransportsActive < 4) {
                        // Si on était sur le cas où l'on n'avait qu'un bouton actif parmi les 4 on revient sur cet état
                        if (nbTransportsActive == 1) {
                            resetFilters();
                        }
                        // Sinon, on désactive juste le mode de transport
                        else {
                            setTransportToDisabledColor(TRANSPORT_MODE_PLANE);
                            disableTransportMode(TRANSPORT_MODE_PLANE);
                        }
                    }
                    // Si tous les modes sont actifs
                    else {
                        // Si on était dans le cas d'un état où on avait tous les modes de transport actifs, mais en blanc
                        // On va au contraire mettre tous les autres modes en blanc et juste laisser l'avion actif
                        if (mAllTransportsActiveButWhite) {
                            setTransportToActivedColor(TRANSPORT_MODE_PLANE);
                            changeAllTransportModesState(false, false, true, false);
                            setTransportToDisabledColor(TRANSPORT_MODE_TRAIN);
                            setTransportToDisabledColor(TRANSPORT_MODE_BUS);
                            setTransportToDisabledColor(TRANSPORT_MODE_CAR);
                        }
                        // Sinon, il y a bien tous les modes de transport actifs mais en couleur pleine
                        // Dans ce cas, on passe en état blanc, donc avec tous les modes de transports actifs, on va juste passer le mode de transport cliqué en état désactivé
                        else {
                            setTransportToDisabledColor(TRANSPORT_MODE_PLANE);
                            disableTransportMode(TRANSPORT_MODE_PLANE);
                        }
                    }
                }
                // Si le mode de transport est inactif, il va forcément passer en couleur pleine, donc le boolean indiquant l'état blanc passe à false
                else {
                    mAllTransportsActiveButWhite = false;
                    setTransportToActivedColor(TRANSPORT_MODE_PLANE);
                    activeTransportMode(TRANSPORT_MODE_PLANE);
                }
            }
        });

        // Same state machine as the train handler, applied to the car.
        mButtonTransportCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si le mode de transport est actif jusqu'à ce qu'on clique dessus, on a deux cas possibles :
                // 1) Au moins un autre mode de transport est actif
                // 2) Les autres modes sont aussi tous actifs (mais pas en blancs)
                if (mCarActive) {
                    // Si on a donc encore un mode de transport actif parmi les autres
                    if (nbTransportsActive < 4) {
                        // Si on était sur le cas où l'on n'avait qu'un bouton actif parmi les 4 on revient sur cet état
                        if (nbTransportsActive == 1) {
                            resetFilters();
                        }
                        // Sinon, on désactive juste le mode de transport
                        else {
                            setTransportToDisabledColor(TRANSPORT_MODE_CAR);
                            disableTransportMode(TRANSPORT_MODE_CAR);
                        }
                    }
                    // Si tous les modes sont actifs
                    else {
                        // Si on était dans le cas d'un état où on avait tous les modes de transport actifs, mais en blanc
                        // On va au contraire mettre tous les autres modes en blanc et juste laisser la voiture active
                        if (mAllTransportsActiveButWhite) {
                            setTransportToActivedColor(TRANSPORT_MODE_CAR);
                            changeAllTransportModesState(false, false, false, true);
                            setTransportToDisabledColor(TRANSPORT_MODE_TRAIN);
                            setTransportToDisabledColor(TRANSPORT_MODE_BUS);
                            setTransportToDisabledColor(TRANSPORT_MODE_PLANE);
                        }
                        // Sinon, il y a bien tous les modes de transport actifs mais en couleur pleine
                        // Dans ce cas, on passe en état blanc, donc avec tous les modes de transports actifs, on va juste passer le mode de transport cliqué en état désactivé
                        else {
                            setTransportToDisabledColor(TRANSPORT_MODE_CAR);
                            disableTransportMode(TRANSPORT_MODE_CAR);
                        }
                    }
                }
                // Si le mode de transport est inactif, il va forcément passer en couleur pleine, donc le boolean indiquant l'état blanc passe à false
                else {
                    mAllTransportsActiveButWhite = false;
                    setTransportToActivedColor(TRANSPORT_MODE_CAR);
                    activeTransportMode(TRANSPORT_MODE_CAR);
                }
            }
        });

        /*** Listener pour la validation des filtres
         * 
         */
        mButtonValidateFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cliquable bouton OK
                mButtonValidateFilters.setTextColor(getResources().getColor(R.color.black));
                mButtonValidateFilters.setActivated(true);
                hideBoxLayoutAnimated();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // No filter state is saved, so after recreation the fields start again from their
        // defaults: all modes active and in the white state.
        super.onSaveInstanceState(out);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement the listener. Every mode change is reported to
            // it, and a missing implementation fails here when attaching rather than on the first
            // click.
            mListener = (OnToolbarFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Drops the pending hide task, which calls getResources() and would fail once the fragment
        // is detached.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnToolbarFragmentInteractionListener {
        /**
         * modeId is one of TRANSPORT_MODE_TRAIN (1), BUS (2), PLANE (3) or CAR (4).
         */
        void onTransportModeActived(int modeId);
        void onTransportModeDisabled(int modeId);
        /**
         * Always receives four slots, in the order train, bus, plane, car, with 0 in each inactive
         * slot.
         */
        void onAllTransportModesState(int[] modesConstants);
    }

    private void showBoxLayout() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.increase_toolbar_transports);
        mOpenedTransportsMainLayout.startAnimation(anim);

        // Fades the background from transparent to the overlay colour over the filter animation
        // time. No cross-fade is needed because the first layer is transparent.
        ColorDrawable[] color = { new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(getResources().getColor(R.color.black_overlay)) };
        TransitionDrawable trans = new TransitionDrawable(color);
        mMainLayout.setBackgroundDrawable(trans);
        trans.startTransition(getResources().getInteger(R.integer.animation_time_filters));

        // This toggle check runs after the open animation and the overlay transition have been
        // started. When the menu is already open, it is closed at once without the shrink
        // animation.
        if (mOpenedTransportsMainLayout.getVisibility() == View.VISIBLE) {
            hideBoxLayout();
            return;
        }
        else {
            mOpenedTransportsMainLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the button's layout space while it fades in.
            mButtonValidateFilters.setVisibility(View.INVISIBLE);
            mTransportsButtonLayout.setVisibility(View.GONE);
        }

        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        // The fade starts after the translate offset and is shortened by the same amount, so it
        // ends with the overlay transition. For example, a total of 400 with an offset of 150
        // fades over 250 ms, starting at 150.
        fadeIn.setDuration(getResources().getInteger(R.integer.animation_time_filters) - getResources().getInteger(R.integer.animation_time_filters_translate_start_offset));
        // Keeps the faded-in opacity after the animation ends, instead of reverting to the state
        // before the animation.
        fadeIn.setFillAfter(true);
        fadeIn.setStartOffset(getResources().getInteger(R.integer.animation_time_filters_translate_start_offset));
        mButtonValidateFilters.startAnimation(fadeIn);

        // Tapping the dark overlay outside the menu closes it with the same animation as the
        // validate button.
        mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBoxLayoutAnimated();
            }
        });

    }

    private void hideBoxLayout() {

        mMainLayout.setBackgroundColor(Color.TRANSPARENT);

        mOpenedTransportsMainLayout.setVisibility(View.GONE);
        mButtonValidateFilters.setVisibility(View.GONE);
        mTransportsButtonLayout.setVisibility(View.VISIBLE);
        // This makes the tutorial visible whenever the menu closes without animation.
        // displayButtonTransportLayout is what hides it again based on the saved preference.
        mTuto.setVisibility(View.VISIBLE);

        // Passing null to setOnClickListener still makes the view clickable. Clearing clickable
        // stops the full-size frame from swallowing touches once the menu is closed.
        mMainLayout.setOnClickListener(null);
        mMainLayout.setClickable(false);
    }

    public boolean isOpenedTransportsMainLayoutVisible() {
        // This stays true during an animated close until the delayed task has run.
        return (mOpenedTransportsMainLayout.getVisibility() == View.VISIBLE);
    }

    public void displayButtonTransportLayout(boolean active) {

        if (active) {
            mTransportsButtonLayout.setVisibility(View.VISIBLE);
            // The preference defaults to true, so the tutorial shows until it has been dismissed
            // once with animation.
            boolean firstTimeOpening = LantavanApplication.getSharedPreferences().getBoolean(FIRST_TIME_OPENING_RESULTS, true);
            if (firstTimeOpening) {
                mTuto.setVisibility(View.VISIBLE);
                // Tapping either the tutorial itself or its close icon dismisses it and saves the
                // preference.
                mTuto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTuto(true);
                    }
                });
                mTutoClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTuto(true);
                    }
                });
            }
            else {
                mTuto.setVisibility(View.GONE);
            }
        }
        else {
            mTransportsButtonLayout.setVisibility(View.GONE);
            mTuto.setVisibility(View.GONE);
        }
    }

    private void hideBoxLayoutAnimated() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.decrease_toolbar_transports);
        mOpenedTransportsMainLayout.startAnimation(anim);

        ColorDrawable[] color = { new ColorDrawable(getResources().getColor(R.color.black_overlay)), new ColorDrawable(Color.TRANSPARENT) };
        TransitionDrawable trans = new TransitionDrawable(color);
        // A TransitionDrawable without cross-fade keeps drawing its first layer at full opacity.
        // Since the second layer is transparent, the black overlay would never fade out without
        // this.
        trans.setCrossFadeEnabled(true);
        mMainLayout.setBackgroundDrawable(trans);
        trans.startTransition(getResources().getInteger(R.integer.animation_time_filters));

        mMainLayout.setOnClickListener(null);
        mMainLayout.setClickable(false);

        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
        fadeOut.setDuration(getResources().getInteger(R.integer.animation_time_filters_translate));
        // Stays faded out until the delayed task sets the button to GONE.
        fadeOut.setFillAfter(true);
        mButtonValidateFilters.startAnimation(fadeOut);

        // Final visibility changes wait for the full filter animation time, so the menu is removed
        // only after the shrink animation. They also undo the pressed look given to the validate
        // button on click. Callbacks are cleared in onDetach, so this does not run against a
        // detached fragment.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOpenedTransportsMainLayout.setVisibility(View.GONE);
                mTransportsButtonLayout.setVisibility(View.VISIBLE);
                mButtonValidateFilters.setTextColor(getResources().getColor(R.color.white));
                mButtonValidateFilters.setActivated(false);
                mButtonValidateFilters.setVisibility(View.GONE);
            }
        }, getResources().getInteger(R.integer.animation_time_filters));
    }

    /**
     * Mise à jour de la couleur vers la couleur active pour le mode de transport recherché
     * @param transport
     */
    public void setTransportToActivedColor(int transport) {
        switch (transport) {
        case TRANSPORT_MODE_TRAIN:
            mBgShapeTrain.setColor(getResources().getColor(R.color.lantavan_train_orange));
            // Color.alpha(Color.WHITE) is 255, so the quarter-circle background goes back to full
            // opacity.
            mBgShapeMenuButtonTrain.setAlpha(Color.alpha(Color.WHITE));
            mButtonTransportTrainImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_train_white));
            mButtonTransportTrainImage.setAlpha(1f);
            mButtonTransportTrainText.setTextColor(Color.WHITE);
            mButtonTransportTrainText.setAlpha(1f);
            break;
        case TRANSPORT_MODE_BUS:
            mBgShapeBus.setColor(getResources().getColor(R.color.lantavan_bus_purple));
            mBgShapeMenuButtonBus.setAlpha(Color.alpha(Color.WHITE));
            mButtonTransportBusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_white));
            mButtonTransportBusImage.setAlpha(1f);
            mButtonTransportBusText.setTextColor(Color.WHITE);
            mButtonTransportBusText.setAlpha(1f);
            break;
        case TRANSPORT_MODE_PLANE:
            mBgShapePlane.setColor(getResources().getColor(R.color.lantavan_plane_blue));
            mBgShapeMenuButtonPlane.setAlpha(Color.alpha(Color.WHITE));
            mButtonTransportPlaneImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avion_white));
            mButtonTransportPlaneImage.setAlpha(1f);
            mButtonTransportPlaneText.setTextColor(Color.WHITE);
            mButtonTransportPlaneText.setAlpha(1f);
            break;

        case TRANSPORT_MODE_CAR:
            mBgShapeCar.setColor(getResources().getColor(R.color.lantavan_car_green));
            mBgShapeMenuButtonCar.setAlpha(Color.alpha(Color.WHITE));
            mButtonTransportCarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_voiture_white));
            mButtonTransportCarImage.setAlpha(1f);
            mButtonTransportCarText.setTextColor(Color.WHITE);
            mButtonTransportCarText.setAlpha(1f);
            break;
        }
    }

    /**
     * Mise à jour de la couleur vers la couleur désactivée (donc blanche) pour le mode de transport recherché
     * @param transport
     */
    public void setTransportToDisabledColor(int transport) {
        switch (transport) {
        case TRANSPORT_MODE_TRAIN:
            mBgShapeTrain.setColor(Color.WHITE);
            // Only the alpha changes here. The quarter-circle keeps the full colour set in
            // onCreateView, shown at 90 / 255 opacity.
            mBgShapeMenuButtonTrain.setAlpha(BUTTON_DISABLED_MODE_ALPHA);
            mButtonTransportTrainImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_train));
            mButtonTransportTrainImage.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            mButtonTransportTrainText.setTextColor(getResources().getColor(R.color.lantavan_train_orange));
            mButtonTransportTrainText.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            break;
        case TRANSPORT_MODE_BUS:
            mBgShapeBus.setColor(Color.WHITE);
            mBgShapeMenuButtonBus.setAlpha(BUTTON_DISABLED_MODE_ALPHA);
            mButtonTransportBusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus));
            mButtonTransportBusImage.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            mButtonTransportBusText.setTextColor(getResources().getColor(R.color.lantavan_bus_purple));
            mButtonTransportBusText.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            break;
        case TRANSPORT_MODE_PLANE:
            mBgShapePlane.setColor(Color.WHITE);
            mBgShapeMenuButtonPlane.setAlpha(BUTTON_DISABLED_MODE_ALPHA);
            mButtonTransportPlaneImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avion));
            mButtonTransportPlaneImage.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            mButtonTransportPlaneText.setTextColor(getResources().getColor(R.color.lantavan_plane_blue));
            mButtonTransportPlaneText.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            break;

        case TRANSPORT_MODE_CAR:
            mBgShapeCar.setColor(Color.WHITE);
            mBgShapeMenuButtonCar.setAlpha(BUTTON_DISABLED_MODE_ALPHA);
            mButtonTransportCarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_voiture));
            mButtonTransportCarImage.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            mButtonTransportCarText.setTextColor(getResources().getColor(R.color.lantavan_car_green));
            mButtonTransportCarText.setAlpha(BUTTON_DISABLED_MODE_ALPHA_EQUIVALENT);
            break;
        }
    }

    /**
     * Remet les filtres et options des modes de transport en état d'origine.
     * Tous les modes sont actifs, affichés en blanc avec une opacité pleine
     */
    public void resetFilters() {
        
        mTrainActive = true;
        mBusActive = true;
        mPlaneActive = true;
        mCarActive = true;
        mAllTransportsActiveButWhite = true;

        changeAllTransportModesState(true, true, true, true);

        // The disabled colours give a white background and mode-coloured text, but they also dim
        // the alpha. The opacity lines below must come after these calls or they would be
        // overwritten.
        setTransportToDisabledColor(TRANSPORT_MODE_TRAIN);
        setTransportToDisabledColor(TRANSPORT_MODE_BUS);
        setTransportToDisabledColor(TRANSPORT_MODE_PLANE);
        setTransportToDisabledColor(TRANSPORT_MODE_CAR);

        // Le fond des quarts de cercle devient opaque, ainsi que le texte et l'image
        mBgShapeMenuButtonTrain.setAlpha(255);
        mBgShapeMenuButtonBus.setAlpha(255);
        mBgShapeMenuButtonPlane.setAlpha(255);
        mBgShapeMenuButtonCar.setAlpha(255);

        mButtonTransportTrainImage.setAlpha(1f);
        mButtonTransportBusImage.setAlpha(1f);
        mButtonTransportPlaneImage.setAlpha(1f);
        mButtonTransportCarImage.setAlpha(1f);

        mButtonTransportTrainText.setAlpha(1f);
        mButtonTransportBusText.setAlpha(1f);
        mButtonTransportPlaneText.setAlpha(1f);
        mButtonTransportCarText.setAlpha(1f);
    }

    /**
     * Notifies the listener, then marks the mode active. The count is incremented for any
     * argument, so callers must pass one of the four constants and only for a mode that is
     * currently inactive. Requires an attached fragment, because mListener is used.
     */
    private void activeTransportMode(int transport) {
        switch (transport) {
        case TRANSPORT_MODE_TRAIN:
            mListener.onTransportModeActived(TRANSPORT_MODE_TRAIN);
            mTrainActive = true;
            break;
        case TRANSPORT_MODE_BUS:
            mListener.onTransportModeActived(TRANSPORT_MODE_BUS);
            mBusActive = true;
            break;
        case TRANSPORT_MODE_PLANE:
            mListener.onTransportModeActived(TRANSPORT_MODE_PLANE);
            mPlaneActive = true;
            break;
        case TRANSPORT_MODE_CAR:
            mListener.onTransportModeActived(TRANSPORT_MODE_CAR);
            mCarActive = true;
            break;
        }
        nbTransportsActive++;
    }

    /**
     * Mirror of activeTransportMode. The count is decremented for any argument, so pass only one
     * of the four constants and only for a currently active mode.
     */
    private void disableTransportMode(int transport) {
        switch (transport) {
        case TRANSPORT_MODE_TRAIN:
            mListener.onTransportModeDisabled(TRANSPORT_MODE_TRAIN);
            mTrainActive = false;
            break;
        case TRANSPORT_MODE_BUS:
            mListener.onTransportModeDisabled(TRANSPORT_MODE_BUS);
            mBusActive = false;
            break;
        case TRANSPORT_MODE_PLANE:
            mListener.onTransportModeDisabled(TRANSPORT_MODE_PLANE);
            mPlaneActive = false;
            break;
        case TRANSPORT_MODE_CAR:
            mListener.onTransportModeDisabled(TRANSPORT_MODE_CAR);
            mCarActive = false;
            break;
        }
        nbTransportsActive--;
    }

    /**
     * Change en même temps l'état des 4 modes de transports, et déclenche un envoi des 4 constantes/modes au listener
     * AVANT APPEL SI NÉCESSAIRE : Mettre à jour la couleur blanche ou pleine selon l'état du mode de transport
     * @param train
     * @param bus
     * @param plane
     * @param car
     */
    private void changeAllTransportModesState(boolean train, boolean bus, boolean plane, boolean car) {
        // Builds a fixed-position array in which slot 0 is train, slot 1 bus, slot 2 plane and
        // slot 3 car. An inactive slot holds 0. For example, (false, true, false, true) gives
        // {0,2,0,4} and a count of 2.
        int nbTransports = 0;
        int[] modes = {0,0,0,0};
        // On compte le nombre de modes de transports actifs et on met à jour les modes renvoyés à la fin
        if (train) {
            // Assigning 1 is equivalent to incrementing here, because the count starts at 0.
            nbTransports=1;
            modes[0] = TRANSPORT_MODE_TRAIN;
        }
        if (bus) {
            nbTransports++;
            modes[1] = TRANSPORT_MODE_BUS;
        }
        if (plane) {
            nbTransports++;
            modes[2] = TRANSPORT_MODE_PLANE;
        }
        if (car) {
            nbTransports++;
            modes[3] = TRANSPORT_MODE_CAR;
        }
        // Mise à jour du nombre de modes actifs, dans la classe courante
        mTrainActive = train;
        mBusActive = bus;
        mPlaneActive = plane;
        mCarActive = car;
        nbTransportsActive = nbTransports;
        // Envoi à l'activité courante
        mListener.onAllTransportModesState(modes);
    }

    public void dismissTuto(boolean animation) {
        // Does nothing when the tutorial is already gone, so repeated taps do not replay the fade.
        if (mTuto.getVisibility() != View.GONE) {
            // The 300 ms fade plays on both paths. Only the listener differs.
            YoYo.AnimationComposer yoyo = YoYo.with(Techniques.FadeOut).duration(300);
            // Only the animated path saves the preference and sets the view to GONE after the
            // fade. With false, the fade still plays, but the tutorial stays in the layout and
            // will show again next time.
            if (animation) {
                yoyo.withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Suite à la validation pour dismiss le tuto, on enregistre le fait que c'est passé dans les préférences
                        // Comme ça lors de la prochaine ouverture des résultats, le tuto sera forcément caché d'office
                        LantavanApplication.getSharedPreferences().edit().putBoolean(FIRST_TIME_OPENING_RESULTS, false).commit();
                        mTuto.setVisibility(View.GONE);
                    }
                });
            }
            yoyo.playOn(mTuto);
        }
    }
}

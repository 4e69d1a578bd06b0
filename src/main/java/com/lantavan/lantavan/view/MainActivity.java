/*
 * Home screen where the user picks a departure city, a destination and a date, starts a search and
 * reuses past searches. The header and footer are views attached to the history ListView. The city
 * picker and the blog are fragments in one container that are shown and hidden, and the calendar
 * is opened through its own show call. The chosen values live in mFromCity, mToCity and mGoDate,
 * and their setters mirror them into the header. launchSearch stores the search, counts it in the
 * preferences and opens SearchResultsActivity; updateSearchHistory then rebuilds the list from the
 * database.
 */
package com.lantavan.lantavan.view;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.database.DatabaseHelper;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.dao.CityAutocompleteHistoryDao;
import com.lantavan.lantavan.database.dao.SearchDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.about.AboutActivity;
import com.lantavan.utils.CacheData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MainActivity extends AbstractActionBarActivity implements CityAutocompleteFragment.OnCityAutocompleteListener, CustomCalendarFragment.OnCalendarFragmentInteractionListener, WebviewBlogFragment.OnWebviewBlogFragmentListener {

    public final String TAG = "MainActivity";

    private ActivityMainHeaderView mHeaderView;
    private ActivityMainFooterView mFooterView;
    private ListView mSearchHistoryListView;
    private ArrayAdapter<String> mSearchHistoryAdapter;
    /**
     * Kept in the same order as the adapter's strings, so an adapter id is an index into this
     * list.
     */
    private ArrayList<Search> mSearchHistory = new ArrayList<>();

    private FragmentManager mFragmentManager;
    private CityAutocompleteFragment mCityAutocompleteFragment;
    private CustomCalendarFragment mCalendarFragment;
    private WebviewBlogFragment mWebviewBlogFragment;
    /**
     * The city flag changes only through onCityFragmentVisibleChanged. The calendar and blog flags
     * are set here when those fragments are shown and cleared by their callbacks.
     */
    private boolean mCityFragmentVisible = false, mCalendarFragmentVisible = false, mBlogFragmentVisible = false;

    private City mFromCity, mToCity;
    private Date mGoDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Tracker.trackScreenWithName("Home");

        // Listeners are passed by position: from city, to city, date, a fourth slot given null,
        // swap, search and delete history.
        mHeaderView = new ActivityMainHeaderView(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCityAutocompleteFragment(CityAutocompleteFragment.TYPE_CITY_FROM);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCityAutocompleteFragment(CityAutocompleteFragment.TYPE_CITY_TO);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendarFragment();
            }
        }, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The temporary is needed because setFromCity overwrites mFromCity before
                // setToCity reads it; either side may be null and is swapped as it is.
                City fromCity = mFromCity;
                setFromCity(mToCity);
                setToCity(fromCity);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSearch();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askDeleteSearchHistory();
            }
        });

        // Footer listeners are positional as well, with the first and third slots null. The blog
        // listener sets mBlogFragmentVisible itself, since no fragment callback sets it to true.
        mFooterView = new ActivityMainFooterView(this, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragmentManager.beginTransaction().show(mWebviewBlogFragment).commit();
                mBlogFragmentVisible = true;
                mWebviewBlogFragment.reloadUrl();
            }
        }, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });

        mSearchHistoryListView = (ListView) findViewById(R.id.search_history_list);
        // Header and footer are added as not selectable, so taps on them never reach the item
        // click listener.
        mSearchHistoryListView.addHeaderView(mHeaderView, null, false);
        mSearchHistoryListView.addFooterView(mFooterView, null, false);
        mSearchHistoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        mSearchHistoryListView.setAdapter(mSearchHistoryAdapter);
        mSearchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Tracker.trackTapOnHistory();
                // Uses id rather than position. With a header, the ListView wraps the adapter, and
                // ArrayAdapter ids are data indexes, so the first history row has position 1 but
                // id 0.
                Search search = mSearchHistory.get((int) id);
                setFromCity(search.getFrom_city());
                setToCity(search.getTo_city());
                launchSearch();
            }
        });

        mFragmentManager = getFragmentManager();
        mCityAutocompleteFragment = CityAutocompleteFragment.newInstance();
        mWebviewBlogFragment = WebviewBlogFragment.newInstance();
        mCalendarFragment = CustomCalendarFragment.newInstance();
        mFragmentManager.beginTransaction()
                .add(R.id.fragment_container, mCityAutocompleteFragment)
                .add(R.id.fragment_container, mWebviewBlogFragment)
                .commit();
        mFragmentManager.executePendingTransactions();
        // Hidden once their views exist: the city screen clears its field when hidden
        mFragmentManager.beginTransaction().hide(mCityAutocompleteFragment).hide(mWebviewBlogFragment).commit();

        // The departure date defaults to the current moment.
        setGoDate(new Date());

        // Search saved by the results screen when a shared link's date was past
        Search savedSearch = CacheData.getInstance(this).getCurrentSearch();
        // Only the cities are restored; the date stays at today.
        if (savedSearch != null) {
            setFromCity(savedSearch.getFrom_city());
            setToCity(savedSearch.getTo_city());
        }

        // Runs after mHeaderView exists, because it updates the header.
        updateSearchHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The market may have changed in the About screen
        mFooterView.updateItems();
    }

    @Override
    public void onBackPressed() {
        // Hiding does not clear mCityFragmentVisible here; the fragment reports the change through
        // onCityFragmentVisibleChanged.
        if (mCityFragmentVisible) {
            mFragmentManager.beginTransaction().hide(mCityAutocompleteFragment).commit();
        } else if (mBlogFragmentVisible) {
            onWebviewBlogFragmentDismiss();
        } else {
            super.onBackPressed();
        }
    }

    private DatabaseHelper getHelper() {
        return DatabaseManager.getInstance(this).getHelper();
    }

    private void setFromCity(City city) {
        mFromCity = city;
        mHeaderView.setFromCity(city);
    }

    private void setToCity(City city) {
        mToCity = city;
        mHeaderView.setToCity(city);
    }

    private void setGoDate(Date date) {
        mGoDate = date;
        mHeaderView.setGoDate(date);
    }

    private void showCityAutocompleteFragment(int cityType) {
        // The fragment receives fresh copies of the stored cities and history each time it opens,
        // so cities added since the last opening appear.
        mCityAutocompleteFragment.setStartCity(mFromCity);
        mCityAutocompleteFragment.setEndCity(mToCity);
        mCityAutocompleteFragment.setCitiesInDb(new ArrayList<>(getHelper().getCityAutocompleteDao().findAll()));
        mCityAutocompleteFragment.setCitiesInHistory(new ArrayList<>(getHelper().getCityAutocompleteHistoryDao().findAll()));
        mCityAutocompleteFragment.setCityType(cityType);
        mFragmentManager.beginTransaction().show(mCityAutocompleteFragment).commit();
        Tracker.trackScreenWithName("SelectCity");
    }

    private void showCalendarFragment() {
        // Stops repeated taps from opening a second calendar; onCalendarDismiss clears the flag.
        if (!mCalendarFragmentVisible) {
            mCalendarFragment.setCurrentDate(mGoDate);
            mCalendarFragment.show(mFragmentManager, "datePicker");
            mCalendarFragmentVisible = true;
            Tracker.trackScreenWithName("SelectDate");
        }
    }

    private void onCitySelected(CityAutocomplete city, boolean isFromCity) {
        // Only id and name are taken from the entry; the coordinates are set to 0.
        City selectedCity = new City(city.getId(), city.getNom(), 0, 0);
        if (isFromCity) {
            setFromCity(selectedCity);
        } else {
            setToCity(selectedCity);
        }

        // Keep the city in the city screen's history
        CityAutocompleteHistoryDao cityHistoryDao = getHelper().getCityAutocompleteHistoryDao();
        try {
            // One history row per city id: an existing row only gets a new search date, and
            // otherwise a row is created. A database error is printed, and the city stays
            // selected.
            CityAutocompleteHistory cityHistory = cityHistoryDao.findByCityId(city.getId());
            if (cityHistory != null) {
                cityHistory.setSearchDate(new Date());
                cityHistoryDao.update(cityHistory);
            } else {
                cityHistoryDao.create(new CityAutocompleteHistory(city, new Date()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Hidden after the database work; the fragment reports the visibility change back.
        mFragmentManager.beginTransaction().hide(mCityAutocompleteFragment).commit();
    }

    private void launchSearch() {
        // Both cities are required, while the date always has a value because onCreate sets it.
        if (mFromCity == null || mToCity == null) {
            Toast.makeText(this, getResources().getString(R.string.error_missing_city_message), Toast.LENGTH_SHORT).show();
            return;
        }

        // A failed save is printed, and the search still opens.
        Search search = new Search(mFromCity, mToCity);
        search.setDep_date(mGoDate);
        search.setSearchDate(new Date());
        try {
            getHelper().getSearchDao().createOrUpdate(search);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Read-modify-write of the total search count: 4 becomes 5 and is committed synchronously
        // before the results screen starts.
        int nb_total_searches = LantavanApplication.getSharedPreferences().getInt("nb_total_searches", 0);
        LantavanApplication.getSharedPreferences().edit().putInt("nb_total_searches", nb_total_searches + 1).commit();

        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra("search_terms", search);
        startActivity(intent);

        // Refreshes the history so the new search is listed when the user comes back.
        updateSearchHistory();
    }

    private void updateSearchHistory() {
        List<Search> searches = getHelper().getSearchDao().findAll();
        // Sorted by compareToOnSearchDate. mSearchHistory and the adapter are filled in this same
        // order, which keeps adapter ids aligned with list indexes.
        Collections.sort(searches, new Comparator<Search>() {
            @Override
            public int compare(Search lhs, Search rhs) {
                return lhs.compareToOnSearchDate(rhs);
            }
        });
        mSearchHistory = new ArrayList<>(searches);
        mSearchHistoryAdapter.clear();
        for (Search search : mSearchHistory) {
            // Each row reads from city, dash, to city, for example Paris - Lyon.
            mSearchHistoryAdapter.add(search.getFrom_city().getName() + " - " + search.getTo_city().getName());
        }
        // Tells the header whether any search exists.
        mHeaderView.displaySearchHistory(!mSearchHistory.isEmpty());
    }

    private void askDeleteSearchHistory() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.alert_delete_history_message))
                .setPositiveButton(getResources().getString(R.string.alert_delete_history_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tracker.trackTapOnDeleteHistory();
                        try {
                            // Deletes exactly the searches currently listed, then reloads from the
                            // database so the list matches what remains.
                            getHelper().getSearchDao().delete(mSearchHistory);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        updateSearchHistory();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_delete_history_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel leaves the history untouched.
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    // CALLBACKS FROM CITY AUTOCOMPLETE FRAGMENT
    @Override
    public void onFromCitySelected(CityAutocomplete city) {
        onCitySelected(city, true);
    }

    @Override
    public void onToCitySelected(CityAutocomplete city) {
        onCitySelected(city, false);
    }

    @Override
    public void onCityFragmentVisibleChanged(boolean isVisible) {
        // The only place mCityFragmentVisible changes, so onBackPressed relies on the fragment
        // calling it.
        mCityFragmentVisible = isVisible;
    }

    // CALLBACKS FROM CALENDAR FRAGMENT
    @Override
    public void onCalendarDismiss() {
        mCalendarFragmentVisible = false;
    }

    @Override
    public void onCalendarValidate(Date pDate) {
        // Only the date changes here; mCalendarFragmentVisible is cleared by onCalendarDismiss.
        setGoDate(pDate);
    }

    // CALLBACK FROM BLOG FRAGMENT
    @Override
    public void onWebviewBlogFragmentDismiss() {
        // Also called from onBackPressed, so the back key hides the blog the same way its own
        // dismiss does.
        mFragmentManager.beginTransaction().hide(mWebviewBlogFragment).commit();
        mBlogFragmentVisible = false;
    }
}

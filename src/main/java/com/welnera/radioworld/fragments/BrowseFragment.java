/*
 * Hosts three browse tabs, for countries, genres and languages, in a ViewPager fed by a
 * child-fragment adapter, with three TextViews above it acting as a segmented tab bar. Swipes
 * (onPageSelected) and taps (onClick) both go through the by*View methods, which store the index
 * in mPagerPosition, restyle the tab bar and move the pager, so the pager and tab bar stay in
 * step. The options menu's sort item uses mPagerPosition to pick the live child fragment and open
 * its sort dialog. Tab order is fixed by setupPager: index 0 is countries, 1 genre, 2 language,
 * and every index-based branch here depends on it.
 */
package com.welnera.radioworld.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnera.radioworld.R;

import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public LinearLayout mTabs_ll;

    private ViewPager mChild_vp;

    private TextView mCountries_tv, mGenre_tv, mLanguage_tv;

    private ViewPagerAdapter mPagerAdapter;

    private LinearLayout mTopViews_ll;

    /**
     * Index of the selected tab, 0 to 2, in the order set by setupPager. It is a field on the
     * fragment rather than on the view, so it outlives a rebuilt view and
     * setupHomeScreenViewPagerAdapter can restore it.
     */
    private int mPagerPosition = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment, so the sort action would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);

        mChild_vp = (ViewPager) view.findViewById(R.id.child_vp);
        // The child fragment manager makes the tab fragments nested children of this fragment, so
        // their lifecycle follows this fragment's.
        mPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        mChild_vp.addOnPageChangeListener(this);

        mCountries_tv = (TextView) view.findViewById(R.id.id_country_tv);

        mGenre_tv = (TextView) view.findViewById(R.id.id_genre_tv);

        mLanguage_tv = (TextView) view.findViewById(R.id.id_language_tv);

        mTopViews_ll = (LinearLayout) view.findViewById(R.id.top_views_layout);
        mTabs_ll = (LinearLayout) view.findViewById(R.id.top_views_parent_layout);

        mCountries_tv.setOnClickListener(this);
        mGenre_tv.setOnClickListener(this);
        mLanguage_tv.setOnClickListener(this);

        // Runs after all the views are found, because setupPager ends in setCurrentItem, and that
        // call can reach onPageSelected and the by*View methods that use the tab TextViews.
        setupPager();
        return view;
    }

    private void setupPager() {
        if (mPagerAdapter != null) {
            if (mPagerAdapter.getCount() == 0) {
                // The order of these three calls sets the tab indices that onPageSelected,
                // onOptionsItemSelected and the casts there rely on; reordering them would cast
                // the wrong fragment type.
                mPagerAdapter.addFragment(new CountryFragment(), R.string.tab_countries);
                mPagerAdapter.addFragment(new GenreFragment(), R.string.tab_genre);
                mPagerAdapter.addFragment(new LanguageFragment(), R.string.language_tab);
            } else {
                mPagerAdapter.notifyDataSetChanged();
            }
            setupHomeScreenViewPagerAdapter(mPagerAdapter);
        }
    }

    public void setupHomeScreenViewPagerAdapter(PagerAdapter pagerAdapter) {
        try {
            mChild_vp.setAdapter(pagerAdapter);
            // With three pages, a limit of 2 keeps every page alive wherever the user is: from
            // page 0, pages 1 and 2 both lie within two steps.
            mChild_vp.setOffscreenPageLimit(2);
            // Opens on the tab in mPagerPosition with no animation, so a rebuilt view returns to it.
            mChild_vp.setCurrentItem(mPagerPosition, false);
        } catch (Exception e) {
        }
    }


    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment from the list. instantiateItem keeps that list entry updated to
            // whatever instance the manager actually uses.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment the manager already holds for this position,
            // for example one restored after recreation, instead of calling getItem. Writing it
            // back into the list keeps mFragmentList pointing at the live instance that
            // onOptionsItemSelected calls into.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        public void addFragment(final Fragment fragment, final int titleRes) {
            mFragmentList.add(fragment);
            // Titles are resolved to strings when the tab is added, in step with mFragmentList, so
            // the same position indexes both lists.
            mFragmentTitleList.add(getString(titleRes));
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipes reuse the same by*View methods as taps. Any position other than 0 or 1 is treated
        // as the language tab.
        if (position == 0) {
            byCountryView();
        } else if (position == 1) {
            byGenreView();
        } else {
            byLanguageView();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_country_tv:
                byCountryView();
                break;
            case R.id.id_genre_tv:
                byGenreView();
                break;
            case R.id.id_language_tv:
                byLanguageView();
                break;
            // The two selection-layout ids get the same handling as the genre and language tabs.
            // Any id not listed is ignored.
            case R.id.genre_selection_rl:
                byGenreView();
                break;
            case R.id.language_selection_rl:
                byLanguageView();
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.country_favorite_fragment_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            // Each cast assumes the fragment at that index has the type added there in setupPager.
            // The list entry is the live instance, because instantiateItem updates it.
            if (mPagerPosition == 0) {
                ((CountryFragment) mPagerAdapter.mFragmentList.get(0)).showSortDialog();
            } else if (mPagerPosition == 1) {
                ((GenreFragment) mPagerAdapter.mFragmentList.get(1)).showSortDialog();
            } else if (mPagerPosition == 2) {
                ((LanguageFragment) mPagerAdapter.mFragmentList.get(2)).showSortDialog();
            }
        }

        // The superclass result is returned even after a sort dialog is opened, so the event is
        // not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void byCountryView() {
        // Each by*View method sets the index, gives the chosen segment its selected background and
        // the other two unselected ones, then jumps the pager there without animation. Text colour
        // is white in every state, so only the background marks the selection.
        mPagerPosition = 0;
        mCountries_tv.setBackgroundResource(R.drawable.left_round_selected_background);
        mGenre_tv.setBackgroundResource(R.drawable.middle_square_unselected_background);
        mLanguage_tv.setBackgroundResource(R.drawable.right_round_unselected_background);

        mCountries_tv.setTextColor(Color.WHITE);
        mGenre_tv.setTextColor(Color.WHITE);
        mLanguage_tv.setTextColor(Color.WHITE);

        mChild_vp.setCurrentItem(0, false);
    }

    /**
     * Same steps as byCountryView for index 1. The middle segment uses square-edged drawables, and
     * the outer two use rounded ones.
     */
    private void byGenreView() {
        mPagerPosition = 1;
        mGenre_tv.setBackgroundResource(R.drawable.middle_square_selected_background);
        mLanguage_tv.setBackgroundResource(R.drawable.right_round_unselected_background);
        mCountries_tv.setBackgroundResource(R.drawable.left_round_unselected_background);

        mCountries_tv.setTextColor(Color.WHITE);
        mGenre_tv.setTextColor(Color.WHITE);
        mLanguage_tv.setTextColor(Color.WHITE);

        mChild_vp.setCurrentItem(1, false);
    }

    /**
     * Same steps as byCountryView for index 2, giving the rounded right segment its selected
     * background.
     */
    private void byLanguageView() {

        mPagerPosition = 2;
        mLanguage_tv.setBackgroundResource(R.drawable.right_round_selected_background);
        mCountries_tv.setBackgroundResource(R.drawable.left_round_unselected_background);
        mGenre_tv.setBackgroundResource(R.drawable.middle_square_unselected_background);

        mCountries_tv.setTextColor(Color.WHITE);
        mGenre_tv.setTextColor(Color.WHITE);
        mLanguage_tv.setTextColor(Color.WHITE);

        mChild_vp.setCurrentItem(2, false);
    }

}

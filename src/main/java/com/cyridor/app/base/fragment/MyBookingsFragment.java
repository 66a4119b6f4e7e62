/*
 * Hosts two job tabs, active and closed, in a ViewPager linked to the activity's shared
 * SlidingTabLayout. onCreate creates both child fragments once and subscribes to MyJobsTracker.
 * onResume asks the tracker to refresh, and when onJobsEvent receives JOBEVENT_UPDATED it marks
 * the state done and pushes new lists into both children. The subscription made in onCreate is
 * undone in onDestroy. The activity's tab strip is shown or hidden on start and stop and on
 * back-stack pause and resume.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyridor.app.R;
import com.cyridor.app.adapter.FragmentPagerAdapter;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.widget.SlidingTabLayout;
import com.cyridor.app.managers.MyJobsTracker;

public class MyBookingsFragment extends Fragment implements MyJobsTracker.JobTrackerListener, OnBackstackChangeInterface {
    /**
     * Values for mCurrentState. setState is called only with LOADING (on view creation) and DONE
     * (on a tracker update).
     */
    public static final int INT_STATE_LOADING = 0;
    public static final int INT_STATE_DONE = 1;
    public static final int INT_STATE_FAILED = 2;
    /**
     * Page indexes used by getItem; they must match the order of mTabTitles and mTabIcons.
     */
    public static final int INT_PAGE_ACTIVE = 0;
    public static final int INT_PAGE_CLOSED = 1;
    CharSequence[] mTabTitles;
    String[] mTabIcons;
    /**
     * Page count given to the pager. It must not exceed the two entries in mTabTitles and
     * mTabIcons, because getPageTitle and getIconString index them directly.
     */
    int mNumOfTabs = 2;
    int mCurrentState;
    private SlidingTabLayout mTabs;
    private BookingsPagerAdapter mMyBookingsPagerAdapter;
    private ViewPager mViewPager;
    private CyriDorAppBase mApp;
    /**
     * Created once in onCreate, so the same instances are handed to the pager and updated by
     * updateLists.
     */
    private JobActiveFragment mActiveFragment;
    private JobClosedFragment mClosedFragment;

    public MyBookingsFragment() {
    }

    public static MyBookingsFragment newInstance() {
        return new MyBookingsFragment();
    }

    /**
     * Back-stack hooks hide the activity's tab layout on pause and show it on resume, passing
     * true, whereas onStart and onStop pass false.
     */
    @Override
    public void onBackstackPause() {
        ((CyriDorBase) getActivity()).hideTabsLayout(true);
    }

    @Override
    public void onBackstackResume() {
        ((CyriDorBase) getActivity()).showTabsLayout(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (CyriDorAppBase) getActivity().getApplication();

        mTabTitles = new String[]{
                getActivity().getResources().getString(R.string.bookings_active_jobs),
                getActivity().getResources().getString(R.string.bookings_closed_jobs)};
        mTabIcons = new String[]{
                getActivity().getResources().getString(R.string.icon_check_circle),
                getActivity().getResources().getString(R.string.icon_finished)};

        //create fragments
        mActiveFragment = JobActiveFragment.newInstance();
        mClosedFragment = JobClosedFragment.newInstance();

        // Events can arrive before the child views exist; JobClosedFragment.updateList then
        // returns early because its mApp is still null.
        mApp.getBookerManager().getMyJobsTracker().subscribe(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_bookings, null);

        //pager
        mMyBookingsPagerAdapter = new BookingsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mMyBookingsPagerAdapter);

        // The tab strip is looked up in the activity, not in rootView, so the activity layout must
        // contain R.id.toolbar_tabs.
        mTabs = (SlidingTabLayout) getActivity().findViewById(R.id.toolbar_tabs);
        mTabs.setDistributeEvenly(true);
        mTabs.setBackgroundColor(CyriDorBrandingSettings.getBackgroundColor());
        mTabs.setCustomTabView(R.layout.view_tab, R.id.view_tab_title);
        // Every tab uses the same branding title color for its indicator, whatever the position.
        mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return CyriDorBrandingSettings.getTextTitleColor();
            }
        });

        mTabs.setViewPager(mViewPager);


        // Stays LOADING until onJobsEvent reports an update.
        setState(INT_STATE_LOADING);

        return rootView;
    }

    @Override
    public void onDestroy() {
        mApp.getBookerManager().getMyJobsTracker().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void onJobsEvent(int type, long jobid) {
        // Event type 1: the jobs summary has been refreshed
        if (type == MyJobsTracker.JOBEVENT_UPDATED) {
            setState(INT_STATE_DONE);
            refresh();
        }
    }

    @Override
    public void onResume() {
        // A refresh is requested on every resume. The lists change only when onJobsEvent later
        // receives JOBEVENT_UPDATED; the result of getClosedJobs is not used here.
        mApp.getBookerManager().getMyJobsTracker().refresh();
        mApp.getBookerManager().getMyJobsTracker().getClosedJobs();
        ((CyriDorBase) getActivity()).showTabsLayout(false);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((CyriDorBase) getActivity()).showTabsLayout(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((CyriDorBase) getActivity()).hideTabsLayout(false);
    }

    public void refresh() {
        updateLists();
    }

    public void setState(int state) {
        mCurrentState = state;
    }

    /**
     * Both tabs are refreshed, whichever page is showing.
     */
    public void updateLists() {
        mActiveFragment.updateList();
        mClosedFragment.updateList();
    }

    /**
     * Inner adapter that reads the outer fragment's tab count, titles, icons and child fragments.
     */
    public class BookingsPagerAdapter extends FragmentPagerAdapter {
        public BookingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public String getIconString(int position) {
            return mTabIcons[position];
        }

        @Override
        public Fragment getItem(int i) {

            // Indexes other than the two page constants fall through to null.
            switch (i) {
                case INT_PAGE_ACTIVE:
                    return mActiveFragment;
                case INT_PAGE_CLOSED:
                    return mClosedFragment;

            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }
    }


}

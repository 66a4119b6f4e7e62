/*
 * Hosts three payment lists (waiting requests, receipts and failed requests) in a ViewPager that
 * is wired to the activity's shared sliding tab strip, and routes payment manager events to those
 * lists. onCreate subscribes to the app's PaymentManager and builds the three child fragments
 * once. onCreateView attaches the pager and requests the payment history in the loading state.
 * When the history result arrives, every list refreshes, the pager may jump to a non-empty page,
 * and the state becomes done. Request and receipt results stop the matching row's spinner and, on
 * success, open the card payment screen.
 */
package com.cyridor.app.base.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.adapter.FragmentPagerAdapter;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.widget.SlidingTabLayout;
import com.cyridor.app.cardpay.activity.CardPayActivity;
import com.cyridor.app.managers.PaymentManager;

public class PaymentsFragment extends Fragment implements PaymentManager.PaymentManagerListener, OnBackstackChangeInterface {

    /**
     * Stored in mCurrentState; only the loading value is ever read, by updateLists, to decide
     * whether to pick a starting page.
     */
    public static final int INT_STATE_LOADING = 0;
    public static final int INT_STATE_DONE = 1;
    public static final int INT_STATE_FAILED = 2;

    /**
     * Page positions; they must match the order in getItem and in the title and icon arrays built
     * in onCreate.
     */
    public static final int INT_PAGE_PAYMENTS = 0;
    public static final int INT_PAGE_RECEIPTS = 1;
    public static final int INT_PAGE_FAILED = 2;

    private PaymentManager mPaymentManager;
    private TextView mLoadingTextView;
    int mCurrentState;

    /**
     * getCount returns this, and mTabTitles and mTabIcons hold exactly three entries each, so a
     * larger value without longer arrays would index past their ends.
     */
    int mNumOfTabs = 3;
    /**
     * Created once in onCreate and kept for the fragment's life, so that events reach the same
     * instances the pager shows.
     */
    private WaitingPaymentsFragment mPaymentsFragment;
    private ReceiptsFragment mReceiptsFragment;

    private FailedPaymentsFragment mFailedFragment;
    private CyriDorAppBase mApp;

    private SlidingTabLayout mTabs;
    private ViewPager mViewPager;
    private MyPaymentsPagerAdapter mMyPaymentsPagerAdapter;
    private CharSequence[] mTabTitles;
    private String[] mTabIcons;

    public static PaymentsFragment newInstance() {
        return new PaymentsFragment();
    }

    /**
     * The back stack hooks pass true to the host activity, while the lifecycle callbacks below
     * pass false; the host must be a CyriDorBase or these casts fail.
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
        mPaymentManager = mApp.getPaymentManager();
        // Paired with unsubscribe in onDestroy, so events are delivered for the whole span between
        // onCreate and onDestroy.
        mApp.getPaymentManager().subscribe(this);

        mPaymentsFragment = new WaitingPaymentsFragment();
        mReceiptsFragment = new ReceiptsFragment();
        mFailedFragment = new FailedPaymentsFragment();

        // Titles and icons are listed in page order: pending, receipts, failed.
        mTabTitles = new String[]{getActivity().getResources().getString(R.string.offer_reply_pending), getActivity().getResources().getString(R.string.payment_previous_payments_receipts), getActivity().getResources().getString(R.string.Failed)};
        mTabIcons = new String[]{getActivity().getResources().getString(R.string.icon_clock), getActivity().getResources().getString(R.string.icon_receipt), getActivity().getResources().getString(R.string.icon_finished)};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payments, null);
        // The child fragment manager nests the tab fragments inside this fragment rather than in
        // the activity.
        mMyPaymentsPagerAdapter = new MyPaymentsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mViewPager.setAdapter(mMyPaymentsPagerAdapter);

        // The tab strip belongs to the activity's toolbar, not to this layout, so it is looked up
        // from the activity.
        mTabs = (SlidingTabLayout) getActivity().findViewById(R.id.toolbar_tabs);
        mTabs.setDistributeEvenly(true);
        mTabs.setBackgroundColor(CyriDorBrandingSettings.getBackgroundColor());
        mTabs.setCustomTabView(R.layout.view_tab, R.id.view_tab_title);
        mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return CyriDorBrandingSettings.getTextTitleColor();
            }
        });

        // Called after the pager has its adapter so the strip can read page titles and icons from
        // it.
        mTabs.setViewPager(mViewPager);
        // Only starts the request; the lists fill when EVENT_PAYMENT_HISTORY_SUCCESS arrives in
        // onPaymentManagerEvent.
        updatePaymentHistory();

        return view;

    }

    @Override
    public void onDestroy() {
        mApp.getPaymentManager().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CyriDorBase) getActivity()).hideTabsLayout(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((CyriDorBase) getActivity()).showTabsLayout(false);
    }

    @Override
    public void onPaymentManagerEvent(int type, Object obj) {
        switch (type) {
            case PaymentManager.EVENT_PAYMENT_RECEIPT_SUCCESS:
                FragmentActivity receiptActivity = getActivity();
                Long jobIdRequest = (Long) obj;
                // The last argument is false for a receipt and true for a pending request.
                Intent createCardPaymentIntent = CardPayActivity.newIntent(receiptActivity, jobIdRequest, mApp.getClientSessionManager().mProfile.mId, false);
                //Stop the specific loading spinner for the payment request that was sent
                mReceiptsFragment.stopLoading(jobIdRequest, false);
                // The intent is built with the activity but started through the application
                // object.
                mApp.startActivity(createCardPaymentIntent);

                break;
            case PaymentManager.EVENT_PAYMENT_REQUEST_SUCCESS:
                FragmentActivity pendingActivity = getActivity();
                Long jobIdNew = (Long) obj;
                Intent createCardPendingPaymentIntent = CardPayActivity.newIntent(pendingActivity, jobIdNew, mApp.getClientSessionManager().mProfile.mId, true);
                //Stop the specific loading spinner for the payment request that was sent
                mPaymentsFragment.stopLoading(jobIdNew, false);
                mApp.startActivity(createCardPendingPaymentIntent);
                break;
            case PaymentManager.EVENT_PAYMENT_REQUEST_FAILURE:
                //Stop the specific loading spinner for the payment request that was sent
                mPaymentsFragment.stopLoading((Long) obj, true);
                break;
            case PaymentManager.EVENT_PAYMENT_RECEIPT_FAILURE:
                //Stop the specific loading spinner for the payment request that was sent
                mReceiptsFragment.stopLoading((Long) obj, true);
                break;
            case PaymentManager.EVENT_PAYMENT_HISTORY_SUCCESS:
                // Lists are refreshed before the state changes, so updateLists still sees the
                // loading state and can choose a page.
                updateLists();
                setState(INT_STATE_DONE);
                break;
            case PaymentManager.EVENT_PAYMENT_HISTORY_FAILURE:
                setState(INT_STATE_FAILED);
                break;

            // Any event type not listed above triggers a fresh history request for the current
            // profile.
            default:
                mPaymentManager.getPaymentHistory(mApp.getClientSessionManager().mProfile.mId);
        }
    }

    @Override
    public void onStart() {
        ((CyriDorBase) getActivity()).showTabsLayout(false);
        super.onStart();
    }

    @Override
    public void onStop() {
        ((CyriDorBase) getActivity()).hideTabsLayout(false);
        super.onStop();
    }

    /**
     * Only records the value; nothing is redrawn here.
     */
    public void setState(int state) {
        mCurrentState = state;
    }

    /**
     * Example: no open requests but at least one receipt selects the receipts page; if all three
     * lists are empty, the current page is left unchanged.
     */
    public void updateLists() {
        mPaymentsFragment.updateList();
        mReceiptsFragment.updateList();
        mFailedFragment.updateList();
        // Page selection happens only on the first result after updatePaymentHistory, so later
        // refreshes do not move the user off their chosen tab.
        if (mCurrentState == INT_STATE_LOADING) {
            if (!mPaymentManager.getOpenRequestsMeta().isEmpty()) {
                mViewPager.setCurrentItem(INT_PAGE_PAYMENTS);
            } else if (!mPaymentManager.getReceiptsMeta().isEmpty()) {
                mViewPager.setCurrentItem(INT_PAGE_RECEIPTS);
            } else if (!mPaymentManager.getFailedRequestsMeta().isEmpty()) {
                mViewPager.setCurrentItem(INT_PAGE_FAILED);
            }
        }
    }

    public void updatePaymentHistory() {
        // Resetting to loading lets the next history result choose a starting page again.
        setState(INT_STATE_LOADING);
        mPaymentManager.getPaymentHistory(mApp.getClientSessionManager().mProfile.mId);
    }

    public class MyPaymentsPagerAdapter extends FragmentPagerAdapter {
        public MyPaymentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }


        @Override
        public String getIconString(int position) {
            return mTabIcons[position];
        }


        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        /**
         * Returns the instances built in onCreate; any position outside the three pages yields
         * null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case INT_PAGE_PAYMENTS:
                    return mPaymentsFragment;
                case INT_PAGE_RECEIPTS:
                    return mReceiptsFragment;
                case INT_PAGE_FAILED:
                    return mFailedFragment;
                default:
                    return null;
            }
        }
    }
}

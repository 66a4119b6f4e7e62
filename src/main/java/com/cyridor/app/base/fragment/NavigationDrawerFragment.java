/*
 * Builds the navigation drawer's content: a recycler list from DrawerNewRecyclerAdapter, a debug
 * button, and callbacks to the host activity. The activity must implement
 * NavigationDrawerCallbacks, which onAttach checks, and must call setUp with its DrawerLayout.
 * selectItem stores the chosen item type in a static field, redraws the list, closes the drawer
 * and tells the activity. The debug icon follows DebuggingManager through a listener added in
 * onCreateView and removed in onDestroy. SlideInAnimator fades drawer rows in and out, and promo
 * code rows also slide vertically.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyridor.app.R;
import com.cyridor.app.adapter.DrawerNewRecyclerAdapter;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.DebugDialog;
import com.cyridor.app.managers.DebuggingManager;

import jp.wasabeef.recyclerview.animators.BaseItemAnimator;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements DrawerNewRecyclerAdapter.DrawerRecyclerAdapterCallback, DebuggingManager.Listener {
    /**
     * Item types passed to selectItem and on to onNavigationDrawerItemSelected.
     */
    public static final int DRAWER_ITEM_SIGNIN = 0;
    public static final int DRAWER_ITEM_NEW_BOOKING = 1;
    public static final int DRAWER_ITEM_BOOKED_RIDES = 2;
    public static final int DRAWER_ITEM_PAYMENTS = 3;
    public static final int DRAWER_ITEM_MY_ACCOUNT = 4;
    public static final int DRAWER_ITEM_URL = 5;
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Shared preference tracking whether the user has already learned about the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Static, so it is shared by every instance and outlives a single fragment. It is also saved
     * in onSaveInstanceState and restored in onCreate.
     */
    public static int mCurrentSelectedViewType = DRAWER_ITEM_NEW_BOOKING;
    protected ImageView logoImageView;
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private DrawerNewRecyclerAdapter mDrawerRecyclerAdapter;
    private RecyclerView mDrawerRecyclerView;
    private View mFragmentContainerView;
    /**
     * Set only when onCreate restores from saved state; it stops setUp from opening the drawer
     * automatically.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Read from default SharedPreferences in onCreate. While it is false and the fragment is not
     * restoring, setUp opens the drawer.
     */
    private boolean mUserLearnedDrawer;
    private CyriDorAppBase mApp;
    private boolean mIsSessionOpen = false;
    private View mDrawerDebugButton;
    private View mDrawerDebugIcon;
    private Handler mHandler = new Handler();

    public NavigationDrawerFragment() {
    }

    /**
     * Copies the debugging flag onto the icon. It needs mDrawerDebugIcon from onCreateView, and
     * the icon's visibility then decides how the debug button responds to taps.
     */
    private void refresh() {
        if (mApp.getDebuggingManager().isDebuggingOn()) {
            mDrawerDebugIcon.setVisibility(View.VISIBLE);
        } else {
            mDrawerDebugIcon.setVisibility(View.GONE);
        }
    }

    public boolean drawerLearnedByUser() {
        return mUserLearnedDrawer;
    }

    /**
     * Both arguments are ignored; every drawer row is rebound.
     */
    public void drawerSessionStatus(boolean status, String state) {
        mDrawerRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows the failed cast with a message that names the interface the activity must
            // implement.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so on first run setUp opens the drawer.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // The key is always written by onSaveInstanceState, so the restored value is the last
            // selected type.
            mCurrentSelectedViewType = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mApp = (CyriDorAppBase) getActivity().getApplication();

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerRecyclerView = (RecyclerView) rootView.findViewById(R.id.drawer_recycler);
        // The custom animator is installed first, so the durations below apply to it.
        mDrawerRecyclerView.setItemAnimator(new SlideInAnimator());
        mDrawerRecyclerAdapter = new DrawerNewRecyclerAdapter(getActivity(), this);
        // Paired with unsubscribeAll in onDestroyView, so subscriptions last only as long as this
        // view.
        mDrawerRecyclerAdapter.subscribeAll();
        mDrawerRecyclerView.getItemAnimator().setAddDuration(300);
        mDrawerRecyclerView.getItemAnimator().setRemoveDuration(300);
        mDrawerRecyclerView.getItemAnimator().setMoveDuration(200);
        mDrawerRecyclerView.getItemAnimator().setChangeDuration(200);

        mDrawerRecyclerView.setAdapter(mDrawerRecyclerAdapter);
        mDrawerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mDrawerDebugButton = rootView.findViewById(R.id.drawer_debug_button);
        mDrawerDebugIcon = rootView.findViewById(R.id.drawer_debug_icon);
        mDrawerDebugButton.setOnClickListener(new View.OnClickListener() {

            // The tap counter lives in this listener, so it starts at zero again whenever the view
            // is recreated.
            private int taps = 0;
            private long lastTap = 0;

            @Override
            public void onClick(View v) {
                // When debugging is already on and the icon shows, a single tap opens the dialog.
                if (mDrawerDebugIcon.getVisibility() == View.VISIBLE) {
                    DebugDialog.newInstance().show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");

                } else {
                    // A gap of more than 500 ms resets the count. Taps at 0, 300, 600, 900 and
                    // 1200 ms reach 5 and open the dialog. A 700 ms pause after the third tap
                    // drops the count to 0, and that tap then counts as 1. Taps past the fifth
                    // keep counting and do not reopen the dialog unless the count is reset.
                    if (lastTap != 0 && (System.currentTimeMillis() - lastTap) > 500) {
                        taps = 0;
                    }
                    taps++;
                    if (taps == 5) {
                        DebugDialog.newInstance().show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
                    }
                    lastTap = System.currentTimeMillis();
                }
            }
        });

        // Re-applies the saved or default item and notifies the activity. mDrawerLayout may still
        // be null at this point, which selectItem allows for.
        selectItem(mCurrentSelectedViewType);

        // Registered on every onCreateView but removed only in onDestroy.
        mApp.getDebuggingManager().addListener(this);
        refresh();

        return rootView;
    }

    @Override
    public void onDebuggingUpdate() {
        refresh();
    }

    @Override
    public void onDestroy() {
        mApp.getDebuggingManager().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        mDrawerRecyclerAdapter.unsubscribeAll();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem skips the activity callback after detach.
        mCallbacks = null;
    }

    @Override
    public void onItemSelected(int position) {
        selectItem(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedViewType);
    }

    /**
     * Requires setUp first; before it, mDrawerLayout and mFragmentContainerView are null.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void selectItem(int viewType) {
        // Written before notifyDataSetChanged so the rebound rows see the new selection.
        NavigationDrawerFragment.mCurrentSelectedViewType = viewType;

        mDrawerRecyclerAdapter.notifyDataSetChanged();

        // The drawer layout exists only after setUp, so an early selectItem (from onCreateView)
        // just records and notifies.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(viewType);
        }
    }

    /**
     * fragmentId is looked up in the activity's views, not in this fragment's. The selection is
     * then forced to NEW_BOOKING, replacing any value restored in onCreate, and the activity is
     * told directly without going through selectItem.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // If the user has not 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        mCurrentSelectedViewType = DRAWER_ITEM_NEW_BOOKING;
        mCallbacks.onNavigationDrawerItemSelected(mCurrentSelectedViewType);
    }

    /**
     * Draws a divider under each child except the first, since i starts at 1. Example: child
     * bottom 200, bottom margin 8 and divider height 2 give bounds from 208 to 210, spanning the
     * parent's width inside its padding.
     */
    public class NavigationDrawerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public NavigationDrawerItemDecoration(Context context) {
            mDivider = context.getResources().getDrawable(R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }

    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int type);
    }

    /**
     * Fade-based item animator. Promo code rows animate an inner view from getAnimatedView, and
     * every other row animates its itemView.
     */
    public class SlideInAnimator extends BaseItemAnimator {

        public SlideInAnimator() {

        }

        @Override
        protected void animateAddImpl(final RecyclerView.ViewHolder holder) {

            // A promo row slides from minus its own height back to 0 while fading in,
            // decelerating.
            if (holder instanceof DrawerNewRecyclerAdapter.ViewHolderPromoCodesListItem) {
                final View view = ((DrawerNewRecyclerAdapter.ViewHolderPromoCodesListItem) holder).getAnimatedView();

                ViewCompat.animate(view)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(getAddDuration())
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new DefaultAddVpaListener(holder))
                        .start();

            } else {
                ViewCompat.animate(holder.itemView)
                        .alpha(1)
                        .setDuration(getAddDuration())
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new DefaultAddVpaListener(holder))
                        .start();
            }
        }

        @Override
        protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {

            if (holder instanceof DrawerNewRecyclerAdapter.ViewHolderPromoCodesListItem) {
                final View view = ((DrawerNewRecyclerAdapter.ViewHolderPromoCodesListItem) holder).getAnimatedView();

                // A removed promo row slides up by its own height while fading out, accelerating;
                // other rows only fade out.
                ViewCompat.animate(view)
                        .translationY(-view.getHeight())
                        .alpha(0)
                        .setDuration(getRemoveDuration())
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new DefaultRemoveVpaListener(holder))
                        .start();
            } else {
                ViewCompat.animate(holder.itemView)
                        .alpha(0)
                        .setDuration(getRemoveDuration())
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new DefaultRemoveVpaListener(holder))
                        .start();
            }
        }


        /**
         * Sets the starting state that animateAddImpl animates from: promo views shifted up by
         * their height and transparent, other rows transparent only.
         */
        @Override
        protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {

            if (holder instanceof DrawerNewRecyclerAdapter.ViewHolderPromoCodesListItem) {
                final View view = ((DrawerNewRecyclerAdapter.ViewHolderPromoCodesListItem) holder).getAnimatedView();

                ViewCompat.setTranslationY(view, -view.getHeight());
                ViewCompat.setAlpha(view, 0);

            } else {
                ViewCompat.setAlpha(holder.itemView, 0);
            }
        }

        /**
         * These four overrides bypass the inherited logic. Appearance and disappearance return
         * true, which by RecyclerView's contract means runPendingAnimations should follow;
         * persistence and change return false, so no animation is requested for them.
         */
        @Override
        public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
            return true;
        }

        @Override
        public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
            return false;
        }

        @Override
        public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @Nullable RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
            return true;
        }

        @Override
        public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
            return false;
        }
    }
}

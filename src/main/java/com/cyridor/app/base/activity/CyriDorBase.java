/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one fragment container whose
 * content changes as drawer items are picked or flows push screens. On creation it wires the
 * toolbar to the drawer, subscribes to the client session manager, tries an automatic login and
 * then calls refresh. Session events and drawer selections lead to replaceFragment. addFragment
 * pushes screens on the back stack and locks the drawer, while onBackPressed pops them, restores
 * headers and unlocks the drawer at the root. The drawer lock flag, currentFragment and the last
 * seen session state are shared across these paths.
 */
package com.cyridor.app.base.activity;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.util.ToolbarUtils;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.HeaderStringHolder;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.MyAccountFragment;
import com.cyridor.app.base.fragment.MyBookingsFragment;
import com.cyridor.app.base.fragment.NavigationDrawerFragment;
import com.cyridor.app.base.fragment.OnBackstackChangeInterface;
import com.cyridor.app.base.fragment.PaymentsFragment;
import com.cyridor.app.base.fragment.SigninFragment;
import com.cyridor.app.base.fragment.VerificationFragment;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.devicetracker.datatypes.BaseClient;

public class CyriDorBase extends GoogleAPIActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        ClientSessionManager.ClientSessionListener {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    private CustomToolbar mCustomToolbar;
    private LinearLayout mTabsLayout;
    private DrawerLayout mDrawerLayout;
    /**
     * Mirrors the lock mode last applied by setDrawerLocked; it also decides whether the toolbar
     * navigation button opens the drawer or acts as back.
     */
    private boolean mIsDrawerLocked = false;
    /**
     * Session state seen at the previous session event (or at creation), so onClientSessionEvent
     * can detect a session going from open to closed.
     */
    private boolean mIsLastSessionOpen = false;

    private ActionBarDrawerToggle mToolbarDrawerToggle;

    /**
     * File name and keys of the private preferences that onCreate reads for automatic login.
     */
    public static final String PREFS_NAME = "user";
    public static final String PREF_KEY_USERNAME = "username";
    public static final String PREF_KEY_PASSWORD = "password";
    public static final String PREF_KEY_REMEMBER = "remember";

    private CyriDorAppBase mApp;

    /**
     * Fragment last placed by a drawer selection or by login verification. Null means nothing is
     * recorded, so the next drawer selection always replaces the screen.
     */
    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxicallerbase);

        mApp = (CyriDorAppBase) getApplication();

        mCustomToolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mCustomToolbar);

        // Hands the toolbar its header text view and logotype container, which setHeader and
        // showLogotype later act on.
        mCustomToolbar.setViews(
                (TextView) mCustomToolbar.findViewById(R.id.header),
                (LinearLayout) mCustomToolbar.findViewById(R.id.logotype));
        mTabsLayout = (LinearLayout) findViewById(R.id.toolbar_tabs_layout);

        // Hides the built-in title so only the custom header view shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ImageView toolbarLogo = (ImageView) findViewById(R.id.toolbar_logo);

        // The toggle draws the toolbar's menu/arrow icon; animateDrawerToggle and fadeDrawerToggle
        // drive its slide offset to morph that icon.
        mToolbarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mCustomToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // Closing the drawer once records that the user has learned it, under the same
                // default-preferences key the navigation click handler writes.
                SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = userSettings.edit();
                editor.putBoolean("navigation_drawer_learned", true);
                editor.commit();

            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);


            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mToolbarDrawerToggle);

        // Brings the icon in line with the drawer's current open state now that the listener is
        // attached.
        mToolbarDrawerToggle.syncState();

        ToolbarUtils.setNavigationIconColor(mCustomToolbar, CyriDorBrandingSettings.getTextTitleColor());

        // Status bar colouring needs API 21, and the draws-system-bar-backgrounds flag must be set
        // for setStatusBarColor to take effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Colour the status bar with the branding colour
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(CyriDorBrandingSettings.getBackgroundDarkColor());
        }

        // Runs after the toggle is built, so this listener replaces the one the toggle puts on the
        // toolbar.
        createButtonListeners();


        // The drawer fragment comes from the layout, so it is looked up, not created; it must be
        // set up before refresh, which selects items through it.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Paired with unsubscribe in onDestroy.
        mApp.getClientSessionManager().subscribe(this);


        mIsLastSessionOpen = mApp.getClientSessionManager().isSessionOpen();

        // Automatic login runs only when no session is open. A stored Facebook token takes
        // priority; otherwise saved credentials are used only when both are non-empty, since the
        // empty-string defaults mean nothing was saved.
        if (!mIsLastSessionOpen) {

            if (mApp.getClientSessionManager().getFacebookToken() != null) {
                mApp.getClientSessionManager().loginFacebook(mApp.getClientSessionManager().getFacebookToken().getAccessToken(), null, null);
            } else {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String username = settings.getString(PREF_KEY_USERNAME, "");
                String password = settings.getString(PREF_KEY_PASSWORD, "");

                if (username.length() > 0 && password.length() > 0) {
                    mApp.getClientSessionManager().login(username, password);
                }
            }

        }

        // Applies the sign-in gate right away; login results arrive later as session events and
        // call refresh again.
        refresh();

    }

    /**
     * With requireOpenSession set and no open session, hides the toolbar, locks the drawer and
     * forces the sign-in item; otherwise shows the toolbar and unlocks the drawer.
     */
    public void refresh() {
        if (CyriDorAppSettings.requireOpenSession && !mApp.getClientSessionManager().isSessionOpen()) {
            mCustomToolbar.setVisibility(View.GONE);
            setDrawerLocked(true);
            selectDrawerItem(NavigationDrawerFragment.DRAWER_ITEM_SIGNIN);

        } else {
            mCustomToolbar.setVisibility(View.VISIBLE);
            setDrawerLocked(false);
        }
    }

    /**
     * Creates the back and menu toggle button listeners
     */
    public void createButtonListeners() {

        try {
            mCustomToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // On the verification screen at the root of the back stack the button does
                    // nothing, so that screen cannot be left through the drawer or back.
                    if (currentFragment instanceof VerificationFragment
                            && getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        return;
                    }

                    // Unlocked: the button opens the drawer and marks it learned if not yet.
                    // Locked (a pushed screen or sign-in only): it behaves as back.
                    if (!mIsDrawerLocked) {

                        boolean drawerLearned = mNavigationDrawerFragment.drawerLearnedByUser();
                        if (!drawerLearned) {

                            SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = userSettings.edit();
                            editor.putBoolean("navigation_drawer_learned", true);
                            editor.commit();
                        }

                        mNavigationDrawerFragment.openDrawer();

                    } else {
                        onBackPressed();
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Fragment management
    public void replaceFragment(Fragment fragment) {

        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.container, fragment).commitAllowingStateLoss();

        // Unlocks when the new screen is verification and sessions are optional, or when a session
        // is open; otherwise the lock state is left as is, since this method never locks.
        if (fragment instanceof VerificationFragment && !CyriDorAppSettings.requireOpenSession) {
            setDrawerLocked(false);
        } else {
            if (mApp != null && mApp.getClientSessionManager().isSessionOpen()) {
                setDrawerLocked(false);
            }
        }


        if (fragment instanceof HeaderStringHolder) {
            mCustomToolbar.setHeader(((HeaderStringHolder) fragment).getHeader());
        }
    }


    /**
     * Clears the record so the next drawer selection replaces the screen even if it is of the same
     * type.
     */
    public void resetCurrentFragment() {
        this.currentFragment = null;
    }


    /**
     * Pushes a screen above the current one, so back returns to it. Expects the container to
     * already hold a fragment; currentFragment is not updated.
     */
    public void addFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment currentFrag = fragmentManager.findFragmentById(R.id.container);

        Class<? extends Fragment> classFragment = fragment.getClass();

        // Skips the push when the container already shows a fragment of this class, so repeated
        // calls don't stack duplicates.
        if (!currentFrag.getClass().equals(classFragment)) {

            // The covered fragment is told it is being paused under the new one before the
            // transaction.
            if (currentFrag instanceof OnBackstackChangeInterface) {

                ((OnBackstackChangeInterface) currentFrag).onBackstackPause();
            }

            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit();

            if (fragment instanceof HeaderStringHolder) {
                mCustomToolbar.setHeader(((HeaderStringHolder) fragment).getHeader());
            }

            // Locking makes the navigation button act as back while a pushed screen is showing.
            setDrawerLocked(true);
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Depth before any pop, compared afterwards to tell whether a pop happened.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        Fragment findFragmentById = fragmentManager.findFragmentById(R.id.container);

        // True at a root screen other than the map while sessions are optional or open; back then
        // returns to new booking instead of leaving. Example: MyBookingsFragment at the root with
        // a session open selects DRAWER_ITEM_NEW_BOOKING.
        boolean onFirstInLine = backStackEntryCount == 0 && findFragmentById.getClass() != MapSearchFragment.class
                && (!CyriDorAppSettings.requireOpenSession || mApp.getClientSessionManager().isSessionOpen());

        // When the interface manager consumes back, nothing is popped and no redirect to the map
        // happens.
        boolean backCaught = mApp.getInterfaceManager().catchesBackButton();
        if (!backCaught && !onFirstInLine) {
            super.onBackPressed();
        }

        // A lower count means a pop happened; the revealed fragment is resumed and its header
        // restored.
        if (fragmentManager.getBackStackEntryCount() < backStackEntryCount) {

            Fragment fragment = fragmentManager.findFragmentById(R.id.container);

            if (fragment instanceof OnBackstackChangeInterface) {
                ((OnBackstackChangeInterface) fragment).onBackstackResume();
            }

            if (fragment instanceof HeaderStringHolder) {
                mCustomToolbar.setHeader(((HeaderStringHolder) fragment).getHeader());
            }

        }

        if (onFirstInLine && !backCaught) {
            // Go back to the map drawer item
            selectDrawerItem(NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING);
        }


        // Runs pending pops now so the count below reflects them, then unlocks the drawer at the
        // root when sessions allow it.
        try {
            fragmentManager.executePendingTransactions();

            if (fragmentManager.getBackStackEntryCount() == 0
                    && (!CyriDorAppSettings.requireOpenSession || mApp.getClientSessionManager()
                    .isSessionOpen())) {
                setDrawerLocked(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void selectDrawerItem(int position) {

        mNavigationDrawerFragment.selectItem(position);

    }


    // Session management
    @Override
    public void onClientSessionEvent(int event, Object data) {

        switch (event) {
            // After login, an unverified phone with verification required sends the user to the
            // verification screen; recording it in currentFragment makes drawer selections that
            // map to verification skip replacing it.
            case ClientSessionManager.EVENT_LOGINSUCCESS:

                if (!BaseClient.VerificationStatus.verified.equals(mApp.getClientSessionManager().getProfile().mPhoneStatus)
                        && CyriDorAppSettings.isVerificationRequired) {
                    currentFragment = VerificationFragment.newInstance(true);
                    replaceFragment(currentFragment);
                }

                break;

            case ClientSessionManager.EVENT_LOGINFAILURE: {
                break;
            }

            // An open-to-closed change moves to sign-in before refresh re-applies the toolbar and
            // drawer gate.
            case ClientSessionManager.EVENT_SESSIONUPDATE: {

                if (mIsLastSessionOpen && !mApp.getClientSessionManager().isSessionOpen()) {
                    mNavigationDrawerFragment.selectItem(NavigationDrawerFragment.DRAWER_ITEM_SIGNIN);
                }

                refresh();

                break;
            }

            default:
                break;
        }

        // Updated after every event, including failures and unknown codes.
        mIsLastSessionOpen = mApp.getClientSessionManager().isSessionOpen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApp.getClientSessionManager().unsubscribe(this);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        Class<? extends Fragment> classFragment = null;
        Fragment fragment = null;


        // An open session with an unverified phone and verification required overrides any chosen
        // position and forces the verification screen.
        if (mApp != null
                && mApp.getClientSessionManager().isSessionOpen()
                && !BaseClient.VerificationStatus.verified.equals(mApp.getClientSessionManager()
                .getProfile().mPhoneStatus) && CyriDorAppSettings.isVerificationRequired) {
            classFragment = VerificationFragment.class;
            fragment = VerificationFragment.newInstance(true);

        } else {

            switch (position) {

                case NavigationDrawerFragment.DRAWER_ITEM_SIGNIN:
                    classFragment = SigninFragment.class;

                    // A successful sign-in returns the user to the new booking screen.
                    SigninFragment.SignInSuccessCallback signInCallback = new SigninFragment.SignInSuccessCallback() {

                        @Override
                        public void onSuccess() {
                            selectDrawerItem(NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING);
                        }

                    };

                    // Tells the sign-in screen to block back when sessions are mandatory and none
                    // is open, since there is nothing behind it to return to.
                    boolean preventBack = CyriDorAppSettings.requireOpenSession && mApp != null
                            && !mApp.getClientSessionManager().isSessionOpen();
                    fragment = SigninFragment.newInstance(signInCallback, preventBack);

                    break;

                case NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING:
                    classFragment = MapSearchFragment.class;
                    // The destination requirement chooses the location mode; when search finishes,
                    // the booking flow is pushed on the back stack, which locks the drawer.
                    fragment = MapSearchFragment.newInstance(
                            CyriDorAppSettings.doesRequireDestination ? MapSearchFragment.MapLocationType.FIRST_PICKUP_THEN_DESTINATION
                                    : MapSearchFragment.MapLocationType.PICKUP,
                            new MapSearchFragment.MapSearchFragmentResultCallback() {

                                @Override
                                public void onFinished() {

                                    addFragment(BookingFlowFragmentNew.newInstance());
                                }
                            });
                    break;

                case NavigationDrawerFragment.DRAWER_ITEM_BOOKED_RIDES:
                    classFragment = MyBookingsFragment.class;
                    fragment = MyBookingsFragment.newInstance();
                    break;

                case NavigationDrawerFragment.DRAWER_ITEM_PAYMENTS:

                    classFragment = PaymentsFragment.class;
                    fragment = PaymentsFragment.newInstance();
                    break;

                case NavigationDrawerFragment.DRAWER_ITEM_MY_ACCOUNT:

                    classFragment = MyAccountFragment.class;
                    fragment = MyAccountFragment.newInstance();
                    break;

                default:
                    break;
            }
        }

        // Unknown positions leave both null and change nothing. Choosing a screen whose class
        // matches currentFragment builds a new instance but keeps the existing one, e.g. picking
        // Payments twice.
        if (fragment != null && classFragment != null) {
            if (currentFragment == null || !classFragment.isInstance(currentFragment)) {
                replaceFragment(fragment);
                currentFragment = fragment;
            }

        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as top with the interface manager, which onBackPressed asks
        // whether back is consumed.
        mApp.getInterfaceManager().registerTopActivity(this);

    }

    /**
     * Dims the navigation icon to alpha 50 of 255, locks the drawer and sets offset 1, the arrow
     * form. The direct onDrawerSlide call sets the icon even when setDrawerLocked does nothing
     * because the drawer is already locked.
     */
    public void fadeDrawerToggle() {
        mCustomToolbar.getNavigationIcon().setAlpha(50);
        mToolbarDrawerToggle.syncState();
        setDrawerLocked(true);
        mToolbarDrawerToggle.onDrawerSlide(mDrawerLayout, 1);
    }

    /**
     * Same as fadeDrawerToggle but at full opacity.
     */
    public void showDrawerToggle() {
        mCustomToolbar.getNavigationIcon().setAlpha(255);

        mToolbarDrawerToggle.syncState();
        setDrawerLocked(true);
        mToolbarDrawerToggle.onDrawerSlide(mDrawerLayout, 1);

    }

    /**
     * Locks the {@link DrawerLayout} closed or unlocks it, animating the drawer toggle accordingly
     */
    public void setDrawerLocked(boolean lockDrawer) {

        // Acts only on a change, so repeated calls don't restart the icon animation. Locking keeps
        // the drawer closed and morphs the icon to offset 1; unlocking restores the logotype and
        // morphs back to 0.
        if (mIsDrawerLocked != lockDrawer) {
            if (lockDrawer) {
                mIsDrawerLocked = true;
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                animateDrawerToggle(0, 1);

            } else {
                mIsDrawerLocked = false;
                mCustomToolbar.showLogotype();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                animateDrawerToggle(1, 0);
            }
        }

    }

    /**
     * Feeds offsets from start to end over 500 ms into the toggle as if the drawer were sliding,
     * changing only the icon, not the drawer.
     */
    public void animateDrawerToggle(int start, int end) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                mToolbarDrawerToggle.onDrawerSlide(mDrawerLayout, value);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(500);
        valueAnimator.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Tabs are shown only at the root, with an empty back stack.
     */
    public void showTabsLayout(boolean animate) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        // Clearing a running animation and its listener stops a pending hide from setting the tabs
        // GONE after they are shown.
        if (backStackEntryCount == 0 && mTabsLayout.getAnimation() != null) {
            mTabsLayout.getAnimation().setAnimationListener(null);
            mTabsLayout.clearAnimation();
        }

        if (mTabsLayout.getVisibility() != View.VISIBLE && backStackEntryCount == 0) {

            mTabsLayout.setVisibility(View.VISIBLE);
            if (animate) {
                // Slides in from 130 pixels above its resting position over 300 ms.
                TranslateAnimation tabsAnim = new TranslateAnimation(0, 0, -130, 0);
                tabsAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                tabsAnim.setDuration(300);
                mTabsLayout.startAnimation(tabsAnim);
            }

        }

    }

    public void hideTabsLayout(boolean animate) {
        if (mTabsLayout.getVisibility() != View.GONE) {

            // With animation, GONE is set only when the slide ends, so the tabs stay VISIBLE
            // meanwhile and a repeat call starts another slide.
            if (animate) {
                TranslateAnimation tabsAnim = new TranslateAnimation(0, 0, 0, -130);
                tabsAnim.setInterpolator(new AccelerateInterpolator());
                tabsAnim.setDuration(300);
                tabsAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        mTabsLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                mTabsLayout.startAnimation(tabsAnim);

            } else {
                mTabsLayout.setVisibility(View.GONE);
            }

        }

    }

}

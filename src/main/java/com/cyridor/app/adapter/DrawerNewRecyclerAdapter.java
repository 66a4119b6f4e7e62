/*
 * Builds the navigation drawer as a RecyclerView adapter over item objects created in the
 * constructor. Each item decides for itself whether it is shown, whether it is clickable and what
 * a click does. Adapter positions map to items by counting only those whose shouldShow is
 * currently true. Each item's DrawerListItemType supplies the view type ordinal, the layout and
 * the holder class, which is built by reflection. Items subscribe to the client session manager,
 * the voucher manager or the shared PromoCodesExpansionController, and their handlers call
 * notifyCardChanged to refresh the whole list. Call subscribeAll and unsubscribeAll around the
 * adapter's active life, because the expansion controller only hears session updates between them.
 */
package com.cyridor.app.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.dialog.PromoCodeShareDialog;
import com.cyridor.app.base.dialog.VoucherClaimDialog;
import com.cyridor.app.base.fragment.NavigationDrawerFragment;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.VoucherManager;
import com.cyridor.common.data.payment.voucher.CampaignInfo;
import com.cyridor.common.data.settings.Weblink;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Keeps every item ever added in mDrawerListItems, hidden ones included; visibility is decided on
 * each count or lookup, not by adding and removing items.
 */
public class DrawerNewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created in the constructor without a Looper argument, so it posts to the thread that built
     * the adapter; the profile-picture loader uses it to leave its worker thread before touching
     * item state and notifying.
     */
    private Handler mHandler;

    /**
     * Holds the open/closed state of the promo-code section; several items read isExpanded in
     * shouldShow or isClickable and register as listeners, so one toggle redraws all of them.
     */
    public class PromoCodesExpansionController implements ClientSessionManager.ClientSessionListener {
        private ArrayList<PromoCodesExpansionListener> mListeners = new ArrayList<PromoCodesExpansionListener>();
        private boolean expanded;

        public PromoCodesExpansionController() {

        }

        /**
         * Ignores a listener that is already present, so an item whose subscribe runs from both
         * addListItem and subscribeAll is registered once and gets one callback per change.
         */
        public void addListener(PromoCodesExpansionListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        public boolean isExpanded() {
            return expanded;
        }

        /**
         * Calls listeners on the calling thread in registration order; each listener here ends in
         * notifyDataSetChanged, so one change triggers one full refresh per listener.
         */
        public void notifyExpansionChanged() {
            for (PromoCodesExpansionListener listener : mListeners) {
                listener.onExpansionChanged();
            }
        }

        @Override
        public void onClientSessionEvent(int eventType, Object object) {
            // Can only collapse, never expand: with expanded true and the session closed, expand
            // becomes false and is stored and broadcast, while expanded false stays false whatever
            // the session state; listeners hear only real changes.
            if (eventType == ClientSessionManager.EVENT_SESSIONUPDATE) {
                // Collapse when the session is no longer open
                boolean expand = this.expanded && mApp.getClientSessionManager().isSessionOpen();
                if (expanded != expand) {
                    expanded = expand;
                    notifyExpansionChanged();
                }
            }
        }

        public void removeListener(PromoCodesExpansionListener listener) {
            mListeners.remove(listener);
        }

        /**
         * Flips the state unconditionally and always notifies; the Promo codes header calls this
         * only after its isClickable check, which requires an open session.
         */
        public void toggleExpansion() {
            expanded = !expanded;
            notifyExpansionChanged();
        }
    }

    /**
     * Each constant pairs a layout with the ViewHolder class that binds it; its ordinal doubles as
     * the RecyclerView view type, so getItemViewType and onCreateViewHolder both go through this
     * enum.
     */
    public enum DrawerListItemType {
        TOP(R.layout.drawer_top_container, ViewHolderTopListItem.class),
        ACTION_ITEM(R.layout.drawer_list_item, ViewHolderActionListItem.class),
        PROMO_CODES_ACTION_ITEM(R.layout.drawer_promo_codes_list_item, ViewHolderPromoCodesActionListItem.class),
        PROMO_CODES_EXPAND(R.layout.drawer_promo_codes, ViewHolderPromoCodesListItem.class);

        private int layoutResourceId;
        private Class<?> viewHolderClass;

        DrawerListItemType(int layoutResourceId, Class<?> viewHolderClass) {
            this.layoutResourceId = layoutResourceId;
            this.viewHolderClass = viewHolderClass;
        }

        /**
         * Looks up the public constructor, inflates the layout into parent without attaching it
         * and instantiates the holder. Any reflection failure is printed and null is returned, so
         * each holder class listed above needs a public constructor taking the adapter and a View.
         */
        public RecyclerView.ViewHolder getViewHolder(DrawerNewRecyclerAdapter drawerRecyclerAdapter, ViewGroup parent) {
            try {
                // View holders are inner classes, so the adapter is passed as the first constructor argument
                Constructor<?> viewHolderClassConstructor = viewHolderClass.getConstructor(DrawerNewRecyclerAdapter.class, View.class);
                View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
                return ((RecyclerView.ViewHolder) viewHolderClassConstructor.newInstance(drawerRecyclerAdapter, itemView));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Receives the NavigationDrawerFragment view constant of the FragmentSelectionDrawerListItem
     * that was clicked.
     */
    public interface DrawerRecyclerAdapterCallback {
        public void onItemSelected(int view);
    }

    public interface PromoCodesExpansionListener {
        public void onExpansionChanged();
    }

    private DrawerRecyclerAdapterCallback mCallback;
    /**
     * Items in insertion order, which is the drawer's display order; hidden items stay in the list
     * and the position methods skip them.
     */
    private ArrayList<DrawerListItem> mDrawerListItems = new ArrayList<DrawerListItem>();
    /**
     * Shared by the promo items; it is subscribed to session updates only in subscribeAll.
     */
    private PromoCodesExpansionController mExpansionController = new PromoCodesExpansionController();
    private FragmentActivity mParentActivity;
    private CyriDorAppBase mApp;

    /**
     * Creates the items in display order. mApp is assigned before the first item exists because
     * DrawerListItem's constructor already calls shouldShow, and several of those implementations
     * read mApp.
     */
    public DrawerNewRecyclerAdapter(FragmentActivity activity, DrawerRecyclerAdapterCallback callback) {
        mParentActivity = activity;
        mCallback = callback;
        mApp = ((CyriDorAppBase) mParentActivity.getApplication());

        mHandler = new Handler();

        // The header row is always shown and never clickable; its contents come from session
        // updates.
        addListItem(new TopDrawerListItem());

        // Sign in is hidden and unclickable while a session is open, so it drops out of the list
        // at the refresh that follows a session update.
        addListItem(new FragmentSelectionDrawerListItem(R.string.icon_signin, mParentActivity.getString(R.string.Sign_in), NavigationDrawerFragment.DRAWER_ITEM_SIGNIN) {

            @Override
            public boolean shouldShow() {
                return !mApp.getClientSessionManager().isSessionOpen();
            }

            @Override
            public boolean isClickable() {
                return !mApp.getClientSessionManager().isSessionOpen();
            }
        });

        // Make booking keeps the default shouldShow of true and is clickable whatever the session
        // state.
        addListItem(new FragmentSelectionDrawerListItem(R.string.icon_make_booking, mParentActivity.getString(R.string.Make_booking), NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING) {

            @Override
            public boolean isClickable() {
                return true;
            }
        });

        // The Promo codes header gets its click behaviour here: it toggles the shared expansion
        // controller, which redraws the rows below that depend on isExpanded. Its own isClickable
        // still requires an open session.
        addListItem(new PromoCodesDrawerListItem(R.string.icon_promotions, mParentActivity.getString(R.string.Promo_codes)) {

            @Override
            public void onClick() {
                mExpansionController.toggleExpansion();
            }
        });

        // The next three rows appear only while the section is expanded: the referral code panel,
        // Share, then Redeem.
        addListItem(new PromoCodesExpandDrawerListItem());

        addListItem(new SharePromoCodeDrawerListItem(R.string.icon_share, mParentActivity.getString(R.string.Share_my_promo_code)));

        addListItem(new AddPromoCodeDrawerListItem(R.string.icon_add_promo_code, mParentActivity.getString(R.string.Redeem_promo_code)));

        // Booked rides, payments and account are always listed but clickable only with an open
        // session; the action holder draws them at 0.4 alpha otherwise.
        addListItem(new FragmentSelectionDrawerListItem(R.string.icon_my_bookings, mParentActivity.getString(R.string.booked_rides), NavigationDrawerFragment.DRAWER_ITEM_BOOKED_RIDES) {

            @Override
            public boolean isClickable() {
                return mApp.getClientSessionManager().isSessionOpen();
            }
        });

        addListItem(new FragmentSelectionDrawerListItem(R.string.icon_payments, mParentActivity.getString(R.string.card_payments), NavigationDrawerFragment.DRAWER_ITEM_PAYMENTS) {

            @Override
            public boolean isClickable() {
                return mApp.getClientSessionManager().isSessionOpen();
            }
        });

        addListItem(new FragmentSelectionDrawerListItem(R.string.icon_my_account, mParentActivity.getString(R.string.My_account), NavigationDrawerFragment.DRAWER_ITEM_MY_ACCOUNT) {

            @Override
            public boolean isClickable() {
                return mApp.getClientSessionManager().isSessionOpen();
            }
        });


        // Adds one link row per branding web link with a non-empty default URL; a missing or empty
        // title falls back to the URL, and entries with a null or empty URL are skipped.
        if (mApp.getBrandingManager().settings.ui.drawer != null) {
            Weblink[] links = mApp.getBrandingManager().settings.ui.drawer.web_links;
            if (links != null) {
                for (Weblink link : links) {
                    String url = link.default_link.url;
                    if (url != null && url.length() != 0) {
                        String title = link.default_link.title;
                        if (title == null || title.length() == 0) {
                            title = url;
                        }
                        addListItem(new LinkDrawerListItem(R.string.icon_receipt, title, url));
                    }
                }
            }
        }
        // For the branded company id checked here, a terms-and-conditions link row is appended
        // after any branding links.
        if (CyriDorAppSettings.brandedCompanyId == 11811) {
            String title = mParentActivity.getString(R.string.terms_and_conditions);
            String url = "http://www.taxi-partner.example/ts-cs";
            addListItem(new LinkDrawerListItem(R.string.icon_receipt, title, url));
        }
    }

    /**
     * Subscribes the item as soon as it is added, so it listens from then on even before
     * subscribeAll is called.
     */
    public void addListItem(DrawerListItem listItem) {
        mDrawerListItems.add(listItem);
        listItem.subscribe();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Recounted on every call from each item's live shouldShow, so a change in session,
        // voucher or expansion state changes the count at the next refresh without any item being
        // added or removed.
        int size = 0;
        for (DrawerListItem listItem : mDrawerListItems) {
            if (listItem.shouldShow()) {
                size++;
            }
        }
        return size;
    }

    // Positions only count the items that are currently shown
    @Override
    public int getItemViewType(int position) {
        // Starts one above the position and decrements on each shown item, returning the item that
        // brings it to zero. With a session open, position 1 gives index 2, Top takes it to 1,
        // Sign in is hidden and skipped, and Make booking takes it to 0, so its ACTION_ITEM
        // ordinal is returned.
        int index = position + 1;
        for (DrawerListItem listItem : mDrawerListItems) {
            if (listItem.shouldShow()) {
                index--;
                if (index == 0) {
                    return listItem.getDrawerListItemType().ordinal();
                }
            }
        }
        // Reached only when the position is at or beyond the number of shown items.
        return -1;
    }

    /**
     * Uses the same counting walk as getItemViewType, so a position maps to the same item in both
     * while no shouldShow result changes between the calls; returns null past the last shown item.
     */
    public DrawerListItem getListItemAtPosition(int position) {
        int index = position + 1;
        for (DrawerListItem listItem : mDrawerListItems) {
            if (listItem.shouldShow()) {
                index--;
                if (index == 0) {
                    return listItem;
                }
            }
        }
        return null;
    }

    /**
     * Refreshes the whole list whichever item changed, because one change can alter which items
     * are shown and so shift every later position.
     */
    public void notifyCardChanged(DrawerListItem listItem) {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders built from DrawerListItemType all extend ViewHolderListItem; any other holder is
        // left unbound.
        DrawerListItem listItem = getListItemAtPosition(position);
        if (holder instanceof ViewHolderListItem) {
            ((ViewHolderListItem) holder).onBind(listItem);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reverses getItemViewType by indexing the enum with the ordinal it returned.
        DrawerListItemType type = DrawerListItemType.values()[viewType];
        return type.getViewHolder(this, parent);
    }

    /**
     * Unsubscribes after removal so the item stops receiving session, voucher or expansion events
     * that would keep refreshing the adapter.
     */
    public void removeListItem(DrawerListItem listItem) {
        mDrawerListItems.remove(listItem);
        listItem.unsubscribe();
        notifyDataSetChanged();
    }

    /**
     * Base of all drawer rows. Subclasses set type in their constructors; shouldShow is consulted
     * on every count and lookup, and the holders check isClickable at bind time and again at click
     * time.
     */
    public abstract class DrawerListItem {
        protected DrawerListItemType type;
        private boolean showing;
        private ViewHolderListItem viewHolder;

        public DrawerListItem() {
            // Runs before the subclass constructor body, so a shouldShow implementation may use
            // only adapter state here, not fields of its own subclass.
            showing = shouldShow();
        }

        public DrawerListItemType getDrawerListItemType() {
            return type;
        }

        public boolean isShowing() {
            return showing;
        }

        public abstract boolean isClickable();

        public abstract void onClick();

        public void setShowing(boolean showing) {
            this.showing = showing;
        }

        public void setViewHolder(ViewHolderListItem viewHolder) {
            this.viewHolder = viewHolder;
        }

        public abstract boolean shouldShow();

        /**
         * Does nothing by default; items that react to session, voucher or expansion events
         * override subscribe and unsubscribe as a pair.
         */
        public void subscribe() {

        }

        public void unsubscribe() {

        }
    }

    public abstract class ViewHolderListItem extends RecyclerView.ViewHolder {

        public ViewHolderListItem(View itemView) {
            super(itemView);
        }

        protected abstract void bind(DrawerListItem listItem);

        /**
         * Records this holder on the item before delegating to bind, so the item refers to
         * whichever holder bound it last.
         */
        public void onBind(DrawerListItem listItem) {
            listItem.setViewHolder(this);

            bind(listItem);
        }
    }

    /**
     * Binds the expanded promo-code panel, which shows the referral campaign message and code.
     */
    public class ViewHolderPromoCodesListItem extends ViewHolderListItem {
        private final TextView promoCodeDescriptionTextView;
        private final TextView promoCodeTextView;
        private View animatedView;

        public ViewHolderPromoCodesListItem(View itemView) {
            super(itemView);
            animatedView = itemView.findViewById(R.id.drawer_promo_codes_animated_view);
            promoCodeDescriptionTextView = (TextView) itemView.findViewById(R.id.drawer_promo_codes_text_view_user_code_description);
            promoCodeTextView = (TextView) itemView.findViewById(R.id.drawer_promo_codes_text_view_user_code);
        }

        @Override
        public void bind(DrawerListItem listItem) {
            // When the voucher manager has no referral campaign info the text views keep their
            // current text; the matching item's shouldShow already requires that info.
            CampaignInfo campaignInfo = mApp.getClientSessionManager().getVoucherManager().getReferralCampaignInfo();
            if (campaignInfo != null) {
                promoCodeDescriptionTextView.setText(campaignInfo.message);
                promoCodeTextView.setText(campaignInfo.code);
            }
        }

        public View getAnimatedView() {
            return animatedView;
        }
    }

    /**
     * Binds the Share and Redeem rows, which differ from plain action rows by a subtitle line and
     * by having no selected-state or alpha handling.
     */
    public class ViewHolderPromoCodesActionListItem extends ViewHolderListItem {
        protected LinearLayout backgroundLinearLayout;
        protected TextView titleTextView, listIconTextView, subtitleTextView;

        public ViewHolderPromoCodesActionListItem(View itemView) {
            super(itemView);

            backgroundLinearLayout = (LinearLayout) itemView.findViewById(R.id.drawerlistitem);

            titleTextView = (TextView) itemView.findViewById(R.id.drawerItemText);
            listIconTextView = (TextView) itemView.findViewById(R.id.listIcon);

            subtitleTextView = (TextView) itemView.findViewById(R.id.drawerItemSubText);
        }

        @Override
        public void bind(final DrawerListItem drawerItem) {
            if (drawerItem instanceof ActionDrawerListItem) {
                final ActionDrawerListItem actionDrawerItem = ((ActionDrawerListItem) drawerItem);

                titleTextView.setText(actionDrawerItem.title);
                listIconTextView.setText(actionDrawerItem.icon);

                // Only the Redeem row shows a subtitle: the voucher count for the branded company
                // and provider followed by the localized suffix, so a count of 3 gives "3 " plus
                // the promotions_claimed string.
                if (drawerItem instanceof AddPromoCodeDrawerListItem) {
                    subtitleTextView.setVisibility(View.VISIBLE);

                    int promotionCount = mApp.getClientSessionManager().getVoucherManager().getVoucherCount(CyriDorAppSettings.brandedCompanyId, CyriDorAppSettings.brandedProviderIdx);
                    subtitleTextView.setText(Integer.toString(promotionCount) + " " + mParentActivity.getString(R.string.promotions_claimed));
                } else {
                    subtitleTextView.setVisibility(View.GONE);
                }

                // Each bind sets a new listener, replacing the one from the holder's previous
                // item; isClickable is read at click time, so a collapse after binding blocks the
                // action.
                backgroundLinearLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (drawerItem.isClickable()) {

                            drawerItem.onClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds ACTION_ITEM rows: Sign in, Make booking, the promo header, the session-gated
     * destinations and link rows.
     */
    public class ViewHolderActionListItem extends ViewHolderListItem {
        protected LinearLayout backgroundLinearLayout;
        protected TextView titleTextView, listIconTextView;

        public ViewHolderActionListItem(View itemView) {
            super(itemView);

            backgroundLinearLayout = (LinearLayout) itemView.findViewById(R.id.drawerlistitem);

            titleTextView = (TextView) itemView.findViewById(R.id.drawerItemText);
            listIconTextView = (TextView) itemView.findViewById(R.id.listIcon);
        }

        @Override
        public void bind(final DrawerListItem drawerItem) {
            if (drawerItem instanceof ActionDrawerListItem) {
                final ActionDrawerListItem actionDrawerItem = ((ActionDrawerListItem) drawerItem);

                titleTextView.setText(actionDrawerItem.title);
                listIconTextView.setText(actionDrawerItem.icon);

                // Marks the row selected when its view constant matches the static current
                // selection in NavigationDrawerFragment; link rows and the promo header are never
                // selected.
                if (actionDrawerItem instanceof FragmentSelectionDrawerListItem && NavigationDrawerFragment.mCurrentSelectedViewType == ((FragmentSelectionDrawerListItem) actionDrawerItem).view) {
                    backgroundLinearLayout.setSelected(true);
                } else {
                    backgroundLinearLayout.setSelected(false);
                }

                // Non-clickable rows are drawn at 40 percent opacity but still get a click
                // listener, which does nothing while isClickable is false.
                if (drawerItem.isClickable()) {
                    backgroundLinearLayout.setAlpha(1.0f);
                } else {
                    backgroundLinearLayout.setAlpha(0.4f);
                }

                backgroundLinearLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (drawerItem.isClickable()) {

                            drawerItem.onClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds the header with the user's name and profile picture from TopDrawerListItem.
     */
    public class ViewHolderTopListItem extends ViewHolderListItem {
        protected ImageView userImageView;
        protected LinearLayout userLinearLayout;
        protected TextView usernameTextView;

        public ViewHolderTopListItem(View itemView) {
            super(itemView);

            usernameTextView = (TextView) itemView.findViewById(R.id.usernameText);
            userImageView = (ImageView) itemView.findViewById(R.id.usernameImageView);
            userLinearLayout = (LinearLayout) itemView.findViewById(R.id.usernameLinearLayout);

            ImageView dLogo = (ImageView) itemView.findViewById(R.id.drawer_logo);
        }

        @Override
        public void bind(DrawerListItem drawerItem) {
            // Applies the branding background colour on every bind, before the item type check.
            itemView.setBackgroundColor(CyriDorBrandingSettings.getBackgroundColor());

            if (drawerItem instanceof TopDrawerListItem) {

                TopDrawerListItem topDrawerItem = ((TopDrawerListItem) drawerItem);

                // A null or empty username hides the whole user section; with a name but no
                // picture yet only the image is hidden, and the refresh after the picture loads
                // shows it.
                if (topDrawerItem.username != null && topDrawerItem.username.length() > 0) {
                    userLinearLayout.setVisibility(View.VISIBLE);
                    usernameTextView.setText(topDrawerItem.username);
                    if (topDrawerItem.profilePictureBitmap != null) {
                        userImageView.setVisibility(View.VISIBLE);
                        userImageView.setImageDrawable(topDrawerItem.profilePictureBitmap);
                    } else {
                        userImageView.setVisibility(View.GONE);
                    }
                } else {
                    userLinearLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * This is the only place the expansion controller subscribes to session updates. Items already
     * subscribed in addListItem subscribe again, which the expansion controller's own listener
     * list tolerates by ignoring duplicates.
     */
    public void subscribeAll() {
        mApp.getClientSessionManager().subscribe(mExpansionController);
        for (DrawerListItem listItem : mDrawerListItems) {
            listItem.subscribe();
        }
    }

    /**
     * Mirrors subscribeAll; afterwards the expansion state no longer collapses on logout and no
     * item refreshes on events.
     */
    public void unsubscribeAll() {
        mApp.getClientSessionManager().unsubscribe(mExpansionController);
        for (DrawerListItem listItem : mDrawerListItems) {
            listItem.unsubscribe();
        }
    }

    /**
     * Header row whose username and picture are filled in from session updates, which is why it
     * subscribes to the session manager.
     */
    public class TopDrawerListItem extends DrawerListItem implements ClientSessionManager.ClientSessionListener {
        protected BitmapDrawable profilePictureBitmap;
        protected String username;

        public TopDrawerListItem() {
            super();
            type = DrawerListItemType.TOP;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public void onClick() {
        }

        @Override
        public boolean shouldShow() {
            return true;
        }

        @Override
        public void onClientSessionEvent(int eventType, Object object) {
            if (eventType == ClientSessionManager.EVENT_SESSIONUPDATE) {

                // With an open session the username is set at once and the notifyCardChanged below
                // shows it; the picture arrives later through the asynchronous Graph request and
                // download.
                if (mApp.getClientSessionManager().isSessionOpen()) {
                    username = mApp.getClientSessionManager().getClientName();
                    // The picture is fetched only when the Facebook SDK also has an opened active
                    // session.
                    final Session session = Session.getActiveSession();
                    if (session != null && session.isOpened()) {
                        Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(final GraphUser user, Response response) {
                                // Ignores a response for a session that is no longer the active
                                // one, so a picture from an earlier login is not applied.
                                if (session == Session.getActiveSession()) {
                                    if (user != null) {
                                        // Load the profile picture off the main thread, then apply it on the handler
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Requests a 320 by 320 picture for the user's Graph
                                                    // id; nested finally blocks close the stream and
                                                    // disconnect even if decoding throws.
                                                    final HttpURLConnection connection = (HttpURLConnection) new URL("https://graph.facebook.com/" + user.getId() + "/picture?width=320&height=320").openConnection();
                                                    final Bitmap profPict;
                                                    try {
                                                        InputStream in = connection.getInputStream();
                                                        try {
                                                            profPict = BitmapFactory.decodeStream(in);
                                                        } finally {
                                                            in.close();
                                                        }
                                                    } finally {
                                                        connection.disconnect();
                                                    }
                                                    // Changes item state and notifies the adapter on the
                                                    // handler's thread, not on the worker.
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            profilePictureBitmap = new BitmapDrawable(profPict);
                                                            notifyCardChanged(TopDrawerListItem.this);
                                                        }
                                                    });
                                                } catch (MalformedURLException e) {
                                                    // Download failures are only printed; the header
                                                    // keeps showing the name without a picture.
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }));
                    }
                } else {
                    // Without a session both fields are cleared, which hides the user section at
                    // the next bind.
                    username = null;
                    profilePictureBitmap = null;
                }
                // Runs for every session update, open or closed, before any picture arrives.
                notifyCardChanged(TopDrawerListItem.this);
            }
        }

        @Override
        public void subscribe() {
            mApp.getClientSessionManager().subscribe(this);
        }

        @Override
        public void unsubscribe() {
            mApp.getClientSessionManager().unsubscribe(this);
        }
    }

    /**
     * Row that selects a drawer destination by a NavigationDrawerFragment view constant; it
     * refreshes on each session update because its subclasses' clickability depends on the
     * session.
     */
    public abstract class FragmentSelectionDrawerListItem extends ActionDrawerListItem implements ClientSessionManager.ClientSessionListener {
        protected int view;

        public FragmentSelectionDrawerListItem(int iconResId, String title, int view) {
            super(iconResId, title);
            this.view = view;
        }

        @Override
        public void onClick() {
            // The static selection is updated before the callback so the next bind highlights this
            // row.
            NavigationDrawerFragment.mCurrentSelectedViewType = this.view;
            mCallback.onItemSelected(view);
        }

        @Override
        public void onClientSessionEvent(int eventType, Object object) {
            if (eventType == ClientSessionManager.EVENT_SESSIONUPDATE) {
                notifyCardChanged(FragmentSelectionDrawerListItem.this);
            }
        }

        @Override
        public void subscribe() {
            mApp.getClientSessionManager().subscribe(this);
        }

        @Override
        public void unsubscribe() {
            mApp.getClientSessionManager().unsubscribe(this);
        }

        @Override
        public boolean shouldShow() {
            return true;
        }

    }

    /**
     * Row with an icon string resource and a title; its type defaults to ACTION_ITEM, and
     * subclasses may overwrite it after super returns.
     */
    public abstract class ActionDrawerListItem extends DrawerListItem {
        protected int icon;
        protected String title;

        public ActionDrawerListItem(int iconResId, String title) {
            super();
            this.type = DrawerListItemType.ACTION_ITEM;

            this.icon = iconResId;
            this.title = title;
        }

    }

    public class LinkDrawerListItem extends ActionDrawerListItem {

        public LinkDrawerListItem(int iconResId, String title, String link) {
            super(iconResId, title);
            this.link = link;
        }

        protected String link;

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onClick() {
            // Opens the URL through an ACTION_VIEW intent started from the application context,
            // which is why FLAG_ACTIVITY_NEW_TASK is added.
            String uri = this.link;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(uri));
            mApp.startActivity(i);
        }

        @Override
        public boolean shouldShow() {
            return true;
        }
    }

    /**
     * Header of the promo-code section, shown only for branded builds with active promo codes; the
     * anonymous subclass in the adapter constructor supplies its click action.
     */
    public class PromoCodesDrawerListItem extends ActionDrawerListItem implements ClientSessionManager.ClientSessionListener {

        public PromoCodesDrawerListItem(int iconResId, String title) {
            super(iconResId, title);
        }

        @Override
        public boolean isClickable() {
            // The expansion toggle can be reached only with an open session.
            return mApp.getClientSessionManager().isSessionOpen();
        }

        @Override
        public void onClick() {

        }

        @Override
        public void onClientSessionEvent(int eventType, Object object) {
            if (eventType == ClientSessionManager.EVENT_SESSIONUPDATE) {
                notifyCardChanged(PromoCodesDrawerListItem.this);
            }
        }

        @Override
        public boolean shouldShow() {
            return CyriDorAppSettings.isBranded && mApp.getClientSessionManager().getVoucherManager().hasActivePromoCodes();
        }

        @Override
        public void subscribe() {
            mApp.getClientSessionManager().subscribe(this);
        }

        @Override
        public void unsubscribe() {
            mApp.getClientSessionManager().unsubscribe(this);
        }
    }

    /**
     * Row holding the referral code panel; it refreshes on expansion changes and on voucher
     * updates, since either can change whether it is shown or what it displays.
     */
    public class PromoCodesExpandDrawerListItem extends DrawerListItem implements PromoCodesExpansionListener, VoucherManager.VoucherUpdateListener {

        public PromoCodesExpandDrawerListItem() {
            super();
            this.type = DrawerListItemType.PROMO_CODES_EXPAND;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public void onClick() {

        }

        @Override
        public void onExpansionChanged() {
            notifyCardChanged(PromoCodesExpandDrawerListItem.this);
        }

        @Override
        public void onVoucherUpdateEvent() {
            notifyCardChanged(PromoCodesExpandDrawerListItem.this);
        }

        @Override
        public boolean shouldShow() {
            // All four conditions must hold: a branded build, active promo codes, referral
            // campaign info present and the section expanded.
            return CyriDorAppSettings.isBranded && mApp.getClientSessionManager().getVoucherManager().hasActivePromoCodes() && mApp.getClientSessionManager().getVoucherManager().hasReferralCampaignInfo() && mExpansionController.isExpanded();
        }

        @Override
        public void subscribe() {
            mExpansionController.addListener(this);
            mApp.getClientSessionManager().getVoucherManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            mExpansionController.removeListener(this);
            mApp.getClientSessionManager().getVoucherManager().removeListener(this);
        }
    }

    /**
     * Share row, shown under the same conditions as the referral panel; PROMO_CODES_ACTION_ITEM
     * routes it to the promo action holder.
     */
    public class SharePromoCodeDrawerListItem extends ActionDrawerListItem implements PromoCodesExpansionListener {

        public SharePromoCodeDrawerListItem(int iconResId, String title) {
            super(iconResId, title);
            this.type = DrawerListItemType.PROMO_CODES_ACTION_ITEM;
        }

        @Override
        public boolean isClickable() {
            return mExpansionController.isExpanded();
        }

        @Override
        public void onClick() {
            // Builds and shows a new share dialog on each click.
            new PromoCodeShareDialog(mApp, mParentActivity).showDialog();
        }

        @Override
        public void onExpansionChanged() {
            notifyCardChanged(SharePromoCodeDrawerListItem.this);
        }

        @Override
        public boolean shouldShow() {
            return CyriDorAppSettings.isBranded && mApp.getClientSessionManager().getVoucherManager().hasActivePromoCodes() && mApp.getClientSessionManager().getVoucherManager().hasReferralCampaignInfo() && mExpansionController.isExpanded();
        }

        @Override
        public void subscribe() {
            mExpansionController.addListener(this);
        }

        @Override
        public void unsubscribe() {
            mExpansionController.removeListener(this);
        }

    }

    /**
     * Redeem row; unlike Share it does not require referral campaign info, and it also listens to
     * voucher updates so its claimed-count subtitle stays current.
     */
    public class AddPromoCodeDrawerListItem extends ActionDrawerListItem implements PromoCodesExpansionListener, VoucherManager.VoucherUpdateListener {

        public AddPromoCodeDrawerListItem(int iconResId, String title) {
            super(iconResId, title);
            this.type = DrawerListItemType.PROMO_CODES_ACTION_ITEM;
        }

        @Override
        public boolean isClickable() {
            return mExpansionController.isExpanded();
        }

        @Override
        public void onClick() {
            // Creates a new claim dialog for each click.
            VoucherClaimDialog dialog = new VoucherClaimDialog(mApp, mParentActivity);
            dialog.showDialog();
        }

        @Override
        public void onExpansionChanged() {
            notifyCardChanged(AddPromoCodeDrawerListItem.this);
        }

        @Override
        public void onVoucherUpdateEvent() {
            notifyCardChanged(AddPromoCodeDrawerListItem.this);
        }

        @Override
        public boolean shouldShow() {
            return CyriDorAppSettings.isBranded && mApp.getClientSessionManager().getVoucherManager().hasActivePromoCodes() && mExpansionController.isExpanded();
        }

        @Override
        public void subscribe() {
            mExpansionController.addListener(this);
            mApp.getClientSessionManager().getVoucherManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            mExpansionController.removeListener(this);
            mApp.getClientSessionManager().getVoucherManager().removeListener(this);
        }

    }


}

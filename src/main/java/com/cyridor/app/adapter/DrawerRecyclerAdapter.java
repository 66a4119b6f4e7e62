/*
 * Supplies the rows of a RecyclerView navigation drawer: adapter position 0 is a header showing
 * the user's name and optional picture, and every later position maps to one entry of
 * mDrawerItems. The constructor builds the fixed menu entries, then appends one link entry per web
 * link in the branding settings. Callers change the username, picture and signed-out state through
 * the setters and showLoginButton, and the rows change only when they are bound again. Clicking a
 * menu row records its type in the fragment's static mCurrentSelectedViewType before asking the
 * fragment to switch, and clicking a link row opens its URL in an external activity.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.fragment.NavigationDrawerFragment;
import com.cyridor.common.data.settings.DrawerSettings;
import com.cyridor.common.data.settings.Weblink;

import java.util.ArrayList;
import java.util.List;

public class DrawerRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds menu rows only, so the entry for adapter position p is at index p - 1, because the
     * header takes position 0.
     */
    private List<ListItemModel> mDrawerItems;
    private Context mContext;
    private String mUsername;
    private BitmapDrawable mProfilePictureBitmap;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private boolean mShowLoginButton;

    public DrawerRecyclerAdapter(NavigationDrawerFragment fragment, Context context) {
        mNavigationDrawerFragment = fragment;
        mContext = context;

        mDrawerItems = new ArrayList<ListItemModel>();
        // Insertion order here is the on-screen order, and the payments entry exists only when
        // card payments are enabled.
        mDrawerItems.add(new ListItemModel(R.string.icon_make_booking, mContext.getString(R.string.Make_booking), NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING));
        mDrawerItems.add(new ListItemModel(R.string.icon_my_bookings, mContext.getString(R.string.booked_rides), NavigationDrawerFragment.DRAWER_ITEM_BOOKED_RIDES));
        if (CyriDorAppSettings.cardPaymentsEnabled) {
            mDrawerItems.add(new ListItemModel(R.string.icon_payments, mContext.getString(R.string.Payments), NavigationDrawerFragment.DRAWER_ITEM_PAYMENTS));
        }
        mDrawerItems.add(new ListItemModel(R.string.icon_my_account, mContext.getString(R.string.My_account), NavigationDrawerFragment.DRAWER_ITEM_MY_ACCOUNT));

        // Assumes the application context is a CyriDorAppBase. Link entries all get the receipt
        // icon and follow the fixed entries, and a missing drawer section or link list adds none.
        DrawerSettings drawer = ((CyriDorAppBase) mContext.getApplicationContext()).getBrandingManager().settings.ui.drawer;
        if (drawer != null && drawer.web_links != null) {
            for (Weblink link : drawer.web_links) {
                mDrawerItems.add(new URLListItemModel(R.string.icon_receipt, link.default_link.title, link.default_link.url));
            }
        }

        // An empty name hides the header's name area until setUsername supplies a non-empty one.
        mUsername = "";
        mShowLoginButton = false;
    }

    /**
     * icon is a string resource id, shown as text in the row's icon TextView rather than as an
     * image.
     */
    private class ListItemModel {
        protected int icon;
        protected String title;
        protected int viewType;

        ListItemModel(int icon, String title, int viewType) {
            this.icon = icon;
            this.title = title;
            this.viewType = viewType;
        }
    }

    /**
     * Every link entry has the same view type, so the selection highlight cannot tell them apart,
     * and a click opens url instead of going through the fragment.
     */
    private class URLListItemModel extends ListItemModel {
        protected String url;

        URLListItemModel(int icon, String title, String url) {
            super(icon, title, NavigationDrawerFragment.DRAWER_ITEM_URL);
            this.url = url;
        }
    }

    /**
     * Nulling the name hides the header's name area, but only on the header's next bind, since
     * nothing here notifies the RecyclerView.
     */
    public void clearSession() {
        this.mUsername = null;
        this.mProfilePictureBitmap = null;
    }


    @Override
    public int getItemCount() {
        // One extra row for the header, e.g. 4 fixed entries and 2 web links give 7 rows.
        return mDrawerItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // These holder types (0 header, 1 menu row) are separate from the item viewType constants
        // and must match the cases in onCreateViewHolder.
        if (position == 0) return 0;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            ViewHolderTopContainer viewHolderTopContainer = (ViewHolderTopContainer) holder;
            if (mUsername != null && mUsername.length() > 0) {
                viewHolderTopContainer.userNameLinearLayout.setVisibility(View.VISIBLE);
                viewHolderTopContainer.userNameText.setText(mUsername);
                if (mProfilePictureBitmap != null) {
                    viewHolderTopContainer.userNameImageView.setVisibility(View.VISIBLE);
                    viewHolderTopContainer.userNameImageView.setImageDrawable(mProfilePictureBitmap);
                } else {
                    viewHolderTopContainer.userNameImageView.setVisibility(View.GONE);
                }
            } else {
                viewHolderTopContainer.userNameLinearLayout.setVisibility(View.GONE);
            }
        } else {
            ViewHolderListItem viewHolder = (ViewHolderListItem) holder;

            // Shift by one to skip the header, e.g. position 1 reads index 0.
            final int viewType = mDrawerItems.get(position - 1).viewType;
            viewHolder.drawerItemText.setText(mDrawerItems.get(position - 1).title);
            viewHolder.listIcon.setText(mDrawerItems.get(position - 1).icon);
            boolean hasOnclickListener = true;
            // The selected state comes from a static field, so it is shared by every adapter
            // instance and survives rebuilding the adapter.
            if (NavigationDrawerFragment.mCurrentSelectedViewType == viewType) {
                viewHolder.drawerListItem.setSelected(true);
            } else {
                viewHolder.drawerListItem.setSelected(false);
            }
            // While signed out, only the sign-in and make-booking items are active
            if (mShowLoginButton && viewType != NavigationDrawerFragment.DRAWER_ITEM_SIGNIN && viewType != NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING) {
                viewHolder.drawerListItem.setAlpha(0.4f);
                hasOnclickListener = false;
            } else {
                viewHolder.drawerListItem.setAlpha(1.0f);
            }
            // Link rows take full opacity and stay clickable even while signed out, overriding the
            // dimming set just above.
            if (viewType == NavigationDrawerFragment.DRAWER_ITEM_URL) {
                final URLListItemModel urlItem = (URLListItemModel) mDrawerItems.get(position - 1);
                viewHolder.drawerListItem.setAlpha(1.0f);
                viewHolder.drawerListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = urlItem.url;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        mContext.startActivity(i);
                    }
                });
            } else if (hasOnclickListener) {
                viewHolder.drawerListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is stored before the fragment call so rows bound
                        // afterwards show the highlight on the new item.
                        NavigationDrawerFragment.mCurrentSelectedViewType = viewType;
                        mNavigationDrawerFragment.selectItem(viewType);
                    }
                });
            } else {
                // Holders are recycled, so a disabled row must drop any listener left over from
                // the row it last showed.
                viewHolder.drawerListItem.setOnClickListener(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch(viewType) {
            case 0:
                // attachToRoot is false because the RecyclerView attaches the view itself.
                View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_top_container, viewGroup, false);
                return new ViewHolderTopContainer(v1);
            case 1:
                View v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_list_item, viewGroup, false);
                return new ViewHolderListItem(v2);
            default:
                // Unreachable with getItemViewType as written, which returns only 0 or 1.
                return null;
        }
    }

    public static class ViewHolderListItem extends RecyclerView.ViewHolder {
        public LinearLayout drawerListItem;
        public TextView drawerItemText;
        public TextView listIcon;

        public ViewHolderListItem (View v) {
            super(v);
            drawerListItem = (LinearLayout) v.findViewById(R.id.drawerlistitem);
            drawerItemText = (TextView) v.findViewById(R.id.drawerItemText);
            listIcon = (TextView) v.findViewById(R.id.listIcon);
        }
    }

    public static class ViewHolderTopContainer extends RecyclerView.ViewHolder {
        public LinearLayout userNameLinearLayout;
        public ImageView userNameImageView;
        public TextView userNameText;

        public ViewHolderTopContainer (View v) {
            super(v);
            userNameLinearLayout = (LinearLayout) v.findViewById(R.id.usernameLinearLayout);
            userNameImageView = (ImageView) v.findViewById(R.id.usernameImageView);
            userNameText = (TextView) v.findViewById(R.id.usernameText);
            // Header colour is applied once, when the holder is created, not on each bind.
            v.setBackgroundColor(CyriDorBrandingSettings.getBackgroundColor());
        }
    }

    /**
     * Like setUsername, this only stores the value, and the header shows it on its next bind.
     */
    public void setProfilePictureBitmap(BitmapDrawable profilePictureBitmap) {
        mProfilePictureBitmap = profilePictureBitmap;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Only a change of state acts, so calling twice with the same value adds or removes nothing.
     * The sign-in row is always inserted at index 0, which is why removal takes index 0, e.g. 7
     * rows become 8 and back to 7.
     */
    public void showLoginButton(boolean showLoginButton) {
        if (showLoginButton && !mShowLoginButton) {
            mDrawerItems.add(0, new ListItemModel(R.string.icon_signin, mContext.getString(R.string.Sign_in), NavigationDrawerFragment.DRAWER_ITEM_SIGNIN));
            mShowLoginButton = true;
        } else if (!showLoginButton && mShowLoginButton) {
            mDrawerItems.remove(0);
            mShowLoginButton = false;
        }
    }
}

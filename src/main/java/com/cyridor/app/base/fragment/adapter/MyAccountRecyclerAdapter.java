package com.cyridor.app.base.fragment.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.dialog.CustomYesNoDialog;
import com.cyridor.app.base.fragment.CardMenuFragment;
import com.cyridor.app.base.fragment.UpdateProfileFragment;

/**
 * @Class MyAccountRecyclerAdapter
 * <p>
 * The adapter which holds the two different view holder. The first one is used for the display
 * of the account settings items. The second one holds the card menu container for the card
 * registration and card removal
 */

public class MyAccountRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view types are also the item positions: getItemViewType() returns the position, so 0
     * is always the account settings and 1 is always the card menu.
     */
    private static final int VIEW_TYPE_ACCOUNT_SETTINGS = 0x00;
    private static final int VIEW_TYPE_CARD_MENU = 0x01;

    private CyriDorAppBase mApp;
    Fragment mParentFragment;

    /**
     * MyAccountRecyclerAdapter
     *
     * @param parentFragment used to extract the context for the view holders
     */
    public MyAccountRecyclerAdapter(Fragment parentFragment) {
        mParentFragment = parentFragment;
        // The fragment must be attached to an activity when the adapter is built, because
        // getActivity() returns null otherwise.
        mApp = (CyriDorAppBase) parentFragment.getActivity().getApplication();
    }

    /**
     * @return int Returns the items the adapter holds
     * @Override getItemCount
     */
    @Override
    public int getItemCount() {
        // The card menu item at position 1 exists only when card payments are enabled. Otherwise
        // the list holds just the account settings.
        if (CyriDorAppSettings.cardPaymentsEnabled) {
            return 2;
        } else return 1;
    }

    /**
     * @param holder   adapter's view holder
     * @param position to determine the different layout types the view item holds
     * @Override onBindViewHolder
     * <p>
     * Provide a reference to the views for each data item.
     * Complex data items may need more than one view per item,
     * and you provide access to all the views for a data item in a view holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FragmentManager fragmentManager = mParentFragment.getActivity().getSupportFragmentManager();
        // Switching on the position works only because the position equals the view type (see
        // getItemViewType()).
        switch (position) {
            case VIEW_TYPE_ACCOUNT_SETTINGS:
                final AccountSettingsViewHolder settingsViewHolder = (AccountSettingsViewHolder) holder;
                settingsViewHolder.cardHeader.setText(mParentFragment.getResources().getString(R.string.Account_settings));

                // Go to update profile account settings fragment
                settingsViewHolder.updateAccountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateProfileFragment updateProfileFragment = UpdateProfileFragment.newInstance();
                        ((CyriDorBase) mParentFragment.getActivity()).addFragment(updateProfileFragment);
                    }
                });

                // Logout - terminate current taxi caller session
                settingsViewHolder.signOutLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CustomYesNoDialog customYesNoDialog = CustomYesNoDialog.newInstance(
                                mParentFragment.getResources().getString(R.string.Logout),
                                mParentFragment.getResources().getString(R.string.logout_are_you_sure_you_want_to_logout_from_user) + "?");
                        customYesNoDialog.setCallback(new CustomYesNoDialog.ConfirmListener() {

                            @Override
                            public void OnConfirm() {
                                // The dialog is dismissed before logout, so it does not stay on
                                // screen while the session ends.
                                customYesNoDialog.dismiss();
                                mApp.getClientSessionManager().logout();
                            }
                        });
                        // The dialog is shown through a new transaction on the activity's fragment
                        // manager under the tag "dialog".
                        customYesNoDialog.show(mParentFragment.getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
                    }
                });
                break;
            case VIEW_TYPE_CARD_MENU:
                CardMenuViewHolder cardMenuViewHolder = (CardMenuViewHolder) holder;
                cardMenuViewHolder.cardHeader.setText(mParentFragment.getResources().getString(R.string.payment_methods));

                // Fill card container according to card information
                CardMenuFragment fragment = new CardMenuFragment();
                // commit() runs asynchronously, so the CardMenuFragment is placed into the
                // holder's container after this bind returns. On every bind of this item a new
                // fragment replaces any earlier one in the container.
                fragmentManager.beginTransaction().replace(((CardMenuViewHolder) holder).cardContainer.getId(), fragment).commit();
                break;
            default:
                break;
        }

    }

    /**
     * @param viewType the current adapter's items
     * @return the RecyclerView.ViewHolder displayed on the screen
     * @Override onCreateViewHolder
     * <p>
     * Create new views (invoked by the layout manager)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        switch (viewType) {
            case VIEW_TYPE_ACCOUNT_SETTINGS:
                return new AccountSettingsViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.myaccount_settings_fragment,
                                        parent,
                                        false));
            case VIEW_TYPE_CARD_MENU:
                return new CardMenuViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.myaccount_cardview,
                                        parent,
                                        false));
            // Only types 0 and 1 can occur, since the type equals the position and getItemCount()
            // is at most 2.
            default:
                return null;

        }
    }

    /**
     * @return the layout type of a view item to be displayed
     * @Override getItemViewType
     * <p>
     * Return the view type of the item at position for the purposes
     * of view recycling.
     */
    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so the two layouts are never recycled into each
        // other.
        return position;
    }

    /**
     * @Class CardMenuViewHolder
     * <p>
     * Card menu view holder. The views used are the card header and the card container.
     */
    public static class CardMenuViewHolder extends RecyclerView.ViewHolder {
        public TextView cardHeader;
        public FrameLayout cardContainer;

        public CardMenuViewHolder(View v) {
            super(v);
            cardContainer = (FrameLayout) v.findViewById(R.id.cardContainer);
            cardHeader = (TextView) v.findViewById(R.id.header);
        }
    }

    /**
     * @Class AccountSettingsViewHolder
     * <p>
     * Account settings view holder. The views used are the card header and the account
     * settings items such as the update profile and log out.
     */
    public static class AccountSettingsViewHolder extends RecyclerView.ViewHolder {
        public TextView cardHeader;
        public LinearLayout updateAccountLayout;
        public LinearLayout signOutLayout;

        public AccountSettingsViewHolder(View itemView) {
            super(itemView);

            cardHeader = (TextView) itemView.findViewById(R.id.header);
            signOutLayout = (LinearLayout) itemView.findViewById(R.id.signOutLayout);
            updateAccountLayout = (LinearLayout) itemView.findViewById(R.id.updateAccountLayout);
        }

    }
}

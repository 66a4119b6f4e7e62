/*
 * Shows a list of vouchers in a RecyclerView, where each voucher is wrapped in a list item that
 * holds its selection and visibility state. setVouchers and setSelectableVouchers build the items
 * and refresh the whole list. The count, view type and bind lookups skip items whose shouldShow is
 * false, so adapter positions count only shown items. The item type enum maps each view type to a
 * layout and a view holder class, which it builds by reflection. Clicking a selectable card
 * toggles its checker and calls setSelected, and getSelectedVouchers later reads the chosen
 * vouchers back.
 */
package com.cyridor.app.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.fragment.widget.ToggleCheckerButton;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.common.data.payment.voucher.VoucherValue;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps every item in mVoucherListItems, shown or not, and turns adapter positions into list
 * entries by counting only the items that are shown.
 */
public class VoucherRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used by the view holders to look up company info and to read string resources.
     */
    private CyriDorAppBase mApp;
    private Activity mParentActivity;
    /**
     * Handler() binds to the Looper of the thread that builds the adapter.
     */
    private Handler mHandler;

    /**
     * When false, setSelected and addListItem clear other selections before a voucher is marked
     * selected.
     */
    private boolean mMultiSelect = false;
    /**
     * Read only inside bind, so a change shows only on rows bound after it.
     */
    private boolean mShowCompany = true;



    private ArrayList<VoucherListItem> mVoucherListItems = new ArrayList<>();

    public VoucherRecyclerAdapter(Activity activity) {
        mParentActivity = activity;
        // The activity's application must be a CyriDorAppBase, otherwise this cast throws.
        mApp = (CyriDorAppBase) mParentActivity.getApplication();
        mHandler = new Handler();
    }

    /**
     * Only changes the flag; existing selections are not touched and no refresh is sent.
     */
    public void setMultiSelect(boolean multi) {
        mMultiSelect = multi;
    }

    public void setShowCompany(boolean showCompany) {
        mShowCompany = showCompany;
    }

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    /**
     * Wraps one Voucher with its selection and visibility state; each subclass decides its item
     * type, whether it is shown, and whether it can be selected.
     */
    public static abstract class VoucherListItem
    {
        /**
         * Set by subclass constructors; its ordinal serves as the RecyclerView view type.
         */
        protected VoucherItemType type;
        /**
         * Overwritten on every bind, so it points to the last holder that showed this item.
         */
        private VoucherViewHolder viewHolder;
        protected Voucher voucher;

        /**
         * Set from shouldShow while the base class is built, before the subclass constructors run,
         * so shouldShow must not rely on subclass fields; notifyCardChanged compares this stored
         * value with shouldShow to detect a change in visibility.
         */
        private boolean showing = shouldShow();
        protected boolean selected = false;

        public VoucherItemType getDrawerListItemType()
        {
            return type;
        }

        public void setViewHolder(VoucherViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isShowing() {
            return showing;
        }
        public void setShowing(boolean showing) {
            this.showing = showing;
        }

        /**
         * Subscribe to something which might change this drawer list item's behaviour/behaviour
         */
        public void subscribe() {
            //do nothing
        }

        /**
         * Unsubscribe to something from subscribe method
         */
        public void unsubscribe() {
            //do nothing
        }

        public abstract void onClick();

        /**
         * Decides whether the item takes up an adapter position at all.
         */
        public abstract boolean shouldShow();

        public abstract boolean isClickable();

        /**
         * Only items that return true here are changed by setSelected and reported by
         * getSelectedVouchers.
         */
        public abstract boolean isSelectable();

    }

    /**
     * Plain voucher row that is always shown and can be neither clicked nor selected.
     */
    public static class RegularVoucherListItem extends VoucherListItem
    {
        public RegularVoucherListItem( ) {
            type = VoucherItemType.VOUCHER;
        }

        public RegularVoucherListItem(Voucher voucher) {
            this();
            this.voucher = voucher;
        }

        public void onClick() {

        }

        public boolean shouldShow() {
            return true;
        }

        // no changes in state expected, so no need to subscribe or unsubscribe to anything


        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * The super constructor first sets the type to VOUCHER, and this constructor then overwrites
     * it, so the row inflates the selectable layout.
     */
    public static class SelectableRegularVoucherListItem extends RegularVoucherListItem {

        public SelectableRegularVoucherListItem(Voucher voucher) {
            this(voucher,false);
        }

        public SelectableRegularVoucherListItem(Voucher voucher, boolean selected) {
            super(voucher);
            type = VoucherItemType.SELECTABLE_VOUCHER;
            this.selected=selected;
        }

        @Override
        public void onClick() {
            //do something on voucher click
        }
        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * The view type is the ordinal, and onCreateViewHolder indexes values() by it, so constant
     * order decides which layout and holder each type gets.
     */
    public enum VoucherItemType {
        VOUCHER(R.layout.list_item_voucher_regular, RegularVoucherViewHolder.class),
        SELECTABLE_VOUCHER(R.layout.list_item_selectable_voucher_regular, SelectableRegularVoucherViewHolder.class);

        private int layoutResourceId;
        private Class<?> viewHolderClass;

        private VoucherItemType(int layoutId, Class<?> viewHolderClass) {
            this.layoutResourceId = layoutId;
            this.viewHolderClass = viewHolderClass;
        }

        /**
         * The holder classes are inner classes, so their constructors take the outer adapter as a
         * hidden first argument, which is why the lookup asks for (VoucherRecyclerAdapter, View).
         * The layout is inflated with attachToRoot false because RecyclerView attaches the row
         * itself. If any reflection step throws, the stack trace is printed and null is returned.
         */
        public RecyclerView.ViewHolder getViewHolder(VoucherRecyclerAdapter adapter, ViewGroup viewGroup) {
            try {
                return (RecyclerView.ViewHolder) viewHolderClass.getConstructor(VoucherRecyclerAdapter.class, View.class)
                        .newInstance(adapter, LayoutInflater.from(viewGroup.getContext()).inflate(layoutResourceId, viewGroup, false));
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
     * Replaces all items with non-selectable ones and sends a full refresh; for example, three
     * vouchers give three items and a getItemCount of 3.
     */
    public void setVouchers(final List<Voucher> list) {
        ArrayList<VoucherListItem> dList = new ArrayList<>(list.size());
        for(int i = 0; i < list.size(); ++i) {
            dList.add(new RegularVoucherListItem(list.get(i)));
        }
        mVoucherListItems = dList;
        notifyDataSetChanged();
    }

    /**
     * Sets the selected flag to selectAll on every selectable item whose voucher id matches. When
     * mMultiSelect is false, selectedVoucher must be non-null, because deselectAllOtherItems reads
     * its id. The matching row is not notified here; the clicked card's toggle already shows the
     * new state.
     */
    public void setSelected(final Voucher selectedVoucher, boolean selectAll) {
        if(!mMultiSelect) {
            deselectAllOtherItems(selectedVoucher);
        }
        if(selectedVoucher != null) {
            for (VoucherListItem voucherListItem : mVoucherListItems) {
                if(voucherListItem.voucher.id == selectedVoucher.id && voucherListItem.isSelectable()) {
                    voucherListItem.setSelected(selectAll);
                }
            }
        }
    }

    /**
     * Clears selected items with a different voucher id and notifies index i, which counts the
     * selectable items passed so far. For lists built by setSelectableVouchers, every item is
     * selectable and shown, so i equals the adapter position. For example, with A, B (selected)
     * and C, selecting C clears B and notifies position 1.
     */
    private void deselectAllOtherItems(Voucher selected) {
        int i = 0;
        for( VoucherListItem item : mVoucherListItems ) {
            if(item.isSelected() && item.voucher.id!=selected.id) {
                item.setSelected(false);
                notifyItemChanged(i);
            }

            if(item.isSelectable()) {
                i++;
            }
        }
    }

    /**
     * Sends one full refresh, and only if at least one item was selected.
     */
    private void deselectAllItems() {
        boolean changed = false;
        for( VoucherListItem item : mVoucherListItems ) {
            if(item.isSelected()) {
                item.setSelected(false);
                changed = true;
            }
        }
        if(changed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Every item starts unselected and shown, with a full refresh.
     */
    public void setSelectableVouchers(final List<Voucher> list) {
        ArrayList<VoucherListItem> dList = new ArrayList<>(list.size());
        for(int i = 0; i < list.size(); ++i) {
            dList.add(new SelectableRegularVoucherListItem(list.get(i)));
        }
        mVoucherListItems = dList;
        notifyDataSetChanged();
    }

    /**
     * i is the value from getItemViewType, the enum ordinal; for example, 1 gives
     * SELECTABLE_VOUCHER and a SelectableRegularVoucherViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return VoucherItemType.values()[i].getViewHolder(this, viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is counted over shown items only, matching getItemCount.
        VoucherListItem item = getListItemAtPosition(position);
        if(holder instanceof VoucherViewHolder) {
            VoucherViewHolder h = (VoucherViewHolder)holder;
            h.onBind(item);
        }
    }

    /**
     * Returns vouchers in list order and checks only selectable and selected, so hidden items are
     * included too.
     */
    public List<Voucher> getSelectedVouchers() {
        List<Voucher> vouchers = new ArrayList<>();
        for(VoucherListItem item : mVoucherListItems) {
            if(item.isSelectable() && item.isSelected()) {
                vouchers.add(item.voucher);
            }
        }
        return vouchers;
    }

    public void subscribeAll() {
        for (VoucherListItem dli : mVoucherListItems) {
            dli.subscribe();
        }
    }

    public void unsubscribeAll() {
        for (VoucherListItem dli : mVoucherListItems) {
            dli.unsubscribe();
        }
    }

    /**
     * pos counts the items marked showing that come before changedItem, which is matched by
     * identity. If its visibility differs from the stored value, an insert or remove is sent at
     * pos and the stored value is updated; otherwise a plain change is sent. For example, with X
     * showing, Y hidden and then Z, Z is at pos 1.
     */
    public void notifyCardChanged(VoucherListItem changedItem) {
        int pos = 0;
        for(VoucherListItem item : mVoucherListItems) {
            if(item == changedItem ) {
                if(item.isShowing() != item.shouldShow()) {
                    if(item.shouldShow()) {
                        notifyItemInserted(pos);
                    }
                    else {
                        notifyItemRemoved(pos);
                    }
                    item.setShowing(item.shouldShow());
                }
                else {
                    notifyItemChanged(pos);
                }
            }
            else {
                if(item.isShowing()) {
                    pos++;
                }
            }
        }
    }

    public void addListItem(VoucherListItem item) {
        // When the new item arrives already selected in single-select mode, all others are cleared
        // with a full refresh before it goes in.
        if(item.isSelected() && !isMultiSelect()) {
            //there can be only one, so deselect all other items
            deselectAllItems();
        }
        // New items always go to the front, matching the insert notice at position 0.
        mVoucherListItems.add(0, item);
        item.subscribe();
        notifyItemInserted(0);
    }


    public void removeListItem(VoucherListItem item) {
        item.unsubscribe();
        // The index is taken in the full list, which matches the adapter position only when every
        // earlier item is shown.
        int pos = mVoucherListItems.indexOf(item);
        mVoucherListItems.remove(item);
        notifyItemRemoved(pos);
    }


    /**
     * Counts the items whose shouldShow is true at the time of the call.
     */
    @Override
    public int getItemCount() {
        int len = 0;
        for(VoucherListItem drawerListItem : mVoucherListItems) {
            if(drawerListItem.shouldShow()) {
                len++;
            }
        }
        return len;
    }

    @Override
    public int getItemViewType(int position) {
        // Counts down once per shown item and stops when i drops below zero. For example, with S0
        // shown, H hidden and S1 shown, position 1 gives i=0 at S0, skips H, reaches -1 at S1 and
        // returns S1's type. A position past the end gives -1.
        int i = position;
        for(VoucherListItem dli : mVoucherListItems) {
            if(dli.shouldShow() && --i < 0) {
                return dli.getDrawerListItemType().ordinal();
            }
        }
        return -1;
    }

    public VoucherListItem getListItemAtPosition(int position) {
        // Same countdown as getItemViewType, returning the item itself, or null when the position
        // is past the end.
        int i = position;
        for(VoucherListItem dli : mVoucherListItems) {
            if(dli.shouldShow() && --i < 0) {
                return dli;
            }
        }
        return null;
    }


    /**
     * Declared as an inner class so that subclasses can reach mApp and mShowCompany.
     */
    public abstract class VoucherViewHolder extends RecyclerView.ViewHolder {
        public VoucherViewHolder(View itemView) {
            super(itemView);
        }
        public void onBind(VoucherListItem item) {
            item.setViewHolder(this);
            bind(item);
        }
        protected abstract void bind(VoucherListItem item);
    }


    /**
     * Looks up its views once when the holder is created, then rewrites every one of them on each
     * bind.
     */
    public class RegularVoucherViewHolder extends VoucherViewHolder {

        protected TextView labelTextView;
        protected TextView messageTextView;
        protected TextView companyTextView;
        protected TextView validityTextView;
        protected TextView maxValueTextView;
        protected TextView amountTextView;
        protected TextView currencyTextView;

        public RegularVoucherViewHolder(View itemView) {
            super(itemView);
            labelTextView = (TextView) itemView.findViewById(R.id.list_item_voucher_regular_text_view_label);
            messageTextView = (TextView) itemView.findViewById(R.id.list_item_voucher_regular_text_view_message);
            companyTextView = (TextView) itemView.findViewById(R.id.list_item_voucher_regular_text_view_company);
            validityTextView = (TextView) itemView.findViewById(R.id.list_item_voucher_regular_text_view_validity);
            maxValueTextView = (TextView) itemView.findViewById(R.id.list_item_voucher_regular_text_view_max_value);
            amountTextView = (TextView) itemView.findViewById(R.id.list_item_voucher_regular_text_view_amount);
            currencyTextView = (TextView) itemView.findViewById(R.id.list_item_voucher_regular_text_view_currency);
        }

        @Override
        public void bind(VoucherListItem item) {
            // Both item classes extend RegularVoucherListItem, so this cast holds for either view
            // type.
            RegularVoucherListItem regularItem = (RegularVoucherListItem)item;
            labelTextView.setText(regularItem.voucher.label);
            messageTextView.setText(regularItem.voucher.message);
            // The id text is written first and then replaced or cleared below; the company row
            // stays visible only when mShowCompany is on and company info is found.
            companyTextView.setText(String.valueOf(regularItem.voucher.company_id));

            VehicleInfoMap.CompanyInfo company = mApp.getLiveManager().getCompanyInfo(regularItem.voucher.company_id);
            if(mShowCompany && company != null) {
                companyTextView.setText(company.mDisplayName);
                companyTextView.setVisibility(View.VISIBLE);
            }
            else {
                companyTextView.setText("");
                companyTextView.setVisibility(View.GONE);
            }

            //Amount

            VoucherValue value = regularItem.voucher.value;

            // A zero discount_rate shows the fixed amount. Otherwise the rate is divided by ten
            // and floored, so 155 gives 15.5, which becomes 15 and shows as "15%".
            if(value.discount_rate == 0) {
                amountTextView.setText(PriceFormatter.formatAmountOptionalDeciamal(value.fixed_amount));
            }
            else {
                amountTextView.setText(String.format("%d",  (int) Math.floor ((double)regularItem.voucher.value.discount_rate / 10.0)) + "%");
            }

            currencyTextView.setText(regularItem.voucher.value.currency);

            //Max value
            if(regularItem.voucher.value.max_amount > 0) {
                // The currency is upper-cased with Locale.US, so the result does not change with
                // the device locale.
                maxValueTextView.setText(mApp.getString(R.string.Max_discount)+ " " +
                        PriceFormatter.formatAmountOptionalDeciamal(regularItem.voucher.value.max_amount) +
                        " " + regularItem.voucher.value.currency.toUpperCase(Locale.US));
                maxValueTextView.setVisibility(View.VISIBLE);
            }
            else {
                maxValueTextView.setVisibility(View.GONE);
            }

            //Validity
            Voucher.TimeWindow validWindow = regularItem.voucher.valid_window;
            // The start and end values are used as seconds and multiplied by 1000L. The long
            // factor keeps a value like 1,600,000,000 from overflowing int when it becomes
            // milliseconds.
            int startTimeEpoch =  validWindow.start;
            int endTimeEpoch = validWindow.end;
            // Holders are reused, so the row is made visible first and then hidden only when both
            // times are zero.
            validityTextView.setVisibility(View.VISIBLE);
            if(startTimeEpoch > 0 && endTimeEpoch > 0) {
                validityTextView.setText( mApp.getString(R.string.Between)+ " " +TimeFormatter.jobWhenStringDate(startTimeEpoch * 1000L) + " - " + TimeFormatter.jobWhenStringDate(endTimeEpoch * 1000L));
            } else if(startTimeEpoch > 0 && endTimeEpoch == 0) {
                validityTextView.setText(mApp.getString(R.string.After)+ " " +TimeFormatter.jobWhenStringDate(startTimeEpoch * 1000L));
            } else if(startTimeEpoch== 0 && endTimeEpoch > 0) {
                validityTextView.setText(mApp.getString(R.string.Before)+ " " +TimeFormatter.jobWhenStringDate(endTimeEpoch * 1000L));
            } else if(startTimeEpoch== 0 && endTimeEpoch == 0){
                validityTextView.setVisibility(View.GONE);
            }
        }
    }

    public class SelectableRegularVoucherViewHolder extends RegularVoucherViewHolder {

        /**
         * Gives the click listener a way to reach the adapter, since this inside the anonymous
         * class refers to the listener.
         */
        final VoucherRecyclerAdapter getAdapter() {
            return VoucherRecyclerAdapter.this;
        }

        private final CardView cardView;
        ToggleCheckerButton toggleCheckerButton;
        public SelectableRegularVoucherViewHolder(View itemView) {
            super(itemView);
            toggleCheckerButton = (ToggleCheckerButton) itemView.findViewById(R.id.list_item_selectable_voucher_regular_toogle);
            toggleCheckerButton.setGravity(Gravity.CENTER);
            // Starts off without animation; bind then sets the real state.
            toggleCheckerButton.toggleOffInstant();
            cardView = (CardView) itemView.findViewById(R.id.cardview);

        }
        @Override
        public void bind(final VoucherListItem item) {
            super.bind(item);
            final SelectableRegularVoucherListItem selectableRegularVoucherListItem = (SelectableRegularVoucherListItem)item;

            // Uses the instant toggle so a reused holder never briefly shows the previous item's
            // state.
            if(selectableRegularVoucherListItem.isSelected()) {
                toggleCheckerButton.toggleOnInstant();
            }
            else {
                toggleCheckerButton.toggleOffInstant();
            }

            // The listener is replaced on every bind so that it captures the item currently shown.
            // A click toggles the button with animation and passes the new checked state to
            // setSelected, which in single-select mode clears and notifies other vouchers.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCheckerButton.toggle();
                    getAdapter().setSelected(selectableRegularVoucherListItem.voucher , toggleCheckerButton.isChecked());
                }
            });
        }
    }

}

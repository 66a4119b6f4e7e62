/*
 * Builds a receipt list for a RecyclerView from fare and payment data, as a section title, one
 * cost row per fare component, a second title, then one payment row per payment entry. Each row is
 * a ReceiptListItem whose ReceiptItemType enum supplies the layout and the view holder class,
 * which is created by reflection. Adapter positions count only items whose shouldShow() is true,
 * and getItemCount, getListItemAtPosition and getItemViewType all walk the list with that same
 * rule, so they agree. The mAnimated flag picks between per-item insert, remove and change
 * notifications and a full refresh. Items are subscribed when added and unsubscribed when removed,
 * and subscribeAll/unsubscribeAll repeat this for the whole list.
 */
package com.cyridor.app.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.util.PriceFormatter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ReceiptRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity mParentActivity;
    /**
     * Cast to CyriDorAppBase, so the constructor throws ClassCastException if the activity's
     * application is another class; it is used for the title string lookups.
     */
    private CyriDorAppBase mApp;

    private Handler mHandler;

    /**
     * Every item in display order, hidden ones included; RecyclerView positions index only the
     * items that currently report shouldShow() as true.
     */
    private ArrayList<ReceiptListItem> mReceiptListItems = new ArrayList<>();

    /**
     * When true, changes are reported per position so RecyclerView can animate them; otherwise
     * every change triggers notifyDataSetChanged.
     */
    private boolean mAnimated;

    public ReceiptRecyclerAdapter(Activity parentActivity, boolean animated) {
        mParentActivity = parentActivity;
        mApp = (CyriDorAppBase)parentActivity.getApplication();

        mHandler = new Handler();

        mAnimated = animated;
    }

    /**
     * With two fare components and one payment entry this appends five items: Fare title, two cost
     * rows, Payments title, one payment row. Each addListItem call notifies on its own, and the
     * final call refreshes the whole list once more.
     */
    public void addFareReceiptData(FareReceipt fare_receipt_data) {

        addListItem(new TitleReceiptListItem(mApp.getString(R.string.Fare)));
        for (FareComponent cost_component : fare_receipt_data.fare.comps) {
            addListItem(new CostReceiptListItem(cost_component));
        }
        addListItem(new TitleReceiptListItem(mApp.getString(R.string.Payments)));
        for (PaymentEntry payment_component : fare_receipt_data.payment.comps) {
            addListItem(new PaymentReceiptListItem(payment_component));
        }

        notifyDataSetChanged();
    }

    /**
     * Appends at the end and subscribes the item. In animated mode the inserted position is the
     * raw list index, which equals the adapter position while every earlier item is shown, as it
     * is for the three item classes here.
     */
    public void addListItem(ReceiptListItem new_list_item) {
        mReceiptListItems.add(new_list_item);
        new_list_item.subscribe();

        if (mAnimated) {
             notifyItemInserted(mReceiptListItems.size() - 1);
        } else {
            notifyDataSetChanged();
        }
    }

    public void removeListItem(ReceiptListItem to_remove) {
        // The item is unsubscribed before removal; its index must be read before remove() because
        // notifyItemRemoved needs the old position. If the item is not in the list, indexOf yields
        // -1 and the list is left unchanged.
        to_remove.unsubscribe();

        int position_removed = mReceiptListItems.indexOf(to_remove);
        mReceiptListItems.remove(to_remove);

        if (mAnimated) {
            notifyItemRemoved(position_removed);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Counts only shown items, so the result can be smaller than the list size; each call
        // walks the full list.
        int item_count = 0;
        for (ReceiptListItem to_check : mReceiptListItems) {
            if (to_check.shouldShow()) {
                ++item_count;
            }
        }
        return item_count;
    }

    public ReceiptListItem getListItemAtPosition(int position) {
        // The counter starts at position + 1 and drops only for shown items; the item that brings
        // it to zero is returned. For [A shown, B hidden, C shown] and position 1: the counter is
        // 2, A makes it 1, B is skipped, C makes it 0 and C is returned. A position past the last
        // shown item returns null.
        int counted_position = position + 1;
        for (ReceiptListItem check_item_list : mReceiptListItems) {
            // The && short-circuits, so hidden items never decrement the counter.
            if (check_item_list.shouldShow() && --counted_position == 0) {
                return check_item_list;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Same walk as getListItemAtPosition; the enum ordinal becomes the view type that
        // onCreateViewHolder turns back into a ReceiptItemType. An out-of-range position returns
        // -1.
        int counted_position = position + 1;
        for (ReceiptListItem item_list_item : mReceiptListItems) {
            if (item_list_item.shouldShow() && --counted_position == 0) {
                return item_list_item.getDrawerListItemType().ordinal();
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is an ordinal from getItemViewType; -1 would make this array index throw.
        ReceiptItemType matched_type = ReceiptItemType.values()[viewType];
        return matched_type.getViewHolder(this, parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The item is found with the same shown-only walk used for the view type, so the holder
        // created for that type receives a matching item.
        ReceiptListItem current_item = getListItemAtPosition(position);
        if (holder instanceof ReceiptItemViewHolder) {
            ((ReceiptItemViewHolder) holder).onBind(current_item);
        }
    }

    /**
     * addListItem already subscribes each item, so calling this afterwards subscribes every item a
     * second time; the shown item classes do nothing on subscribe.
     */
    public void subscribeAll() {
        for (ReceiptListItem to_subscribe_list_item : mReceiptListItems) {
            to_subscribe_list_item.subscribe();
        }
    }

    public void unsubscribeAll() {
        for (ReceiptListItem to_unsubscribe_list_item : mReceiptListItems) {
            to_unsubscribe_list_item.unsubscribe();
        }
    }

    /**
     * Reports one item's change. In animated mode the position counts items whose isShowing() flag
     * is set, meaning the visibility last told to RecyclerView, ahead of the target. For [A
     * showing, B not showing, C showing] where C now should hide, position is 1 at C, so
     * notifyItemRemoved(1) is posted and C's flag is cleared.
     */
    public void notifyItemChanged(ReceiptListItem item_changed) {
        if (mAnimated) {
            int position = 0;
            for (ReceiptListItem list_item : mReceiptListItems) {
                if (list_item == item_changed) {
                    if (list_item.isShowing() != list_item.shouldShow()) {
                        if (list_item.shouldShow()) {
                            notifyItemInserted(position);
                        } else {
                            notifyItemRemoved(position);
                        }
                        // Storing the new visibility keeps later position counts in step with what
                        // RecyclerView already shows.
                        list_item.setShowing(list_item.shouldShow());
                    } else {
                        // This calls the int overload inherited from RecyclerView.Adapter, not
                        // this method again.
                        notifyItemChanged(position);
                    }
                } else if (list_item.isShowing()) {
                    ++position;
                }
            }
        } else {
            notifyDataSetChanged();
        }
    }

    public void showFailure() {
        // The error message appears as a title row through the normal add path, so it follows the
        // same animation rule.
        addListItem(new TitleReceiptListItem(mApp.getString(R.string.could_not_load_receipt_details)));
    }

    /**
     * The ordinal of each constant is the RecyclerView view type, and each constant pairs a row
     * layout with the view holder class built for it.
     */
    public enum ReceiptItemType {

        RECEIPT_COST(R.layout.list_item_receipt_cost, CostReceiptItemViewHolder.class),
        RECEIPT_PAYMENT(R.layout.list_item_receipt_payment, PaymentReceiptItemViewHolder.class),
        RECEIPT_TITLE(R.layout.list_item_receipt_title,TitleReceiptItemViewHolder.class);

        private int layoutResourceId;
        private Class<?> viewHolderClass;

        ReceiptItemType(int layout_resource_id, Class<?> view_holder_class) {
            layoutResourceId = layout_resource_id;
            viewHolderClass = view_holder_class;
        }

        public RecyclerView.ViewHolder getViewHolder(ReceiptRecyclerAdapter adapter, ViewGroup parent) {

            try {
                // The holder classes are non-static inner classes, and a Java inner-class
                // constructor takes its enclosing instance as the first parameter, so the adapter
                // is passed along with the inflated view. The view is inflated with attachToRoot
                // false because RecyclerView attaches it itself.
                Constructor<?> ct = viewHolderClass.getConstructor(new Class[]{ReceiptRecyclerAdapter.class, View.class});
                return (RecyclerView.ViewHolder) ct.newInstance(adapter, LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false));

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();

            }
            // Any reflection failure only prints a stack trace and falls through to a null holder.
            return null;
        }
    }

    /**
     * Base for one receipt row. The showing flag holds the visibility last reported to
     * RecyclerView and is seeded from shouldShow() in this constructor, which runs before subclass
     * constructor bodies, so shouldShow() sees subclass fields still unset; the shown subclasses
     * return a constant true.
     */
    public static abstract class ReceiptListItem {

        /**
         * Each subclass constructor sets this; getItemViewType reads its ordinal, so a subclass
         * that leaves it null makes that call throw.
         */
        protected ReceiptItemType type;
        private boolean showing;
        private ReceiptItemViewHolder viewHolder;

        public ReceiptListItem() {
            showing = shouldShow();
        }

        public abstract boolean shouldShow();

        public abstract boolean isClickable();

        public boolean isShowing() { return showing; }

        public void setShowing(boolean condition) { showing = condition; }


        public abstract void onClick();

        public ReceiptItemType getDrawerListItemType() {
            return type;
        }

        public void setViewHolder(ReceiptItemViewHolder view_holder) {
            viewHolder = view_holder;
        }

        public void subscribe() {

        }

        public void unsubscribe() {

        }
    }

    public abstract class ReceiptItemViewHolder extends RecyclerView.ViewHolder {

        public ReceiptItemViewHolder(View itemView) {
            super(itemView);

        }

        /**
         * The holder is recorded on the item before the subclass fills the views.
         */
        public void onBind(ReceiptListItem binding_list_item) {

            binding_list_item.setViewHolder(this);
            bind(binding_list_item);
        }

        protected abstract void bind(ReceiptListItem to_bind);
    }

    public class TitleReceiptItemViewHolder extends ReceiptItemViewHolder {

        protected TextView titleTextView;

        public TitleReceiptItemViewHolder(final View item_view) {
            super(item_view);

            titleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_title_text_view_title);
        }

        @Override
        public void bind(ReceiptListItem to_bind) {
            // An item of another class is ignored, and the holder keeps whatever text it last
            // showed.
            if (to_bind instanceof TitleReceiptListItem) {
                TitleReceiptListItem receipt_item_list_item = (TitleReceiptListItem) to_bind;
                titleTextView.setText(receipt_item_list_item.title);
            }
        }
    }

    public class PaymentReceiptItemViewHolder extends ReceiptItemViewHolder {

        protected TextView titleTextView;
        protected TextView subtitleTextView;
        protected TextView amountTextView;

        public PaymentReceiptItemViewHolder(final View item_view) {
            super(item_view);

            titleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_payment_title);
            subtitleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_payment_subtitle);
            amountTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_payment_amount);
        }

        @Override
        public void bind(ReceiptListItem to_bind) {
            if (to_bind instanceof PaymentReceiptListItem) {
                PaymentReceiptListItem receipt_item_list_item = (PaymentReceiptListItem) to_bind;
                titleTextView.setText(receipt_item_list_item.paymentEntry.desc.title);
                subtitleTextView.setText(receipt_item_list_item.paymentEntry.desc.sub_title);
                // The amount text comes from PriceFormatter.formatAmount, the same formatter used
                // for every cost amount.
                amountTextView.setText(PriceFormatter.formatAmount(receipt_item_list_item.paymentEntry.amount));
            }
        }
    }

    public class CostReceiptItemViewHolder extends ReceiptItemViewHolder {

        protected TextView titleTextView;
        protected TextView subtitleTextView;
        protected TextView subtotalTitleTextView;
        protected TextView subtotalTextView;
        protected TextView vatTitleTextView;
        protected TextView vatTextView;
        protected TextView discountTitleTextView;
        protected TextView discountTextView;
        protected TextView totalTitleTextView;
        protected TextView totalTextView;

        public CostReceiptItemViewHolder(final View item_view) {
            super(item_view);

            titleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_title);
            subtitleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_subtitle);
            subtotalTitleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal_title);
            subtotalTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal);
            vatTitleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_vat_title);
            vatTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_vat);
            discountTitleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_discount_title);
            discountTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_discount);
            totalTitleTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_total_title);
            totalTextView = (TextView) item_view.findViewById(R.id.list_item_receipt_cost_text_view_total);
        }

        @Override
        public void bind(ReceiptListItem to_bind) {
            if (to_bind instanceof CostReceiptListItem) {
                CostReceiptListItem receipt_item_list_item = (CostReceiptListItem) to_bind;
                titleTextView.setText(receipt_item_list_item.fareComponent.desc.title);
                subtitleTextView.setText(receipt_item_list_item.fareComponent.desc.sub_title);

                // Only values above zero count. For vat 0 and dis 5 the subtotal and discount rows
                // show and both VAT views are gone; when both are zero or less only the total
                // remains.
                boolean has_vat = receipt_item_list_item.fareComponent.vat > 0;
                boolean has_dis = receipt_item_list_item.fareComponent.dis > 0;

                subtotalTitleTextView.setVisibility((has_vat || has_dis) ? View.VISIBLE : View.GONE);
                subtotalTextView.setVisibility((has_vat || has_dis) ? View.VISIBLE : View.GONE);
                vatTitleTextView.setVisibility(has_vat ? View.VISIBLE : View.GONE);
                vatTextView.setVisibility(has_vat ? View.VISIBLE : View.GONE);
                discountTitleTextView.setVisibility(has_dis ? View.VISIBLE : View.GONE);
                discountTextView.setVisibility(has_dis ? View.VISIBLE : View.GONE);

                // Every amount is set whether or not its row is visible, so a recycled holder
                // never shows stale figures once a row becomes visible again.
                subtotalTextView.setText(PriceFormatter.formatAmount(receipt_item_list_item.fareComponent.sub));
                vatTextView.setText(PriceFormatter.formatAmount(receipt_item_list_item.fareComponent.vat));
                discountTextView.setText(PriceFormatter.formatAmount(receipt_item_list_item.fareComponent.dis));
                totalTextView.setText(PriceFormatter.formatAmount(receipt_item_list_item.fareComponent.tot));
            }
        }
    }

    /**
     * Row for one FareComponent; always shown and not clickable, with empty click and subscription
     * hooks.
     */
    public static class CostReceiptListItem extends ReceiptListItem {

        protected FareComponent fareComponent;

        public CostReceiptListItem(FareComponent fare_component) {
            fareComponent = fare_component;
            type = ReceiptItemType.RECEIPT_COST;
        }

        @Override
        public boolean shouldShow() {
            return true;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public void onClick() {

        }

        @Override
        public void subscribe() {

        }

        @Override
        public void unsubscribe() {

        }
    }

    /**
     * Row for one PaymentEntry; always shown and not clickable, with empty click and subscription
     * hooks.
     */
    public static class PaymentReceiptListItem extends ReceiptListItem {

        protected PaymentEntry paymentEntry;

        public PaymentReceiptListItem(PaymentEntry payment_entry) {
            paymentEntry = payment_entry;
            type = ReceiptItemType.RECEIPT_PAYMENT;
        }

        @Override
        public boolean shouldShow() {
            return true;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public void onClick() {

        }

        @Override
        public void subscribe() {

        }

        @Override
        public void unsubscribe() {

        }
    }

    /**
     * Section heading row holding a plain string; always shown and not clickable, with empty click
     * and subscription hooks.
     */
    public static class TitleReceiptListItem extends ReceiptListItem {

        protected String title;

        public TitleReceiptListItem(String title) {
            this.title = title;
            type = ReceiptItemType.RECEIPT_TITLE;
        }

        @Override
        public boolean shouldShow() {
            return true;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public void onClick() {

        }

        @Override
        public void subscribe() {

        }

        @Override
        public void unsubscribe() {

        }
    }
}

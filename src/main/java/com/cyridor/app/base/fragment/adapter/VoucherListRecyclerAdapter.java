/*
 * Lists vouchers, one row each with label, message, amount and currency. The adapter keeps the
 * list it is given and reads it at each bind, and each holder fills its four text views in update.
 * The amount shows a formatted fixed value when the discount rate is zero, and otherwise a
 * whole-number percentage taken from the rate.
 */
package com.cyridor.app.base.fragment.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.util.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

public class VoucherListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The empty list here is replaced by the constructor argument, which is the caller's own list
     * object.
     */
    List<Voucher> vouchers = new ArrayList<>();

    public VoucherListRecyclerAdapter(List<Voucher> list) {
        vouchers = list;
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VoucherViewHolder voucherViewHolder = (VoucherViewHolder) holder;
        Voucher v = vouchers.get(position);
        voucherViewHolder.update(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_voucher_list_item, parent, false);
        return new VoucherViewHolder(v);
    }

    public class VoucherViewHolder extends RecyclerView.ViewHolder {

        private TextView mLabelTextView;
        private TextView mMessageTextView;
        private TextView mAmountTextView;
        private TextView mCurrencyTextView;

        public VoucherViewHolder(View v) {
            super(v);

            mLabelTextView = (TextView) v.findViewById(R.id.view_voucher_list_item_text_view_label);
            mMessageTextView = (TextView) v.findViewById(R.id.view_voucher_list_item_text_view_message);
            mAmountTextView = (TextView) v.findViewById(R.id.view_voucher_list_item_text_view_amount);
            mCurrencyTextView = (TextView) v.findViewById(R.id.view_voucher_list_item_text_view_currency);
        }

        public void update(Voucher pVoucher) {
            mLabelTextView.setText(pVoucher.label);
            mMessageTextView.setText(pVoucher.message);
            // A discount rate of exactly 0 selects the fixed amount; any other value, even a
            // negative one, is shown as a percentage.
            if (pVoucher.value.discount_rate == 0) {
                mAmountTextView.setText(PriceFormatter.formatAmountOptionalDeciamal(pVoucher.value.fixed_amount));
            } else {
                // The rate is divided by ten and floored before the % sign is added, e.g. 155
                // gives floor(15.5) = 15 and shows "15%".
                mAmountTextView.setText(String.format("%d", (int) Math.floor((double) pVoucher.value.discount_rate / 10.0)) + "%");
            }
            // Currency is set in both cases, including beside a percentage.
            mCurrencyTextView.setText(pVoucher.value.currency);
        }
    }

}

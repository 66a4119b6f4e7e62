/*
 * Lists ETicketWrapper entries in a RecyclerView, one view_eticket_list_item row each. The
 * constructor takes the caller's list, and getItemCount and onBindViewHolder read that list
 * directly. Every row uses the one holder type, which looks up the label, message, amount and
 * currency views once per inflated row.
 */
package com.cyridor.app.base.fragment.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;

import java.util.ArrayList;
import java.util.List;

public class ETicketListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Always replaced by the constructor argument; a null argument makes getItemCount throw
	 * NullPointerException.
	 */
	List<ETicketWrapper> etickets = new ArrayList<ETicketWrapper>();
	
	public class VoucherViewHolder extends RecyclerView.ViewHolder {
		private TextView mLabelTextView;
		private TextView mMessageTextView;
		private TextView mAmountTextView;
		private TextView mCurrencyTextView;
		
		/**
		 * Constructor
		 */
		public VoucherViewHolder(View view)
		{
			super(view);
			
			mLabelTextView = (TextView) view.findViewById(R.id.view_eticket_list_item_text_view_label);
			mMessageTextView = (TextView) view.findViewById(R.id.view_eticket_list_item_text_view_message);
			mAmountTextView = (TextView) view.findViewById(R.id.view_eticket_list_item_text_view_amount);
			mCurrencyTextView = (TextView) view.findViewById(R.id.view_eticket_list_item_text_view_currency);
		}
		
		public void update(ETicketWrapper etketWrapper) 
		{
		}
	}
	
	/**
	 * Constructor
	 */
	public ETicketListRecyclerAdapter(List<ETicketWrapper> etickets)
	{
		// Stores the caller's list object, so later changes to it show only once RecyclerView is
		// notified.
		this.etickets = etickets;
	}
	
	@Override
	public int getItemCount() {
		return etickets.size();
	}

	/**
	 * The cast holds because onCreateViewHolder only ever returns VoucherViewHolder.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) 
	{
        ((VoucherViewHolder)viewHolder).update(etickets.get(position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false so that RecyclerView adds the row itself while the parent still
		// supplies the layout params.
		View view = inflater.inflate(R.layout.view_eticket_list_item, parent, false);
		
		return new VoucherViewHolder(view);
	}
	
	/**
	 * ETicketWrapper
	 *
	 */
	public static class ETicketWrapper {
		public String code;
	}
}

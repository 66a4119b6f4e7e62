/*
 * Shows payment methods as a single-choice list of cards, each row carrying a tag such as cash,
 * card or bill. Rows come from setPaymentMethods, and the choice lives in the adapter as the
 * selected tag, not in the views. A click or setSelected updates that tag and asks rows to rebind,
 * and onBindViewHolder then unchecks rows and re-checks the one whose tag matches. The card row
 * also shows the masked number of a registered card for the booking's current provider. The
 * registered callback receives the chosen tag on click and on each bind of the selected row.
 */
package com.cyridor.app.base.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.widget.ToggleCheckerButton;
import com.cyridor.common.cardpay.ClientCard;

import java.util.ArrayList;

public class PaymentTypesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Tag values carried in PaymentTypeWrapper.mTag and passed to the callback; in this adapter
	 * only PAYMENT_METHOD_CARD changes how a row is drawn.
	 */
	public final static int							PAYMENT_METHOD_NONE					= -1;
	public final static int							PAYMENT_METHOD_CASH					= 0;
	public final static int							PAYMENT_METHOD_CARD					= 1;
	public final static int							PAYMENT_METHOD_BILL					= 2;

	private ArrayList<PaymentTypeWrapper>			mPaymentTypeWrappers;

	private Context									mContext;
	private PaymentSelectionCallback				mCallback;

	/**
	 * Tag of the chosen row; as an uninitialised int it starts at 0, the same value as
	 * PAYMENT_METHOD_CASH.
	 */
	private int										mSelectedPaymentMethod;
	/**
	 * Stays false until a choice is made; while false, onBindViewHolder skips the deselect step.
	 */
	private boolean									mPaymentMethodIsSelected;

	private CyriDorAppBase						mApp;

	public PaymentTypesRecyclerAdapter(final Context context) {
		mContext = context;
		// The context must be a CyriDorBase activity whose application is a CyriDorAppBase, or
		// these casts throw.
		mApp = (CyriDorAppBase) ((CyriDorBase) mContext).getApplication();
		mPaymentMethodIsSelected = false;
	}

	private void selectPaymentCard(final ViewHolderPaymentType vh, final int position) {
		mSelectedPaymentMethod = mPaymentTypeWrappers.get(position).mTag;
		// select() unboxes isSelected, so a holder that has never been toggled is first marked
		// false to avoid a null unboxing.
		if (vh.isSelected == null)
			vh.isSelected = false;
		vh.select();
		// Every other row is rebound on a later layout pass, after the flag below is true, so each
		// of them goes through deselect in onBindViewHolder.
		for (int i = 0; i < getItemCount(); i++) {
			if (i != position) {
				notifyItemChanged(i);
			}
		}
		mPaymentMethodIsSelected = true;
		if (mCallback != null) mCallback.selectPaymentMethod(mPaymentTypeWrappers.get(position).mTag);

	}

	@Override
	public int getItemCount() {
		return mPaymentTypeWrappers != null ? mPaymentTypeWrappers.size() : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final ViewHolderPaymentType vh = (ViewHolderPaymentType) holder;
		vh.mTitleTextView.setText(mPaymentTypeWrappers.get(position).mTitle);
		vh.mIcon.setText(mPaymentTypeWrappers.get(position).mIcon);
		vh.mCardBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				selectPaymentCard(vh, position);
			}
		});
		if (mPaymentTypeWrappers.get(position).mTag == PAYMENT_METHOD_CARD) {
			vh.mExtraInfoTextView.setVisibility(View.VISIBLE);
			// Looks up the dispatch id of the booking's provider; the first registered card whose
			// company_id equals it, or is -1, supplies the text, and if none matches setText is
			// not called.
			int providerId = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId()).mProvider.mDispatchId;
			for (ClientCard card : mApp.getPaymentManager().getRegisteredCards()) {
				if ((card.company_id == providerId) || (card.company_id == -1)) {
					vh.mExtraInfoTextView.setText(card.masked_number);
					break;
				}
			}
		} else {
			vh.mExtraInfoTextView.setVisibility(View.GONE);
		}
		// Unchecking first and then re-checking the matching tag keeps a recycled holder from
		// showing the check of the position it held before.
		if (mPaymentMethodIsSelected) {
			vh.deselect();
		}
		if (mSelectedPaymentMethod == mPaymentTypeWrappers.get(position).mTag) {
			if (vh.isSelected == null)
				vh.isSelected = false;
			vh.select();
			mPaymentMethodIsSelected = true;

			// This fires on every bind of the selected row, not only on clicks, so the callback
			// can receive the same tag many times.
			if (mCallback != null) mCallback.selectPaymentMethod(mPaymentTypeWrappers.get(position).mTag);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_payment_method_list_item, viewGroup, false);
		final ViewHolderPaymentType vh = new ViewHolderPaymentType(view);
		vh.mExtraInfoTextView.setVisibility(View.GONE);
		// A new holder starts unchecked without animation, which is why deselect() only records
		// false when isSelected is still null.
		vh.mToggleChecker.toggleOffInstant();
		return vh;
	}

	public void setPaymentMethodClickListener(final PaymentSelectionCallback callback) {
		mCallback = callback;
	}

	/**
	 * The list is kept by reference and every row is rebound.
	 */
	public void setPaymentMethods(final ArrayList<PaymentTypeWrapper> paymentTypeWrappers) {
		mPaymentTypeWrappers = paymentTypeWrappers;
		this.notifyDataSetChanged();
	}

	public void setSelected(final int method) {
		// Setting the current tag again does nothing; otherwise every row rebinds, the old one
		// unchecks and the new one checks and fires the callback.
		if (method != mSelectedPaymentMethod) {
			mPaymentMethodIsSelected = true;
			mSelectedPaymentMethod = method;
			PaymentTypesRecyclerAdapter.this.notifyDataSetChanged();
		}
	}

	public static class PaymentTypeWrapper {

		public int		mTag;
		public String	mTitle;
		public String	mIcon;

		public PaymentTypeWrapper(final int tag, final String title, final String icon) {
			mTag = tag;
			mTitle = title;
			mIcon = icon;
		}

		/**
		 * Two wrappers match when their tags are equal; title and icon are ignored.
		 */
		public boolean equals(final PaymentTypeWrapper other) {
			return this.mTag == other.mTag;
		}
	}

	public static class ViewHolderPaymentType extends RecyclerView.ViewHolder {

		protected FrameLayout		mFrameLayout;
		protected TextView			mTitleTextView;
		protected TextView			mIcon;
		protected TextView			mExtraInfoTextView;
		protected CardView			mCardBackground;
		protected ToggleCheckerButton	mToggleChecker;

		/**
		 * Null means the holder has not been toggled since creation; true and false mirror the
		 * checker's state.
		 */
		private Boolean				isSelected;

		public ViewHolderPaymentType(final View view) {
			super(view);
			mFrameLayout = (FrameLayout) view.findViewById(R.id.view_payment_method_list_item_frame);
			mCardBackground = (CardView) view.findViewById(R.id.view_payment_method_list_item_card_background);
			mTitleTextView = (TextView) view.findViewById(R.id.view_payment_method_list_item_title);
			mIcon = (TextView) view.findViewById(R.id.view_payment_method_list_item_icon);
			mExtraInfoTextView = (TextView) view.findViewById(R.id.view_payment_method_list_item_extra_info);
			mToggleChecker = (ToggleCheckerButton) view.findViewById(R.id.view_payment_method_list_item_checker);
			mToggleChecker.setGravity(Gravity.RIGHT);
		}

		/**
		 * Only a true state animates the checker off; null is turned into false with no animation
		 * because the checker was already switched off instantly.
		 */
		public void deselect() {
			if (isSelected == null)
				isSelected = false;
			else if (isSelected) {
				mToggleChecker.toggleOff();
				isSelected = false;
			}
		}

		public void select() {
			if (!isSelected) {
				mToggleChecker.toggleOn();
				isSelected = true;
			}
		}
	};

	/**
	 * Receives the tag of the chosen method.
	 */
	public interface PaymentSelectionCallback {

		public void selectPaymentMethod(int method);
	}
}

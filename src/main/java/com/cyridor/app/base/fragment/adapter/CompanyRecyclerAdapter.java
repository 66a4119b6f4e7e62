/*
 * Shows provider rows in a RecyclerView, one card per ProviderListItem, each with a single-choice
 * toggle. setProviders swaps in a new list and clears the selection. onCreateViewHolder inflates a
 * card with its toggle off, and onBindViewHolder fills in the name, price, arrival time, support
 * message and phone, and wires the card's click. Selection is tracked in two fields:
 * mSelectedPosition survives view recycling, while mSelectedViewHolder points at the holder whose
 * toggle is on, so that toggle can be switched off when another card is tapped. Taps go out
 * through ClickListener, either as a selected position or as a phone number to call.
 */
package com.cyridor.app.base.fragment.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.fragment.widget.ToggleCheckerButton;
import com.cyridor.app.components.fontmaterial.TextMaterial;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.common.data.rideback.RidebackJob;
import com.cyridor.geo.RouteUpdater;
import com.cyridor.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class CompanyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	public static final String TAG = "ProviderListAdapter";
	
	/**
	 * The inherited getItemViewType returns 0 for every position, which equals this constant, so
	 * every row takes the company branch in both onCreateViewHolder and onBindViewHolder.
	 */
	private static final int VIEW_TYPE_COMPANY = 0;
	
	private List<ProviderManager.ProviderListItem> mProviderList = new ArrayList<ProviderManager.ProviderListItem>();
	private List<RidebackJob> mRidebackItems = new ArrayList<RidebackJob>();
	public CyriDorAppBase mApp;
	/**
	 * Starts at the server clock when the adapter is built and is replaced by each setProviders
	 * call.
	 */
	long mReferenceTime = ClientSessionManager.serverTimeMillis();
	
	/**
	 * -1 means no row is selected; setProviders resets it to -1 so a new list starts with nothing
	 * chosen.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Holder whose toggle is currently on. It can point at a holder that RecyclerView has reused
	 * for another position, which onBindViewHolder detects and clears.
	 */
	private RecyclerView.ViewHolder mSelectedViewHolder;
	private ClickListener mClickListener;
	
	/**
	 * Constructor
	 */
	public CompanyRecyclerAdapter(CyriDorAppBase app, ClickListener clickListener) 
	{
		mApp = app;
		mClickListener = clickListener;
	}
	
	/**
	 * ViewHolder for a company
	 *
	 */
	private static class ViewHolderCompany extends RecyclerView.ViewHolder {
		protected CardView mCardView;
		protected TextView mProviderNameTextView;
		protected TextView mNotSupportedTextView;
		protected LinearLayout mPriceEstimationLayout;
		protected TextView mPriceEstimationTextView;
		protected LinearLayout mArrivalEstimationLayout;
		protected TextView mArrivalEstimationTextView;
		protected ToggleCheckerButton mToggleChecker;
		protected TextView mPhoneTextView;
		protected TextMaterial mPhoneTextMaterial;
		
		public ViewHolderCompany(View itemView) 
		{
			super(itemView);
			mCardView = (CardView) itemView.findViewById(R.id.view_provider_list_item_cardview);
			mProviderNameTextView = (TextView) itemView.findViewById(R.id.view_provider_list_item_name);
			mNotSupportedTextView = (TextView) itemView.findViewById(R.id.view_provider_list_item_not_supported_text);
			mPriceEstimationLayout = (LinearLayout) itemView.findViewById(R.id.view_provider_list_item_estimated_price_layout);
			mPriceEstimationTextView = (TextView) itemView.findViewById(R.id.view_provider_list_item_estimated_price_text);
			mArrivalEstimationLayout = (LinearLayout) itemView.findViewById(R.id.view_provider_list_item_estimated_arrival_layout);
			mArrivalEstimationTextView = (TextView) itemView.findViewById(R.id.view_provider_list_item_estimated_arrival_text);
			mToggleChecker = (ToggleCheckerButton) itemView.findViewById(R.id.a_view_provider_list_item_toggle);
			mToggleChecker.setGravity(Gravity.CENTER);
			mPhoneTextView = (TextView) itemView.findViewById(R.id.view_provider_list_item_text_view_phone);
			mPhoneTextMaterial = (TextMaterial) itemView.findViewById(R.id.view_provider_list_item_text_material_phone);
		}
	}
	
	/**
	 * ViewHolder for a Shared job
	 *
	 */
	private static class ViewHolderSharedJob extends RecyclerView.ViewHolder {
		protected CardView mCardView;
		protected TextView mProviderNameTextView;
		protected TextView mPeopleTextView;
		protected TextView mPeopleOrPersonTextView;
		protected LinearLayout mPeopleLayout;
		protected TextView mPriceEstimationTextView;
		protected TextView mTimeTextView;
		protected TextView mDateTextView;
		protected LinearLayout mPriceEstimationLayout;
		protected ToggleCheckerButton mToggleChecker;
		
		public ViewHolderSharedJob(View itemView) 
		{
			super(itemView);
			mCardView = (CardView) itemView.findViewById(R.id.view_shared_job_list_item_card);
			mProviderNameTextView = (TextView) itemView.findViewById(R.id.view_shared_job_list_item_company_name);
			mPeopleTextView = (TextView) itemView.findViewById(R.id.view_shared_job_list_item_text_view_people);
			mPeopleOrPersonTextView = (TextView) itemView.findViewById(R.id.view_shared_job_list_item_text_view_people_or_person);
			mPeopleLayout = (LinearLayout) itemView.findViewById(R.id.view_shared_job_list_item_linear_layout_people);
			mPriceEstimationTextView = (TextView) itemView.findViewById(R.id.view_shared_job_list_item_text_view_savings);
			mTimeTextView = (TextView) itemView.findViewById(R.id.view_shared_job_list_item_text_view_time);
			mDateTextView = (TextView) itemView.findViewById(R.id.view_shared_job_list_item_text_view_date);
			mPriceEstimationLayout = (LinearLayout) itemView.findViewById(R.id.view_shared_job_list_item_linear_layout_savings);
			mToggleChecker = (ToggleCheckerButton) itemView.findViewById(R.id.view_shared_job_list_item_toggle);
			mToggleChecker.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * ViewHolder for a Rideback job
	 *
	 */
	private static class ViewHolderRidebackJob extends RecyclerView.ViewHolder {
		protected CardView mCardView;
		protected TextView mProviderNameTextView;
		protected TextView mPriceEstimationTextView;
		protected LinearLayout mPriceEstimationLayout;
		protected ToggleCheckerButton mToggleChecker;
		protected LinearLayout mAvailableLinearLayout;
		protected TextView mAvailableStartTextView;
		protected TextView mAvailableEndTextView;
		
		public ViewHolderRidebackJob(View itemView) 
		{
			super(itemView);
			mCardView = (CardView) itemView.findViewById(R.id.view_rideback_job_list_item_card);
			mProviderNameTextView = (TextView) itemView.findViewById(R.id.view_rideback_job_list_item_company_name);
			mPriceEstimationTextView = (TextView) itemView.findViewById(R.id.view_rideback_job_list_item_text_view_savings);
			mPriceEstimationLayout = (LinearLayout) itemView.findViewById(R.id.view_rideback_job_list_item_linear_layout_savings);
			mToggleChecker = (ToggleCheckerButton) itemView.findViewById(R.id.view_rideback_job_list_item_toggle);
			mAvailableLinearLayout = (LinearLayout) itemView.findViewById(R.id.view_rideback_job_list_item_linear_layout_available);
			mAvailableStartTextView = (TextView) itemView.findViewById(R.id.view_rideback_job_list_item_text_view_time_start);
			mAvailableEndTextView = (TextView) itemView.findViewById(R.id.view_rideback_job_list_item_text_view_time_end);
			mToggleChecker.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * ViewHolder for header item
	 *
	 */
	private static class ViewHolderHeader extends RecyclerView.ViewHolder {
		public ViewHolderHeader(View itemView) 
		{
			super(itemView);
		}
	}

	/**
	 * Deselect selected view
	 */
	private void deselectCurrentViewHolder() 
	{
		// Switches off the toggle for whichever of the three holder types is selected, then clears
		// the reference even if it was already null.
		if(mSelectedViewHolder != null) {
			if(mSelectedViewHolder instanceof ViewHolderCompany) {
				((ViewHolderCompany)mSelectedViewHolder).mToggleChecker.toggleOff();
			}else if(mSelectedViewHolder instanceof ViewHolderSharedJob) {
				((ViewHolderSharedJob)mSelectedViewHolder).mToggleChecker.toggleOff();
			}else if(mSelectedViewHolder instanceof ViewHolderRidebackJob) {
				((ViewHolderRidebackJob)mSelectedViewHolder).mToggleChecker.toggleOff();
			}
		}
		mSelectedViewHolder = null;
	}
	
	/**
	 * Select view
	 */
	private void selectViewHolder(RecyclerView.ViewHolder viewHolder) 
	{
		// A null holder turns nothing on and simply clears the selection reference.
		if(viewHolder != null) {
			if(viewHolder instanceof ViewHolderCompany) {
				((ViewHolderCompany)viewHolder).mToggleChecker.toggleOn();
			}else if(viewHolder instanceof ViewHolderSharedJob) {
				((ViewHolderSharedJob)viewHolder).mToggleChecker.toggleOn();
			}else if(viewHolder instanceof ViewHolderRidebackJob) {
				((ViewHolderRidebackJob)viewHolder).mToggleChecker.toggleOn();
			}
		}
		mSelectedViewHolder = viewHolder;
	}
	
	/**
	 * Get Item at position
	 */
	public Object getItemAtPosition(int position)
	{
		// Returns null for positions at or past the end; a negative position still reaches get and
		// throws IndexOutOfBoundsException.
		if(position < mProviderList.size()) {
			return mProviderList.get(position);
		}
		
		return null;
	}
	
	@Override
	public int getItemCount() {
		return mProviderList.size();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) 
	{
		int viewType = getItemViewType(position);
		switch(viewType) {
			case VIEW_TYPE_COMPANY:
				{
					final ViewHolderCompany vh = (ViewHolderCompany) viewHolder;
					
					final ProviderManager.ProviderListItem providerItem = mProviderList.get(position);
					
					// A recycled holder can arrive with its toggle still on from an earlier row,
					// so a non-selected row is switched off instantly. If this holder was the
					// selected one, the reference is dropped because it now shows another
					// position; for example, selected row 2 scrolls away and its holder is reused
					// for row 9.
					if (position == mSelectedPosition) {
						selectViewHolder(vh);
					} else {
						vh.mToggleChecker.toggleOffInstant();
						if (mSelectedViewHolder == vh) {
							mSelectedViewHolder = null;
						}
					}
					
					// A null item leaves the holder's views as the previous binding set them.
					if (providerItem != null)
					{
						// The fixed display name is used only when the branded-provider setting
						// and this provider's index both equal the same constant; otherwise the
						// provider's own name shows.
						if (CyriDorAppSettings.brandedProviderIdx == 47264 && providerItem.mProvider.mIdx == 47264){
							vh.mProviderNameTextView.setText("Fetch");
						}else{
							vh.mProviderNameTextView.setText(providerItem.mProvider.mName);
						}
						
						// Price est.
						if(	providerItem.mFare != null && 
								!CyriDorAppSettings.hidePriceBeforeBooking &&
								mApp.getBookingManager().getRouteUpdater().getRouteState() == RouteUpdater.STATE_VALID) 
						{
							// The price shows only when there is a fare, prices are not hidden
							// before booking, and the route updater reports a valid route;
							// otherwise its layout is hidden.
							vh.mPriceEstimationLayout.setVisibility(View.VISIBLE);
							// The empty first argument produces a leading space: currency "EUR"
							// with price 12.5 gives " EUR 12.50". The decimal separator follows
							// the default locale because no Locale is passed.
							String estimatedPrice = String.format("%s %s %.2f", "", providerItem.mFare.mCurrency, providerItem.mFare.mPrice);
							vh.mPriceEstimationTextView.setText(estimatedPrice);
						}else {
							vh.mPriceEstimationLayout.setVisibility(View.GONE);
						}
						
						// ETA.
						if(providerItem.mSlot != null) {
							// Subtracts the provider list's reference time from the slot's mEwhen
							// in milliseconds, then integer-divides to whole seconds: 125,900 ms
							// gives 125 s. A slot already in the past gives a negative value,
							// which the next line clamps to 0.
							int duration = (int)((providerItem.mSlot.mEwhen - mApp.getProviderManager().getProviderList().getReferenceTime()) / 1000);
							duration = Math.max(duration, 0);
							vh.mArrivalEstimationTextView.setText(TimeFormatter.durationToString(duration));
							vh.mArrivalEstimationLayout.setVisibility(View.VISIBLE);
						}else {
							vh.mArrivalEstimationLayout.setVisibility(View.GONE);
						}
						
						// A non-null message means the provider cannot take this booking. The card
						// then shows the message, hides the toggle and price, and has its click
						// listener removed so a recycled holder keeps no handler from an earlier
						// row.
						String errorMessage = mApp.getProviderManager().getProviderCapacities().getVehicleTypeUnsupportedMessage(providerItem.mProvider.mIdx);
						if(errorMessage == null) {
							vh.mToggleChecker.setVisibility(View.VISIBLE);
							// The listener captures the bind-time position. Tapping the card that
							// is already selected skips the toggle changes but still calls
							// onItemSelected.
							vh.mCardView.setOnClickListener(new View.OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									if (mSelectedPosition != position){
										deselectCurrentViewHolder();
										selectViewHolder(vh);
										mSelectedPosition = position;
									}
									mClickListener.onItemSelected(position);
								}
							});
							vh.mNotSupportedTextView.setVisibility(View.GONE);
						}else {
							vh.mToggleChecker.setVisibility(View.GONE);
							vh.mCardView.setOnClickListener(null);
							vh.mNotSupportedTextView.setVisibility(View.VISIBLE);
							vh.mNotSupportedTextView.setText(errorMessage);
							vh.mPriceEstimationLayout.setVisibility(View.GONE);
						}
						
						// The phone views are hidden on every bind so a recycled holder never
						// keeps a previous row's number.
						vh.mPhoneTextMaterial.setVisibility(View.GONE);
						vh.mPhoneTextView.setVisibility(View.GONE);
						// A dispatch id of 0 makes the card a call-only entry: the toggle, support
						// message and price are hidden whatever the branches above set. With a
						// non-empty number, a tap calls onCallPhone; without one, the click
						// listener set above stays as it was.
						if (providerItem.mProvider.mDispatchId == 0){
							vh.mToggleChecker.setVisibility(View.GONE);
							vh.mNotSupportedTextView.setVisibility(View.GONE);
							vh.mPriceEstimationLayout.setVisibility(View.GONE);
							
							if (providerItem.mProvider.mNumber != null && providerItem.mProvider.mNumber.length() > 0){
								vh.mPhoneTextView.setText(providerItem.mProvider.mNumber);
								vh.mPhoneTextMaterial.setVisibility(View.VISIBLE);
								vh.mPhoneTextView.setVisibility(View.VISIBLE);
								vh.mCardView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mClickListener.onCallPhone(providerItem.mProvider.mNumber);
									}
								});
							}
						}
					}
					
					break;
				}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		// Stays null for any view type other than VIEW_TYPE_COMPANY.
		RecyclerView.ViewHolder viewHolder = null;
		switch(viewType) {
			case VIEW_TYPE_COMPANY:
				{
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					
					// attachToRoot is false because RecyclerView adds the view itself; the parent
					// still supplies the layout params.
					View view = inflater.inflate(R.layout.view_provider_list_item, parent, false);
					viewHolder = new ViewHolderCompany(view);

					((ViewHolderCompany)viewHolder).mToggleChecker.toggleOffInstant();
					break;
				}
		}
		
		return viewHolder;
	}
	
	/**
	 * Implemented by the hosting screen. onItemSelected receives the bind-time position of a
	 * tapped selectable card, and onCallPhone receives the non-empty number from a call-only card.
	 */
	public interface ClickListener {
		public void onItemSelected(int position);
		public void onCallPhone(String number);
	}

	/**
	 * Update provider list
	 */
	public void setProviders(List<ProviderManager.ProviderListItem> providerList, long referenceTime)
	{
		// Keeps the caller's list object, so later changes to that list appear only after a notify
		// call. The selection is cleared before notifyDataSetChanged, so every row rebinds with
		// its toggle off.
		mReferenceTime = referenceTime;
		this.mProviderList = providerList;
		deselectCurrentViewHolder();
		mSelectedPosition = -1;
		this.notifyDataSetChanged();
	}
}

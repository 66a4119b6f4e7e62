/*
 * Shows the provider manager's transport providers in a RecyclerView and lets the user pick one
 * for the current booking. onCreateView inflates the layout and calls initialize, which binds the
 * views, registers this fragment as provider and booker listener and runs refresh; onDestroy
 * removes both listeners. Every list or status update calls refresh, which filters the items,
 * hands them to the adapter and lets updateOverlays choose between spinner, error card and empty
 * card. A tapped row is kept in mProviderId until the OK button writes it to the booking manager.
 */
package com.cyridor.app.base.dialog;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.fragment.adapter.CompanyRecyclerAdapter;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.app.managers.ProviderManager.ProviderList;
import com.cyridor.app.managers.ProviderManager.ProviderListItem;
import com.cyridor.common.data.rideback.RidebackJob;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class BookingFlowCompanyDialogFragment extends BookingDialogFragment
	implements ProviderManager.ProviderListener, CompanyRecyclerAdapter.ClickListener, BookerManager.Listener
	{
	private CyriDorAppBase mApp;
	private CardView mInfoLayout;
	private CardView mNoCompaniesLayout;
	private TextView mNoProvidersText;
	private TextView mNoProvidersRebrandingText;
	private Button mCloseButton;
	private Button mOkButton;
	private ProgressBar mProgressBar;
	private RecyclerView mProviderRecyclerView;
	private CompanyRecyclerAdapter mProviderListAdapter;

	/**
	 * At most one of these three selection fields is set at a time, because onItemSelected clears
	 * all of them before taking the new choice.
	 */
	private long mProviderId = 0;
	private long mSharedJobId = 0;
	private RidebackJob mRidebackJob = null;

	boolean mPhoneAvailable = false;
	boolean mBookingAvailable = false;

	public static BookingFlowCompanyDialogFragment newInstance() {

		return new BookingFlowCompanyDialogFragment();
	}

	/**
	 * When the provider manager allows a splash and the list names a splash index, this blocks
	 * further splashes by calling blockSplash with 600 and returns true, so refresh stops before
	 * touching the adapter or the overlays.
	 */
	private boolean trySplashLaunch() {
		if (mApp.getProviderManager().canSplash()
			&& mApp.getProviderManager().getProviderList().getSplashIndex() != -1) {
			mApp.getProviderManager().blockSplash(300 * 2);
			return true;
		}

		return false;
	}

	private void updateOverlays() {
		int status = mApp.getProviderManager().getProviderList().getStatus();

		// All three overlays are hidden first so that at most one is visible; any status other
		// than loading, connection error or OK leaves them all hidden.
		mProgressBar.setVisibility(View.GONE);
		mInfoLayout.setVisibility(View.GONE);
		mNoCompaniesLayout.setVisibility(View.GONE);

		if (status == ProviderList.STATUS_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (status == ProviderList.STATUS_CONNECTION_ERROR) {
			mInfoLayout.setVisibility(View.VISIBLE);
		} else if (status == ProviderList.STATUS_OK) {
			// The empty card needs status OK and an adapter with zero rows; branded builds show
			// the branded wording and hide the plain one, and other builds do the reverse.
			if (mProviderListAdapter != null && mProviderListAdapter.getItemCount() == 0) {
				mNoCompaniesLayout.setVisibility(View.VISIBLE);
				mNoProvidersRebrandingText.setVisibility(CyriDorAppSettings.isBranded ? View.VISIBLE : View.GONE);
				mNoProvidersText.setVisibility(CyriDorAppSettings.isBranded ? View.GONE : View.VISIBLE);
			}
		}

	}

	public void initialize(Bundle savedInstanceState, View v) {
		// Exceptions while binding views are printed and swallowed; the listener registration and
		// refresh after this block run regardless.
		try {
			if (getActivity() == null) {
				return;
			}
			mApp = (CyriDorAppBase) getActivity().getApplication();

            mProviderRecyclerView = (RecyclerView) v.findViewById(R.id.dialog_booking_company_recyclerview);

            mProviderRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            mProviderRecyclerView.setItemAnimator(new FadeInAnimator());
			mProviderRecyclerView.setHasFixedSize(false);
            mProviderListAdapter = new CompanyRecyclerAdapter(mApp, this);
            mProviderRecyclerView.setAdapter(mProviderListAdapter);

			mInfoLayout = (CardView) v.findViewById(R.id.dialog_booking_company_info_layout);
			mNoCompaniesLayout = (CardView) v.findViewById(R.id.dialog_booking_company_no_companies_layout);
			mNoProvidersText = (TextView) v.findViewById(R.id.no_providers);
			mNoProvidersRebrandingText = (TextView) v.findViewById(R.id.no_providers_rebranding);
			mOkButton = (Button) v.findViewById(R.id.dialog_booking_extra_dialog);
			mOkButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// A chosen provider is stored. Otherwise a shared job or rideback job clears
					// the provider to 0, and with no selection the booking manager is left
					// unchanged. The dialog closes in every case.
					if (mProviderId != 0) {
						mApp.getBookingManager().setProviderId(mProviderId);
					} else if (mSharedJobId != 0) {
						mApp.getBookingManager().setProviderId(0);
					} else if (mRidebackJob != null) {
						mApp.getBookingManager().setProviderId(0);
					}
					dismiss();
				}
			});

			mProgressBar = (ProgressBar) v.findViewById(R.id.dialog_booking_company_progressbar);
			mProgressBar.getIndeterminateDrawable().setColorFilter(0x44444444, PorterDuff.Mode.MULTIPLY);

			mCloseButton = (Button) v.findViewById(R.id.booking_flow_when_dialog_close);
			mCloseButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registered here and removed in onDestroy, so the managers stop calling refresh once the
		// fragment is gone.
		mApp.getProviderManager().addProviderListener(this);
		mApp.getBookerManager().addExistingJobListener(this);

		// Shows the spinner before the first refresh; updateOverlays resets it, but if
		// trySplashLaunch ends refresh early the spinner stays visible.
		mProgressBar.setVisibility(View.VISIBLE);

		refresh();
	}

	@Override
	public void onCallPhone(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call;
		// "0123" becomes the URI "tel:0123".
		String uri = "tel:" + phoneNumber;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_booking_company, null);
		initialize(savedInstanceState, v);
		return v;
	}

	public boolean canContinue() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mApp.getProviderManager().removeProviderListener(this);
		mApp.getBookerManager().removeExistingJobListener(this);
	}

	@Override
	public void onItemSelected(int itemPosition) {
		// Rows that are not a ProviderListItem leave all three selections cleared, so OK then
		// changes nothing.
		Object item = mProviderListAdapter.getItemAtPosition(itemPosition);
		mProviderId = 0;
		mSharedJobId = 0;
		mRidebackJob = null;

		if (item instanceof ProviderManager.ProviderListItem) {
			mProviderId = ((ProviderManager.ProviderListItem) item).mProvider.mId;
		}
	}

	@Override
	public void onListStatusUpdate(int status) {
		refresh();
	}

	@Override
	public void onProvidersListUpdated(ProviderList providerList) {
		refresh();
	}

	@Override
	public void onStoredProviderUpdate() {

	}

	public void refresh() {
		try {
			if (trySplashLaunch()) {
				return;
			}
			if (mProviderListAdapter == null) {
				return;
			}

			List<ProviderManager.ProviderListItem> items = mApp.getProviderManager().getProviderList().getItems();

			// Any status other than OK produces an empty list, so stale rows disappear while
			// loading or after a connection error.
			if (mApp.getProviderManager().getProviderList().getStatus() != ProviderList.STATUS_OK) {
				items = new ArrayList<>();
			}
			
			mBookingAvailable = false;
			mPhoneAvailable = false;
			
			// The first pass only sets the two flags: bookable if any item has a non-zero dispatch
			// id, callable if any item has a non-empty number.
			for (ProviderManager.ProviderListItem item : items) {
				if (item.mProvider.mDispatchId != 0) {
					mBookingAvailable = true;
				}

				if (item.mProvider.mNumber != null && item.mProvider.mNumber.length() > 0) {
					mPhoneAvailable = true;
				}
			}
			// Bookable providers take priority. If even one exists, only bookable items are kept;
			// otherwise only callable ones are kept; if neither exists, the list passes through
			// unfiltered. For example, A with dispatch id 5 and no number plus B with dispatch id
			// 0 and a number leaves only A.
			if (mBookingAvailable) {
				List<ProviderListItem> displayItems = new ArrayList<>();
				for (ProviderManager.ProviderListItem item : items) {
					if (item.mProvider.mDispatchId != 0) {
						// Branded builds keep only items whose dispatch id equals
						// brandedCompanyId. A brandedProviderIdx above 0 narrows this further to
						// the item with that mIdx, so idx 2 drops a same-company item with mIdx 1.
						if (CyriDorAppSettings.isBranded) {
							if (item.mProvider.mDispatchId == CyriDorAppSettings.brandedCompanyId) {
								if (CyriDorAppSettings.brandedProviderIdx <= 0) {
									displayItems.add(item);
								} else {
									if (item.mProvider.mIdx == CyriDorAppSettings.brandedProviderIdx) {
										displayItems.add(item);
									}
								}
							}
						} else {
							displayItems.add(item);
						}
					}
				}
				items = displayItems;
			} else if (mPhoneAvailable) {
				List<ProviderListItem> displayItems = new ArrayList<>();
				for (ProviderListItem item : items) {
					if (item.mProvider.mNumber != null && item.mProvider.mNumber.length() > 0) {
						if (CyriDorAppSettings.isBranded) {
							if (item.mProvider.mDispatchId == CyriDorAppSettings.brandedCompanyId) {
								if (CyriDorAppSettings.brandedProviderIdx <= 0) {
									displayItems.add(item);
								} else {
									if (item.mProvider.mIdx == CyriDorAppSettings.brandedProviderIdx) {
										displayItems.add(item);
									}
								}
							}
						} else {
							displayItems.add(item);
						}
					}
				}
				items = displayItems;
			}

			// The adapter gets the filtered list before updateOverlays runs, because the
			// empty-card check reads the adapter's item count.
			mProviderListAdapter.setProviders(items, mApp.getProviderManager().getProviderList().getReferenceTime());

			updateOverlays();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

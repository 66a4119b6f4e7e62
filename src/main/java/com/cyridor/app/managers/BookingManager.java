/*
 * Holds the booking being built (pickup and drop-off points, time, passenger extras, chosen
 * provider, payment references, voucher and e-ticket) and broadcasts a BookingManagerEvent to
 * registered listeners whenever part of it changes. Setting either ride point asks the
 * RouteUpdater for a new route, and a valid route result triggers a provider refresh in the
 * ProviderManager. When a provider list or status update arrives, the chosen provider is resolved
 * again, by company id and pidx first and then by provider id. Every real provider change passes
 * through setProviderId, which rebuilds payment options and drops the voucher and e-ticket code.
 * The class also sends e-ticket and payment-instruction checks to the booking service and reports
 * the outcome through a callback.
 */
package com.cyridor.app.managers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.payment.gateway.GatewayId;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.common.data.payment.instruction.ETicketPayData;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.common.data.payment.instruction.verify.ETicketVerification;
import com.cyridor.common.data.payment.instruction.verify.PayDataVerification;
import com.cyridor.common.data.payment.instruction.verify.PayDataVerifyList;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.datatypes.PaymentHelper;
import com.cyridor.datatypes.ridepoint.Location;
import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.devicetracker.datatypes.SharedRideExtras;
import com.cyridor.geo.RouteUpdater;
import com.cyridor.geo.service.GoogleAPIRouteService;
import com.cyridor.passenger.app.map.live.VehicleItem;
import com.cyridor.services.BookerService;
import com.cyridor.services.ServiceSetup;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingManager implements RouteUpdater.RouteUpdateListener,
		ProviderManager.ProviderListener, ProviderManager.VehicleTypesListener,
		PaymentMethodManager.PaymentMethodListener, ClientSessionManager.ClientSessionListener {
	private CyriDorAppBase mApp;
	private Context mContext;

	/**
	 * Guarded by synchronizing on the list itself in addListener, removeListener and notifyEvent.
	 */
	private ArrayList<BookingManagerListener> mListeners = new ArrayList<BookingManager.BookingManagerListener>();

	private BookerService mBookerService;
	private RouteUpdater mRouteUpdater;
	private ClientSessionManager mClientSessionManager;

	/**
	 * getWhenText changes this formatter's calendar on every call, so callers of getDateFormat see
	 * the calendar from the most recent call.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * A company id and pidx of -1 mean no company is selected; setSelectedVehicle(null) stores the
	 * same pair.
	 */
	private int mCompanyId;
	private long mCompanyPidx;
	private long mProviderId;
	private long mSharedJobId;
	private String mRidebackId;
	private RidePoint mFrom = new RidePoint(0);
	private String mFromInfo = "";
	private RidePoint mTo = new RidePoint(1);
	private TaxiWhenTime mWhen = new TaxiWhenTime();
	private WhenMode mWhenMode = WhenMode.NOW;
	private ProviderManager.ProviderCapacities.ProviderCapSummary mVehicleType = null;
	private int mPassengers = 1;
	private int mBags = 0;
	private int mWheelchairs = 0;
	private String mInfo = "";
	private String mFlightNumberFrom;
	private String mFlightNumberTo;
	private String mReference = "";
	private String mProject = "";
	private String mCostCode = "";
	private SharedRideExtras mSharedRideExtras;
	private VehicleItem mSelectedVehicle;
	private Voucher mVoucher;

	/**
	 * Cleared only by clear(); while false, the next setRidePointFrom or setRidePointTo is applied
	 * even if the location is unchanged.
	 */
	private boolean fromSet = false;
	private boolean toSet = false;

	private String mEticketCode;

	/**
	 * Registers this manager with the RouteUpdater and the client session manager, so route and
	 * login events arrive from construction on.
	 */
	public BookingManager(Context context, ClientSessionManager clientSessionManager, NetErrorHandler neth) {
		mCompanyId = -1;
		mCompanyPidx = -1;
		mProviderId = 0;
		mSharedJobId = 0;
		mRidebackId = null;
		mSharedRideExtras = null;
		mSelectedVehicle = null;
		mContext = context;
		// The application context must be a CyriDorAppBase, or this cast throws
		// ClassCastException.
		mApp = (CyriDorAppBase) mContext.getApplicationContext();

		mSelectedVehicle = null;
		mVoucher = null;
		mFlightNumberFrom = null;
		mFlightNumberTo = null;

		mRouteUpdater = new RouteUpdater(new GoogleAPIRouteService(ServiceSetup.ROUTING_URL, neth));

		mRouteUpdater.subscribe(this);

		mBookerService = new BookerService(neth);

		mClientSessionManager=clientSessionManager;
		mClientSessionManager.subscribe(this);
	}

	public enum BookingManagerEvent {
		ROUTE_FROM_CHANGED,
		FROM_INFO_CHANGED,
		ROUTE_TO_CHANGED,
		ROUTE_CHANGED,
		TIME_CHANGED,
		EXTRA_CHANGED,
		COMPANY_CHANGED,
		REQUIREMENTS_CHANGED,
		SHARE_CHANGED,
		PAYMENT_CHANGED,
		INFO_CHANGED,
		VEHICLE_CHANGED,
		VOUCHER_CHANGED,
		ETICKET_CHANGED, ALL_CHANGED
	}

	public interface BookingManagerListener {
		public void onBookingManagerEvent(BookingManagerEvent event);
	}

	/**
	 * The live list is iterated in place while the lock is held, so a listener that adds or
	 * removes a listener from inside its callback changes the list during that iteration.
	 */
	private void notifyEvent(BookingManagerEvent event) {
		synchronized (mListeners) {
			for (BookingManagerListener listener : mListeners) {
				listener.onBookingManagerEvent(event);
			}
		}
	}

	/**
	 * Null and already-registered listeners are ignored, so each listener receives each event at
	 * most once.
	 */
	public void addListener(BookingManagerListener listener) {
		if (listener != null) {
			synchronized (mListeners) {
				if (!mListeners.contains(listener))
					mListeners.add(listener);
			}
		}
	}

	/**
	 * Writes fields directly instead of calling setProviderId or the ride-point setters, so no
	 * COMPANY_CHANGED or route refresh fires; listeners get VOUCHER_CHANGED and then ALL_CHANGED.
	 * The reference, project and cost code become null here, while the constructor starts them as
	 * empty strings.
	 */
	public void clear() {
		mCompanyId = -1;
		mCompanyPidx = -1;
		mProviderId = 0;
		mSharedJobId = 0;
		mRidebackId = null;
		mFrom.setLocation(null);
		mFromInfo = "";
		mTo.setLocation(null);
		fromSet = false;
		toSet = false;
		mWhen = new TaxiWhenTime();
		mWhenMode = WhenMode.NOW;
		mVehicleType = null;
		mPassengers = 1;
		mBags = 0;
		mWheelchairs = 0;
		mInfo = "";
		mFlightNumberFrom = null;
		mFlightNumberTo = null;
		mReference = null;
		mProject = null;
		mCostCode = null;
		mSharedRideExtras = null;
		mSelectedVehicle = null;
		mApp.getPaymentMethodManager().clearSelections();
		clearSelectedVoucher();
		notifyEvent(BookingManagerEvent.ALL_CHANGED);
	}

	public void clearSelectedVoucher() {
		mVoucher = null;
		notifyEvent(BookingManagerEvent.VOUCHER_CHANGED);
	}

	public int getBags() {
		return mBags;
	}

	public int getCompanyId() {
		return mCompanyId;
	}

	public long getCompanyPidx() {
		return mCompanyPidx;
	}

	public String getCostCode() {
		return mCostCode;
	}

	public SimpleDateFormat getDateFormat() {
		return mDateFormat;
	}

	public String getEticketCode() {
		return mEticketCode;
	}

	public String getFlightNumberFrom() {
		return mFlightNumberFrom;
	}

	public String getFlightNumberTo() {
		return mFlightNumberTo;
	}

	public String getInfo() {
		return mInfo;
	}

	public int getPassengers() {
		return mPassengers;
	}

	public String getPickupInfo() {
		return mFromInfo;
	}

	public String getProject() {
		return mProject;
	}

	public long getProviderId() {
		return mProviderId;
	}

	/**
	 * Looks up the provider by company id and pidx, read through the app's booking manager
	 * instance, and falls back to the provider id when that lookup finds nothing.
	 */
	public ProviderManager.ProviderListItem getProviderListItem() {
		ProviderManager.ProviderListItem item = mApp.getProviderManager().getProviderItemByCompanyIdAndPidx(
				mApp.getBookingManager().getCompanyId(),
				mApp.getBookingManager().getCompanyPidx());
		if (item == null){
			item = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId());
		}
		return item;
	}

	public String getReference() {
		return mReference;
	}

	public RidePoint getRidePointFrom() {
		return mFrom;
	}

	public RidePoint getRidePointTo() {
		return mTo;
	}

	public RouteUpdater getRouteUpdater() {
		return mRouteUpdater;
	}

	public VehicleItem getSelectedVehicle() {
		return mSelectedVehicle;
	}

	public Voucher getSelectedVoucher() {
		return mVoucher;
	}

	public SharedRideExtras getSharedRideExtras() {
		return mSharedRideExtras;
	}

	public ProviderManager.ProviderCapacities.ProviderCapSummary getVehicleType() {
		return mVehicleType;
	}

	public int getWheelchairs() {
		return mWheelchairs;
	}

	public TaxiWhenTime getWhen() {
		return mWhen;
	}

	public WhenMode getWhenMode() {
		return mWhenMode;
	}

	/**
	 * Returns "" unless the mode is LATER. It fires no TIME_CHANGED, so a TIME_CHANGED listener
	 * may call it.
	 */
	public String getWhenText() {
		// Formats with the pattern day/month/year then 24-hour hours:minutes.
		String text = "";
		if (isLater()) {
			long t = getWhen().getTimeInMillis();
			getDateFormat().setCalendar(getWhen().getCalendar());
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(t);
			text = getDateFormat().format(calendar.getTime());
		}
		return text;
	}

	/**
	 * The option is looked up under the decimal string of paymentId, so id 3 reads
	 * options["3"].choice. A missing key, a missing "choice" field or null options throws inside
	 * the try; the trace is printed and false is returned.
	 */
	public boolean hasPaymentType(int paymentId) {
		boolean result = false;

		ProviderManager.ProviderListItem pi = mApp.getProviderManager().getProviderItemById(mProviderId);

		if (pi != null) {
			JSONObject options = pi.mPaymentOptions;

			try {
				if (options.getJSONObject(Integer.toString(paymentId)).getBoolean("choice"))
					result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public boolean isLater() {
		return getWhenMode() == WhenMode.LATER;
	}

	@Override
	public void onClientSessionEvent(int event, Object arg) {
		switch (event) {
		// A login changes the accounts valid for each company, so payment options are rebuilt; all
		// other session events are ignored.
		case ClientSessionManager.EVENT_LOGINSUCCESS:
			refreshPaymentMethods();
			break;
		}
	}

	@Override
	public void onListStatusUpdate(int status_code) {
		ProviderManager.ProviderListItem currentItem = mApp.getProviderManager().getProviderItemByCompanyIdAndPidx(
				mCompanyId, mCompanyPidx);

		if ( currentItem == null ) {
			currentItem = mApp.getProviderManager().getProviderItemById(mProviderId);
		}


		// The provider is re-chosen only on STATUS_OK, but COMPANY_CHANGED is sent for every
		// status so listeners can show loading or error states.
		if ( status_code == ProviderManager.ProviderList.STATUS_OK ) {
			if ( currentItem == null ) {
				setProviderId(0);
			} else {
				setProviderId(currentItem.mProvider.mId);
			}
			setDefaultProviderSelection();
		}

		notifyEvent(BookingManagerEvent.COMPANY_CHANGED);
	}

	@Override
	public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate update) {
		notifyEvent(BookingManagerEvent.PAYMENT_CHANGED);
	}

	@Override
	public void onProvidersListUpdated(ProviderManager.ProviderList list) {
		ProviderManager.ProviderListItem currentItem = mApp.getProviderManager().getProviderItemByCompanyIdAndPidx(
				mCompanyId, mCompanyPidx);

		if ( currentItem == null ) {
			currentItem = mApp.getProviderManager().getProviderItemById(mProviderId);
		}

		if (list.getStatus() == ProviderManager.ProviderList.STATUS_OK) {
			if (currentItem == null) {
				setProviderId(0);
			} else {
				setProviderId(currentItem.mProvider.mId);
			}

			setDefaultProviderSelection();
		}
		notifyEvent(BookingManagerEvent.COMPANY_CHANGED);
	}

	@Override
	public void onRouteUpdateEvent(int event) {
		// Providers are refreshed only for a valid route, while ROUTE_CHANGED is sent for every
		// update event, including invalid routes.
		if (event == RouteUpdater.ROUTEEVENT_UPDATED) {
			if (mRouteUpdater.getRouteState() == RouteUpdater.STATE_VALID) {
				mApp.getProviderManager().updateProviders();
			}

			notifyEvent(BookingManagerEvent.ROUTE_CHANGED);
		}
	}

	@Override
	public void onStoredProviderUpdate() {
	}

	@Override
	public void onVehicleTypesUpdate() {
		// While capacities are still loading nothing is reset, but both EXTRA_CHANGED and
		// COMPANY_CHANGED still fire.
		if ( !mApp.getProviderManager().getProviderCapacities().isLoading() ) {
			if (!mApp.getProviderManager().getProviderCapacities().hasVehicleType(mVehicleType)) {
				mApp.getProviderManager().setDefaultVehicleType();
			}
			mApp.getProviderManager().updateProviders();
		}


		notifyEvent(BookingManagerEvent.EXTRA_CHANGED);
		notifyEvent(BookingManagerEvent.COMPANY_CHANGED);
	}

	/**
	 * Payment selections are always cleared first; with no current provider nothing is offered
	 * again. Card payments require a non-zero dispatch id, a positive card processor that
	 * GatewayId recognises, and the app-wide cardPaymentsEnabled setting. For example, a processor
	 * value of 0 hides cards even when the setting is on.
	 */
	public void refreshPaymentMethods() {
		mApp.getPaymentMethodManager().clearSelections();
		ProviderManager.ProviderListItem currentItem = mApp.getProviderManager().getProviderItemById(mProviderId);
		if (currentItem != null) {
			boolean showCardPayments = false;

			if (currentItem.mProvider.mDispatchId != 0) {
				if (currentItem.mCardPayProcessor > 0) {
					if (GatewayId.getIdForInt(currentItem.mCardPayProcessor) != null) {
						showCardPayments = true;
					}
				}
			}

			ArrayList<BaseAccount> validCompanyAccounts = mApp.getClientSessionManager()
					.getValidAccountsForCompanyId(currentItem.mProvider.mDispatchId);

			mApp.getPaymentMethodManager().updateAvailablePaymentOptions(
					currentItem.mProvider.mDispatchId,
					currentItem.mPaymentOptions,
					(CyriDorAppSettings.cardPaymentsEnabled ? showCardPayments: false),
					validCompanyAccounts
			);
		}
	}

	/**
	 * A point without a location is passed as null coordinates, leaving the RouteUpdater to decide
	 * how to handle a half-set route.
	 */
	public void refreshRoute() {
		mRouteUpdater.updateCoords((mFrom.getLocation() != null) ? mFrom
				.getLocation().getGeoPoint().getCoords() : null,
				(mTo.getLocation() != null) ? mTo.getLocation().getGeoPoint()
						.getCoords() : null);
	}

	public void removeListener(BookingManagerListener listener) {
		if (listener != null) {
			synchronized (mListeners) {
				mListeners.remove(listener);
			}
		}
	}

	/**
	 * Does nothing when the pair is unchanged. The voucher is cleared here and again by
	 * setProviderId if the provider changes, so VOUCHER_CHANGED can fire twice.
	 */
	public void setCompanyPidx(int companyId, final long pidx) {
		if (companyId != mCompanyId || pidx != mCompanyPidx) {
			mCompanyId = companyId;
			mCompanyPidx = pidx;
			ProviderManager.ProviderListItem item = mApp.getProviderManager().getProviderItemByCompanyIdAndPidx(mCompanyId, mCompanyPidx);
			if (item != null) {
				setProviderId(item.mProvider.mId);
			} else{
				setProviderId(0);
			}
			clearSelectedVoucher();
		}
	}

	public void setCostCode(String costCode) {
		mCostCode = costCode;
		notifyEvent(BookingManagerEvent.PAYMENT_CHANGED);
	}

	/**
	 * A provider id missing from the current list is reset to 0 first. If nothing then matches, a
	 * list with exactly one provider whose dispatch id is above 0 selects that provider. Otherwise
	 * a branded build selects the provider whose idx equals brandedProviderIdx, and if several
	 * match, the last one wins. A single provider with dispatch id 0 is therefore never chosen
	 * automatically.
	 */
	public void setDefaultProviderSelection() {
		boolean providerItemFound=false;

		for ( ProviderManager.ProviderListItem pli : mApp.getProviderManager().getProviderList().getItems() ) {
			if ( pli.mProvider.mId == getProviderId() ) {
				providerItemFound=true;
				break;
			}
		}

		if ( !providerItemFound )
			setProviderId(0);

		if ( mApp.getProviderManager().getProviderItemById(mProviderId) == null ) {

			if (mApp.getProviderManager().getProviderList().getItems().size() == 1
					&& mApp.getProviderManager().getProviderList().getItems().get(0).mProvider.mDispatchId > 0) {
				setProviderId(mApp.getProviderManager().getProviderList().getItems().get(0).mProvider.mId);
			} else if (CyriDorAppSettings.isBranded && CyriDorAppSettings.brandedProviderIdx > 0) {
				for (ProviderManager.ProviderListItem item : mApp.getProviderManager().getProviderList().getItems()) {
					if (item.mProvider.mIdx == CyriDorAppSettings.brandedProviderIdx) {
						setProviderId(item.mProvider.mId);
					}
				}
			}
		}
	}

	public void setEticketCode(String code) {
		mEticketCode=code;
		notifyEvent(BookingManagerEvent.ETICKET_CHANGED);
	}

	public void setExtras(ProviderManager.ProviderCapacities.ProviderCapSummary vehicleType, int passengers,
			int bags, int wheelchairs) {
		mVehicleType = vehicleType;
		mPassengers = passengers;
		mBags = bags;
		mWheelchairs = wheelchairs;

		ProviderManager.ProviderListItem currentItem = mApp.getProviderManager().getProviderItemById(mProviderId);

		// A non-null result from getVehicleTypeUnsupportedMessage, or no current provider, resets
		// the provider to 0 before providers are refreshed.
		if (currentItem == null
				|| mApp.getProviderManager().getProviderCapacities().getVehicleTypeUnsupportedMessage(currentItem.mProvider.mIdx) != null) {
			setProviderId(0);
		}
		mApp.getProviderManager().updateProviders();
		notifyEvent(BookingManagerEvent.EXTRA_CHANGED);
	}

	public void setFlightNumberFrom(String flightNumberFrom) {
		mFlightNumberFrom = flightNumberFrom;
		notifyEvent(BookingManagerEvent.REQUIREMENTS_CHANGED);
	}

	public void setFlightNumberTo(String flightNumberTo) {
		mFlightNumberTo = flightNumberTo;
		notifyEvent(BookingManagerEvent.REQUIREMENTS_CHANGED);
	}

	public void setInfo(String info) {
		mInfo = info;
		notifyEvent(BookingManagerEvent.INFO_CHANGED);
	}

	public void setPickupInfo(String info) {
		mFromInfo = info;
		notifyEvent(BookingManagerEvent.FROM_INFO_CHANGED);
	}

	public void setProject(String project) {
		mProject = project;
		notifyEvent(BookingManagerEvent.PAYMENT_CHANGED);
	}

	static public enum WhenMode {
		NOW, LATER
	}

	/**
	 * Acts only on a real change, then sends VOUCHER_CHANGED, ETICKET_CHANGED and COMPANY_CHANGED
	 * in that order after payment options are rebuilt.
	 */
	public void setProviderId(long providerId) {
		if (providerId != mProviderId) {
			mProviderId = providerId;
			refreshPaymentMethods();
			clearSelectedVoucher();
			setEticketCode(null);
			notifyEvent(BookingManagerEvent.COMPANY_CHANGED);
		}
	}

	public void setReference(String reference1) {
		mReference = reference1;
		notifyEvent(BookingManagerEvent.PAYMENT_CHANGED);
	}

	/**
	 * A location is applied when no pickup has been set yet, when the current one is null, or when
	 * the new point is a positive distance away. A repeated identical point therefore does
	 * nothing, and once a pickup is set, passing null does nothing. Only pickup changes call
	 * updateProviderCaps.
	 */
	public void setRidePointFrom(Location loc) {
		if (!fromSet || mFrom.getLocation() == null
				|| (loc != null
				&& (loc.getGeoPoint().distanceTo(mFrom.getLocation().getGeoPoint()) > 0))) {
			mFrom.setLocation(loc);
			refreshRoute();
			mApp.getProviderManager().updateProviderCaps();
			notifyEvent(BookingManagerEvent.ROUTE_FROM_CHANGED);
			fromSet = true;
		}
	}

	/**
	 * Unlike the pickup setter, null is always applied here, so the destination can be cleared
	 * after it has been set.
	 */
	public void setRidePointTo(Location loc) {
		if (!toSet
				|| (mTo.getLocation() == null)
				|| (loc != null
				&& (loc.getGeoPoint().distanceTo(mTo.getLocation()
				.getGeoPoint()) > 0)) || (loc == null)) {
			mTo.setLocation(loc);
			refreshRoute();
			notifyEvent(BookingManagerEvent.ROUTE_TO_CHANGED);
			toSet = true;
		}
	}

	/**
	 * Selecting a vehicle moves the booking to that vehicle's company and provider; passing null
	 * returns to the -1, -1 no-company state.
	 */
	public void setSelectedVehicle(VehicleItem vehicle) {
		mSelectedVehicle = vehicle;

		if (vehicle != null) {
			setCompanyPidx(vehicle.vehicleInfo.mCompanyId, vehicle.vehicleInfo.getProviderId());
		} else {
			setCompanyPidx(-1, -1);
		}
		notifyEvent(BookingManagerEvent.VEHICLE_CHANGED);
	}

	public void setSelectedVoucher(Voucher voucher) {
		mVoucher = voucher;
		notifyEvent(BookingManagerEvent.VOUCHER_CHANGED);
	}

	public void setSharedRideExtras(SharedRideExtras sharedRideExtras) {
		mSharedRideExtras = sharedRideExtras;
		notifyEvent(BookingManagerEvent.SHARE_CHANGED);
	}

	/**
	 * Unlike setExtras, this neither refreshes providers nor checks the current provider.
	 */
	public void setWheelchairs(int wheelchairs) {
		mWheelchairs = wheelchairs;
		notifyEvent(BookingManagerEvent.EXTRA_CHANGED);
	}

	/**
	 * Providers are refreshed because availability can depend on the time; setWhenMode sends the
	 * same event without a refresh.
	 */
	public void setWhen(TaxiWhenTime when) {
		mWhen = when;
		mApp.getProviderManager().updateProviders();
		notifyEvent(BookingManagerEvent.TIME_CHANGED);
	}

	public void setWhenMode(WhenMode mode) {
		mWhenMode = mode;
		notifyEvent(BookingManagerEvent.TIME_CHANGED);
	}

	/**
	 * Wraps the code as the only instruction of a new ClientPaymentInfo, with instruction type 31
	 * built through PaymentHelper and the app's JSON mapper.
	 */
	public void validateETicketCode(String code, final ValidatePaymentInfoCallback callback) {
		ClientPaymentInfo info = new ClientPaymentInfo();
		ETicketPayData payData = new ETicketPayData();
		payData.code = code;

		PaymentInstruction pi = PaymentHelper.makeInstruction(
				31, payData, JSONMapper.getMapper());

		info.instructions.add(pi);
		validatePaymentInfo(info, callback);
	}

	/**
	 * The callback receives a null error when no provider is selected or the request cannot be
	 * built, 0 when the reply cannot be parsed, and the service's code on a failed request.
	 */
	public void validatePaymentInfo(ClientPaymentInfo clientPaymentInfo, final ValidatePaymentInfoCallback callback) {
		if (getProviderListItem() != null) {

			try {
				JSONResponseListener listener = new JSONResponseListener() {
					@Override
					public void handleSuccess(String response, Object data, JSONObject jso) {
						try {
							// onSuccess is called once for each e-ticket verification in
							// "verify_list"; a list without one calls neither onSuccess nor
							// onFailure.
							PayDataVerifyList list = CommonJSONMapper.get().readValue(jso.getJSONArray("verify_list").toString(), PayDataVerifyList.class);
							for (PayDataVerification responseVerification : list) {
								if (responseVerification instanceof ETicketVerification) {
									callback.onSuccess(((ETicketVerification) responseVerification).result);
								}
							}
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						callback.onFailure(0);
					}

					@Override
					public int handleFailure(String response, Object data, int code) {
						callback.onFailure(code);
						return 0;
					}
				};

				mBookerService.getValidatePayInstruction(clientPaymentInfo, getProviderListItem().mProvider.mDispatchId, listener, null);
			} catch (JSONException e) {
				callback.onFailure(null);
			}
		} else {
			callback.onFailure(null);
		}
	}

	/**
	 * Declared as an inner class so setTimeInMillis can notify the enclosing manager's listeners.
	 * The time is 0 until a setter runs.
	 */
	public class TaxiWhenTime {
		long timeInMillis;
		Calendar mCal;

		/**
		 * Returns a new Calendar each time, so changing it does not change the stored time.
		 */
		public Calendar getCalendar() {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timeInMillis);
			return cal;
		}

		public long getTimeInMillis() {
			return timeInMillis;
		}

		/**
		 * Works on mCal, which starts at the current time and is not updated by setTimeInMillis. A
		 * set call therefore builds on mCal's earlier value and fires no TIME_CHANGED.
		 */
		public void set(int calendarEnum, int field) {
			if (mCal == null)
				mCal = Calendar.getInstance();
			mCal.set(calendarEnum, field);
			timeInMillis = mCal.getTimeInMillis();
		}

		public void setTimeInMillis(long timeInMillis) {
			this.timeInMillis = timeInMillis;
			notifyEvent(BookingManagerEvent.TIME_CHANGED);
		}
	}

	/**
	 * onFailure takes an Integer so that null can mean the request was never sent.
	 */
	public interface ValidatePaymentInfoCallback {
		public void onSuccess(ETicketApi.ResultCode resultCode);
		public void onFailure(Integer errorCode);
	}
}

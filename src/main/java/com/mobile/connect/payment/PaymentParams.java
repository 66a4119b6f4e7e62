/*
 * Holds the data for one payment (amount, currency, scheme, subject, capture method, location,
 * custom identifier and two string maps) and moves it through Android parcels. Customer contact
 * and address details have no fields of their own: their getters and setters read and write fixed
 * keys in the _params map, so they travel with that map through copying and parceling. The
 * package-private constructors validate the core values first. writeToParcel and the parcel
 * constructor must keep the same field order.
 */
package com.mobile.connect.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.connect.exception.PWError;
import com.mobile.connect.exception.PWException;

import java.util.HashMap;
import java.util.Map;

public final class PaymentParams implements PWPaymentParams {

	/**
	 * Keys under which customer details are stored in _params; their getters return an empty
	 * string when a key is absent.
	 */
	protected static final String KEY_GENERIC_ADDRESS_CITY = "generic_address_city";

	protected static final String KEY_GENERIC_ADDRESS_COUNTRY_CODE = "generic_address_country";

	protected static final String KEY_GENERIC_ADDRESS_STATE = "generic_address_state";

	protected static final String KEY_GENERIC_ADDRESS_STREET = "generic_address_street";

	protected static final String KEY_GENERIC_ADDRESS_ZIP = "generic_address_zip";

	protected static final String KEY_GENERIC_EMAIL = "generic_email";

	protected static final String KEY_GENERIC_FAMILY_NAME = "generic_family_name";

	protected static final String KEY_GENERIC_GIVEN_NAME = "generic_given_name";

	protected static final String KEY_GENERIC_IP = "generic_ip";
	
	/**
	 * Android rebuilds instances from a parcel through this public static field, which hands off
	 * to the private parcel constructor.
	 */
	public static final Parcelable.Creator<PaymentParams> CREATOR = new Parcelable.Creator<PaymentParams>() {
		public PaymentParams createFromParcel(Parcel in) {
			return new PaymentParams(in);
		}

		public PaymentParams[] newArray(int size) {
			return new PaymentParams[size];
		}
	};

	private PWCaptureMethod _captureMethod;

	/**
	 * Extra key-value entries kept apart from _params. addCriterion writes straight into this map,
	 * and it is copied, not shared, when details are taken over from another instance.
	 */
	private Map<String, String> _criterions;

	private String _customIdentifier;

	private PWPaymentScheme _scheme;

	/**
	 * Shared by the customer detail accessors and returned live by getParams, so changes made
	 * through the returned map show up in every customer getter.
	 */
	private Map<String, String> _params;

	private double _amount;

	private String _subject;

	private PWCurrency _currency;

	private PWPaymentLocation _location;

	/**
	 * Takes over location, capture method, custom identifier, customer details and criterions from
	 * another instance; the calling constructor has already set amount, currency, subject and
	 * scheme. Because the source getters return an empty string for absent keys, a source without
	 * a city yields a city entry of "" here rather than no entry.
	 */
	private void copyGenericPaymentDetails(PWPaymentParams paymentParams) {
		setPaymentLocation(paymentParams.getPaymentLocation());
		setCaptureMethod(paymentParams.getCaptureMethod());
		setCustomIdentifier(paymentParams.getCustomIdentifier());
		setCustomerAddressCity(paymentParams.getCustomerAddressCity());
		setCustomerAddressCountryCode(paymentParams
				.getCustomerAddressCountryCode());
		setCustomerAddressState(paymentParams.getCustomerAddressState());
		setCustomerAddressStreet(paymentParams.getCustomerAddressStreet());
		setCustomerAddressZip(paymentParams.getCustomerAddressZip());
		setCustomerEmail(paymentParams.getCustomerEmail());
		setCustomerIP(paymentParams.getCustomerIP());
		setCustomerGivenName(paymentParams.getCustomerGivenName());
		setCustomerFamilyName(paymentParams.getCustomerFamilyName());
		// A new map, so criterions added later on either instance do not affect the other.
		_criterions = new HashMap<String, String>(paymentParams.getCriterions());
	}

	@Override
	public void addCriterion(String key, String value) {
		_criterions.put(key, value);
	}

	/**
	 * Reports no special contents such as file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	@Override
	public double getAmount() {
		return _amount;
	}

	@Override
	public PWCaptureMethod getCaptureMethod() {
		return _captureMethod;
	}

	@Override
	public Map<String, String> getCriterions() {
		return _criterions;
	}

	@Override
	public PWCurrency getCurrency() {
		return _currency;
	}

	@Override
	public String getCustomIdentifier() {
		return _customIdentifier;
	}

	@Override
	public String getCustomerAddressCity() {
		// Checked with containsKey so that a missing entry gives "" instead of null.
		if (getParams().containsKey(KEY_GENERIC_ADDRESS_CITY)) {
			return getParams().get(KEY_GENERIC_ADDRESS_CITY);
		}
		return "";
	}

	@Override
	public String getCustomerAddressCountryCode() {
		if (getParams().containsKey(KEY_GENERIC_ADDRESS_COUNTRY_CODE)) {
			return getParams().get(KEY_GENERIC_ADDRESS_COUNTRY_CODE);
		}
		return "";
	}

	@Override
	public String getCustomerAddressState() {
		if (getParams().containsKey(KEY_GENERIC_ADDRESS_STATE)) {
			return getParams().get(KEY_GENERIC_ADDRESS_STATE);
		}
		return "";
	}

	@Override
	public String getCustomerAddressStreet() {
		if (getParams().containsKey(KEY_GENERIC_ADDRESS_STREET)) {
			return getParams().get(KEY_GENERIC_ADDRESS_STREET);
		}
		return "";
	}

	@Override
	public String getCustomerAddressZip() {
		if (getParams().containsKey(KEY_GENERIC_ADDRESS_ZIP)) {
			return getParams().get(KEY_GENERIC_ADDRESS_ZIP);
		}
		return "";
	}

	@Override
	public String getCustomerEmail() {
		if (getParams().containsKey(KEY_GENERIC_EMAIL)) {
			return getParams().get(KEY_GENERIC_EMAIL);
		}
		return "";
	}

	@Override
	public String getCustomerFamilyName() {
		if (getParams().containsKey(KEY_GENERIC_FAMILY_NAME)) {
			return getParams().get(KEY_GENERIC_FAMILY_NAME);
		}
		return "";
	}

	@Override
	public String getCustomerGivenName() {
		if (getParams().containsKey(KEY_GENERIC_GIVEN_NAME)) {
			return getParams().get(KEY_GENERIC_GIVEN_NAME);
		}
		return "";
	}

	@Override
	public String getCustomerIP() {
		if (getParams().containsKey(KEY_GENERIC_IP)) {
			return getParams().get(KEY_GENERIC_IP);
		}
		return "";
	}

	@Override
	public Map<String, String> getParams() {
		return _params;
	}

	@Override
	public PWPaymentLocation getPaymentLocation() {
		return _location;
	}

	@Override
	public PWPaymentScheme getScheme() {
		return _scheme;
	}

	@Override
	public String getSubject() {
		return _subject;
	}

	public void setCaptureMethod(PWCaptureMethod captureMethod) {
		// Null falls back to PWUnknownCaptureMethod, so after this setter _captureMethod does not
		// hold null.
		if (captureMethod == null) {
			this._captureMethod = PWCaptureMethod.PWUnknownCaptureMethod;
		} else {
			this._captureMethod = captureMethod;
		}
	}

	@Override
	public void setCustomIdentifier(String customIdentifier) {
		// Strips every character outside ASCII letters and digits, for example "AB-12 x" becomes
		// "AB12x"; null is stored as null.
		this._customIdentifier = customIdentifier != null ? customIdentifier
				.replaceAll("[^0-9a-zA-Z]", "") : customIdentifier;
	}

	@Override
	public void setCustomerAddressCity(String customerAddressCity) {
		// Removing first means a null argument clears the entry instead of leaving an old value;
		// every customer setter below follows the same pattern.
		getParams().remove(KEY_GENERIC_ADDRESS_CITY);
		if (customerAddressCity != null) {
			getParams().put(KEY_GENERIC_ADDRESS_CITY, customerAddressCity);
		}
	}

	@Override
	public void setCustomerAddressCountryCode(String customerAddressCountryCode) {
		getParams().remove(KEY_GENERIC_ADDRESS_COUNTRY_CODE);
		if (customerAddressCountryCode != null) {
			getParams().put(KEY_GENERIC_ADDRESS_COUNTRY_CODE,
					customerAddressCountryCode);
		}
	}

	@Override
	public void setCustomerAddressState(String customerAddressState) {
		getParams().remove(KEY_GENERIC_ADDRESS_STATE);
		if (customerAddressState != null) {
			getParams().put(KEY_GENERIC_ADDRESS_STATE, customerAddressState);
		}
	}

	@Override
	public void setCustomerAddressStreet(String customerAddressStreet) {
		getParams().remove(KEY_GENERIC_ADDRESS_STREET);
		if (customerAddressStreet != null) {
			getParams().put(KEY_GENERIC_ADDRESS_STREET, customerAddressStreet);
		}
	}

	@Override
	public void setCustomerAddressZip(String customerAddressZip) {
		getParams().remove(KEY_GENERIC_ADDRESS_ZIP);
		if (customerAddressZip != null) {
			getParams().put(KEY_GENERIC_ADDRESS_ZIP, customerAddressZip);
		}
	}

	@Override
	public void setCustomerEmail(String customerEmail) {
		getParams().remove(KEY_GENERIC_EMAIL);
		if (customerEmail != null) {
			getParams().put(KEY_GENERIC_EMAIL, customerEmail);
		}
	}

	@Override
	public void setCustomerFamilyName(String customerFamilyName) {
		getParams().remove(KEY_GENERIC_FAMILY_NAME);
		if (customerFamilyName != null) {
			getParams().put(KEY_GENERIC_FAMILY_NAME, customerFamilyName);
		}
	}

	@Override
	public void setCustomerGivenName(String customerGivenName) {
		getParams().remove(KEY_GENERIC_GIVEN_NAME);
		if (customerGivenName != null) {
			getParams().put(KEY_GENERIC_GIVEN_NAME, customerGivenName);
		}
	}

	@Override
	public void setCustomerIP(String customerIP) {
		getParams().remove(KEY_GENERIC_IP);
		if (customerIP != null) {
			getParams().put(KEY_GENERIC_IP, customerIP);
		}
	}

	@Override
	public void setPaymentLocation(PWPaymentLocation paymentLocation) {
		// Null is replaced by a default PaymentLocation, so getPaymentLocation does not return
		// null after this call.
		if (paymentLocation == null) {
			_location = new PaymentLocation();
		} else {
			_location = paymentLocation;
		}
	}

	@Override
	public void setSubject(String subject) {
		// Stored as given; the 100-character cut applies only in the constructor.
		this._subject = subject;
	}

	/**
	 * Validates before any field is set. The amount must be zero or more (a negative amount or NaN
	 * fails the comparison), and currency and scheme must be non-null, each check reporting its
	 * own PWError. Both maps start empty, location is a default PaymentLocation and capture method
	 * is unknown.
	 */
	PaymentParams(double amount, PWCurrency currency, PWPaymentScheme scheme,
			String subject) throws PWException {
		PWException.checkArgument(amount >= 0,
				PWError._getPaymentParamNotProvidedError());
		PWException.checkNotNull(currency,
				PWError._getPaymentParamsCurrenyError());
		PWException.checkNotNull(scheme,
				PWError._getPaymentParamsPaymentMethodError());

		this._scheme = scheme;
		this._params = new HashMap<String, String>();
		this._amount = amount;
		this._subject = "";
		// Null becomes an empty subject and longer text is cut to its first 100 characters, so a
		// 150-character subject keeps characters 0 to 99.
		if (subject != null) {
			this._subject = (subject.length() > 100) ? subject.substring(0, 100)
					: subject;
		}
		this._currency = currency;
		this._location = new PaymentLocation();
		this._captureMethod = PWCaptureMethod.PWUnknownCaptureMethod;
		this._criterions = new HashMap<String, String>();
	}

	/**
	 * Runs the full validation with the other instance's amount, currency and subject but the
	 * given scheme, then copies its remaining generic details.
	 */
	PaymentParams(PWPaymentParams extendedParams, PWPaymentScheme scheme)
			throws PWException {
		this(extendedParams.getAmount(), extendedParams.getCurrency(), scheme,
				extendedParams.getSubject());
		copyGenericPaymentDetails(extendedParams);
	}

	/**
	 * Reads values in exactly the sequence writeToParcel writes them. Each map is preceded by its
	 * entry count, and a count of 0 leaves the map empty.
	 */
	private PaymentParams(Parcel in) {
		// Order is important!
		_currency = in.readParcelable(PWCurrency.class.getClassLoader());

		_subject = in.readString();
		_amount = in.readDouble();
		_scheme = in.readParcelable(PWPaymentScheme.class.getClassLoader());

		int paramsCount = in.readInt();
		this._params = new HashMap<String, String>();
		for (int index = 0; index < paramsCount; index++) {
			String key = in.readString();
			String value = in.readString();
			_params.put(key, value);
		}

		int criterionsCount = in.readInt();
		this._criterions = new HashMap<String, String>();
		for (int index = 0; index < criterionsCount; index++) {
			String key = in.readString();
			String value = in.readString();
			_criterions.put(key, value);
		}

		_location = in.readParcelable(PaymentLocation.class.getClassLoader());
		_captureMethod = in.readParcelable(PWCaptureMethod.class
				.getClassLoader());
		_customIdentifier = in.readString();
	}

	/**
	 * Each map is written as a count followed by alternating key and value strings; iteration
	 * order does not matter because the reader refills a HashMap.
	 */
	public void writeToParcel(Parcel out, int flags) {
		// Order is important!
		out.writeParcelable(_currency, 0);
		out.writeString(_subject);
		out.writeDouble(_amount);
		out.writeParcelable(_scheme, 0);

		int paramsCount = _params.size();
		out.writeInt(paramsCount);
		if (paramsCount > 0) {
			for (Map.Entry<String, String> entry : _params.entrySet()) {
				out.writeString(entry.getKey());
				out.writeString(entry.getValue());
			}
		}

		int criterionsCount = _criterions.size();
		out.writeInt(criterionsCount);
		if (criterionsCount > 0) {
			for (Map.Entry<String, String> entry : _criterions.entrySet()) {
				out.writeString(entry.getKey());
				out.writeString(entry.getValue());
			}
		}

		// These last three must stay after the maps to match the reader.
		out.writeParcelable(_location, 0);
		out.writeParcelable(_captureMethod, 0);
		out.writeString(_customIdentifier);
	}
}

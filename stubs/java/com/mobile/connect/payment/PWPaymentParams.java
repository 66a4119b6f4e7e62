// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): the
// payment request contract that the vendored PaymentParams implements. Customer details and the
// scheme's own entries live in the getParams() map.
package com.mobile.connect.payment;

import android.os.Parcelable;

import java.util.Map;

public interface PWPaymentParams extends Parcelable {

	double getAmount();

	PWCurrency getCurrency();

	String getSubject();

	void setSubject(String subject);

	PWPaymentScheme getScheme();

	Map<String, String> getParams();

	Map<String, String> getCriterions();

	void addCriterion(String key, String value);

	PWCaptureMethod getCaptureMethod();

	String getCustomIdentifier();

	void setCustomIdentifier(String customIdentifier);

	PWPaymentLocation getPaymentLocation();

	void setPaymentLocation(PWPaymentLocation paymentLocation);

	String getCustomerAddressCity();

	void setCustomerAddressCity(String customerAddressCity);

	String getCustomerAddressCountryCode();

	void setCustomerAddressCountryCode(String customerAddressCountryCode);

	String getCustomerAddressState();

	void setCustomerAddressState(String customerAddressState);

	String getCustomerAddressStreet();

	void setCustomerAddressStreet(String customerAddressStreet);

	String getCustomerAddressZip();

	void setCustomerAddressZip(String customerAddressZip);

	String getCustomerEmail();

	void setCustomerEmail(String customerEmail);

	String getCustomerFamilyName();

	void setCustomerFamilyName(String customerFamilyName);

	String getCustomerGivenName();

	void setCustomerGivenName(String customerGivenName);

	String getCustomerIP();

	void setCustomerIP(String customerIP);
}

// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here): results
// of the requests made through the provider service.
package com.oppwa.mobile.connect.provider;

import com.oppwa.mobile.connect.exception.PaymentError;
import com.oppwa.mobile.connect.payment.BrandsValidation;
import com.oppwa.mobile.connect.payment.CheckoutInfo;
import com.oppwa.mobile.connect.payment.ImagesRequest;

public interface ITransactionListener {

	void brandsValidationRequestSucceeded(BrandsValidation brandsValidation);

	void brandsValidationRequestFailed(PaymentError paymentError);

	void imagesRequestSucceeded(ImagesRequest imagesRequest);

	void imagesRequestFailed();

	void paymentConfigRequestSucceeded(CheckoutInfo checkoutInfo);

	void paymentConfigRequestFailed(PaymentError paymentError);

	void transactionCompleted(Transaction transaction);

	void transactionFailed(Transaction transaction, PaymentError paymentError);
}

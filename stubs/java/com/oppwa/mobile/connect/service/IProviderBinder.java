// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here): what
// ConnectService's binder offers.
package com.oppwa.mobile.connect.service;

import com.oppwa.mobile.connect.exception.PaymentException;
import com.oppwa.mobile.connect.provider.Connect;
import com.oppwa.mobile.connect.provider.ITransactionListener;
import com.oppwa.mobile.connect.provider.Transaction;

public interface IProviderBinder {

	void initializeProvider(Connect.ProviderMode mode) throws PaymentException;

	void addTransactionListener(ITransactionListener listener);

	void registerTransaction(Transaction transaction) throws PaymentException;
}

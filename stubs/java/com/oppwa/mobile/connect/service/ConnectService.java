// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here). Card
// payments are a paid service that cannot be reached here: every transaction registered is refused,
// its listeners told through transactionFailed on the main thread, as a reply from the provider
// would be. Apps declare this service in their manifest.
package com.oppwa.mobile.connect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.oppwa.mobile.connect.exception.PaymentError;
import com.oppwa.mobile.connect.exception.PaymentException;
import com.oppwa.mobile.connect.provider.Connect;
import com.oppwa.mobile.connect.provider.ITransactionListener;
import com.oppwa.mobile.connect.provider.Transaction;

import java.util.ArrayList;
import java.util.List;

public class ConnectService extends Service {

	private final ProviderBinder binder = new ProviderBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private static class ProviderBinder extends Binder implements IProviderBinder {

		private final List<ITransactionListener> listeners = new ArrayList<>();
		private final Handler handler = new Handler(Looper.getMainLooper());
		private Connect.ProviderMode mode;

		@Override
		public void initializeProvider(Connect.ProviderMode mode) throws PaymentException {
			this.mode = mode;
		}

		@Override
		public void addTransactionListener(ITransactionListener listener) {
			listeners.add(listener);
		}

		@Override
		public void registerTransaction(final Transaction transaction) throws PaymentException {
			if (mode == null) {
				throw new PaymentException(new PaymentError("Provider not initialized", "initializeProvider was not called"));
			}
			final PaymentError error = new PaymentError("Transaction refused", "Card payments are not available (" + mode + " mode)");
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (ITransactionListener listener : listeners) {
						listener.transactionFailed(transaction, error);
					}
				}
			});
		}
	}
}

/*
 * Drives the payment SDK's ConnectService to turn card details into a registered transaction.
 * bindAndStartService starts and binds the service, initializes the provider in live or test mode
 * from appKeys.live and registers this object as transaction listener. createToken then registers
 * a Transaction, and transactionCompleted or transactionFailed reports its outcome to the stored
 * token callback. Shared state: isBound turns true as soon as binding is requested, providerBinder
 * exists only between connect and disconnect, and tokenCallback holds just the latest createToken
 * caller. createToken must follow onPeachServiceConnected.
 */
package com.cyridor.app.payment.gateway.peach2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.oppwa.mobile.connect.exception.PaymentError;
import com.oppwa.mobile.connect.exception.PaymentException;
import com.oppwa.mobile.connect.payment.BrandsValidation;
import com.oppwa.mobile.connect.payment.CheckoutInfo;
import com.oppwa.mobile.connect.payment.ImagesRequest;
import com.oppwa.mobile.connect.payment.card.CardPaymentParams;
import com.oppwa.mobile.connect.provider.Connect;
import com.oppwa.mobile.connect.provider.ITransactionListener;
import com.oppwa.mobile.connect.provider.Transaction;
import com.oppwa.mobile.connect.service.ConnectService;
import com.oppwa.mobile.connect.service.IProviderBinder;
import com.cyridor.app.payment.gateway.peach.PeachGateway;

public class Peach2ServiceManager implements ITransactionListener {
    boolean isBound = false;
    private Context context;
    private IProviderBinder providerBinder;
    private PeachServiceCreateTokenCallback tokenCallback;
    private PeachGateway.PeachAppKeys appKeys;
    private Peach2ServiceManager manager;
    private ServiceConnection serviceConnection;

    public Peach2ServiceManager(Context ctx) {
        this.context = ctx;
        this.manager = this;
    }

    public void bindAndStartService(final PeachServiceStartCallback callback, final PeachGateway.PeachAppKeys appKeys) {
        if (!isBound) {
            this.appKeys = appKeys;
            // The flag means binding was requested, not that the service is connected, so it stays
            // true if the connection or provider initialization fails.
            isBound = true;

            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    providerBinder = (IProviderBinder) service;

                    try {
                        // If provider initialization throws, only the failure callback runs: no
                        // listener is added, and the binder stays assigned.
                        providerBinder.initializeProvider(appKeys.live ? Connect.ProviderMode.LIVE : Connect.ProviderMode.TEST);
                    } catch (PaymentException e) {
                        e.printStackTrace();
                        callback.onPeachServiceConnectFailed();
                        return;
                    }
                    // The manager field is used because this inside the anonymous
                    // ServiceConnection refers to the connection, not the listener.
                    providerBinder.addTransactionListener(manager);
                    callback.onPeachServiceConnected();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    callback.onPeachServiceDisconnected();
                    // After this, providerBinder is null. createToken would then throw a
                    // NullPointerException, which its PaymentException catch does not handle.
                    providerBinder = null; // release resources
                }
            };

            Intent connectIntent = new Intent(context, ConnectService.class);
            context.startService(connectIntent);
            // startService plus bindService keeps the service running until stopService is called,
            // even after unbinding.
            context.bindService(connectIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void createToken(PeachServiceCreateTokenCallback callback, String cardholder, String cardTypeKeyword, String cardNumber, String expirationYear,
                            String expirationMonth, String CSC) {
        // A later createToken call overwrites this field, so results of any earlier pending
        // transaction are reported to the newer callback.
        this.tokenCallback = callback;

        try {
            // The checkout id comes from the stored app keys. Note that the SDK constructor takes
            // the expiry month before the year, unlike this method's parameters.
            CardPaymentParams paymentParams = new CardPaymentParams(appKeys.checkout_id, cardTypeKeyword, cardNumber, cardholder, expirationMonth, expirationYear, CSC);
            Transaction transaction = new Transaction(paymentParams);
            providerBinder.registerTransaction(transaction);
        } catch (PaymentException e) {
            e.printStackTrace();
            // The caller gets only the fixed reason "Failed"; the exception detail goes to the
            // stack trace.
            this.tokenCallback.onTokenCreationFailed("Failed");
        }
    }

    public boolean isBound() {
        return isBound;
    }

    /**
     * The brands, images and payment-config listener callbacks are empty, so those SDK events are
     * ignored.
     */
    @Override
    public void brandsValidationRequestSucceeded(BrandsValidation brandsValidation) {

    }

    @Override
    public void brandsValidationRequestFailed(PaymentError paymentError) {

    }

    @Override
    public void imagesRequestSucceeded(ImagesRequest imagesRequest) {

    }

    @Override
    public void imagesRequestFailed() {

    }

    @Override
    public void paymentConfigRequestSucceeded(CheckoutInfo checkoutInfo) {

    }

    @Override
    public void paymentConfigRequestFailed(PaymentError paymentError) {

    }

    @Override
    public void transactionCompleted(Transaction transaction) {
        // The reported token is the checkout id from the transaction's params, the same
        // appKeys.checkout_id passed in createToken.
        tokenCallback.onTokenCreated(transaction.getPaymentParams().getCheckoutId());
    }

    @Override
    public void transactionFailed(Transaction transaction, PaymentError paymentError) {
        Log.d(Peach2ServiceManager.class.getName(), "Transaction failed: " + paymentError.getErrorMessage());
        // The log records the error message, while the callback receives the error info.
        tokenCallback.onTokenCreationFailed(paymentError.getErrorInfo());
    }


    public void unbindAndStopService() {
        if (isBound) {
            // unbindService needs the same ServiceConnection created when binding, which is why it
            // is kept in a field.
            context.unbindService(serviceConnection);
            context.stopService(new Intent(context, ConnectService.class));
            isBound = false;
        }
    }

    /**
     * Results of a single createToken call arrive here, on exactly one of the two methods.
     */
    public interface PeachServiceCreateTokenCallback {
        void onTokenCreated(String token);

        void onTokenCreationFailed(String reason);
    }

    /**
     * Receives connection events from bindAndStartService; a failure reports provider
     * initialization errors, not binding errors.
     */
    public interface PeachServiceStartCallback {
        void onPeachServiceConnected();

        void onPeachServiceDisconnected();

        void onPeachServiceConnectFailed();
    }
}

/*
 * Forwards card payment requests: accepting or denying a payment, registering, unregistering and
 * listing cards, and reading payment history, receipts, requests, state, processor data and a
 * public key. Every method passes the caller's JSONObject unchanged to the inherited doGet or
 * doPost, with a JSONCardPayInterface.Method name, the listener and userData, so the caller builds
 * the whole body. Calls that change state (accept, deny, register, unregister) use doPost, and
 * reads use doGet. Nothing is built or checked here, so no JSONException can arise in this class.
 */
package com.cyridor.services;

import com.cyridor.devicetracker.protocol.json.JSONCardPayInterface;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.JSONTCService;
import com.cyridor.web.NetErrorHandler;

import org.json.JSONObject;

public class PaymentService extends JSONTCService implements JSONCardPayInterface {
    public PaymentService(NetErrorHandler errorHandler) {
        super(errorHandler);
    }

    /**
     * Accept and deny take the same payment summary and differ only in the method name.
     */
    public void doAcceptPayment(JSONObject paySummary,   JSONResponseListener jsonResponseListener, Object userData)
    {
        doPost(JSONCardPayInterface.Method.POST_ACCEPT_PAYMENT.name, paySummary, jsonResponseListener, userData);
    }

    public void doDenyPayment(JSONObject paySummary,   JSONResponseListener jsonResponseListener, Object userData)
    {
        doPost(JSONCardPayInterface.Method.POST_DENY_PAYMENT.name, paySummary, jsonResponseListener, userData);
    }

    public void doGetRegisteredCards(JSONObject payload,   JSONResponseListener jsonResponseListener, Object userData)
    {
        doGet(JSONCardPayInterface.Method.GET_REGISTERED_CARD.name, payload, jsonResponseListener, userData);
    }

    public void doRegisterCard(JSONObject payload,   JSONResponseListener jsonResponseListener, Object userData)
    {
        doPost(JSONCardPayInterface.Method.POST_REGISTER_CARD.name, payload, jsonResponseListener, userData);
    }

    public void doUnRegisterCard(JSONObject payload,   JSONResponseListener jsonResponseListener, Object userData)
    {
        doPost(JSONCardPayInterface.Method.POST_UNREGISTER_CARD.name, payload, jsonResponseListener, userData);
    }

    /**
     * This and the four read methods after it share one shape: the payload goes out through doGet
     * unchanged.
     */
    public void getPaymentHistory(JSONObject payload, JSONResponseListener responseListener, Object userData){
        doGet(JSONCardPayInterface.Method.GET_PAYMENT_HISTORY.name,payload,responseListener, userData);
    }

    public void getPaymentReceipt(JSONObject payload, JSONResponseListener responseListener, Object userData){
        doGet(JSONCardPayInterface.Method.GET_PAYMENT_RECEIPT.name,payload,responseListener, userData);
    }

    public void getPaymentRequest(JSONObject payload, JSONResponseListener responseListener, Object userData){
        doGet(JSONCardPayInterface.Method.GET_PAYMENT_REQUEST.name,payload,responseListener, userData);
    }

    public void getPaymentState(JSONObject payload, JSONResponseListener responseListener, Object userData){
        doGet(JSONCardPayInterface.Method.GET_PAYMENT_STATE.name,payload,responseListener, userData);
    }

    public void getProcessorData(JSONObject payload, JSONResponseListener responseListener, Object userData){
        doGet(JSONCardPayInterface.Method.GET_PROCESSOR_DATA.name,payload,responseListener, userData);
    }

    public void getPublicKey(JSONObject payload, JSONResponseListener responseListener, Object userData){
        doGet(JSONCardPayInterface.Method.GET_PUBLIC_KEY.name,payload,responseListener, userData);
    }


    @Override
    protected String getServiceURL() {
        return ServiceSetup.getURL("/TaxiServer/payment");
    }
}

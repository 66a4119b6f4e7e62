/*
 * Registers a card with a bound payment service and turns the result into token data for the app.
 * init fills the supported card types and parses the app keys from JSON. It then restarts the
 * service through Peach2ServiceManager and reports to the GatewayInitCallback once the service
 * connects. registerCard splits the expiry, maps the card type to a keyword and asks the manager
 * for a token. On success it builds a PeachCardToken from the app keys and the returned checkout
 * id and passes it through TokenDataBuilder. registerCard depends on init having run first,
 * because both the keys and the service binding come from it.
 */
package com.cyridor.app.payment.gateway.peach2;

import android.app.Activity;
import android.content.Context;

import com.cyridor.app.payment.gateway.CardTokenizerCallback;
import com.cyridor.app.payment.gateway.GatewayId;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.TokenDataBuilder;
import com.cyridor.app.payment.gateway.peach.PeachGateway;
import com.cyridor.app.payment.util.CardTypeParser;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.common.data.peach.PeachCardToken;
import com.cyridor.devicetracker.datatypes.BaseClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;

public class Peach2Gateway implements PaymentGateway {

    /**
     * Both constants are read from the PEACHPAYMENTS entry once, at class load; GATEWAY tags every
     * token built in registerCard.
     */
    public static final int GATEWAY = GatewayId.PEACHPAYMENTS.getId();
    public static final boolean REQUIRES_CSC = GatewayId.PEACHPAYMENTS.getRequiresCSC();

    private PeachGateway.PeachAppKeys appKeys;

    public HashSet<CardTypeParser.CardType> cardTypes = new HashSet<>();
    /**
     * Holds the keyword sent to the service for each card type; it covers the same five types that
     * init adds, and a type missing from it makes get return null, which is then passed on as the
     * keyword.
     */
    private HashMap<CardTypeParser.CardType, String> cardTypeToPeachFormat = new HashMap<>();
    CardTypeParser mCardTypeParser = new CardTypeParser();
    Peach2ServiceManager mPeachServiceManager;

    /**
     * Set to this in the constructor so the anonymous start callback in init can hand this gateway
     * object to gatewayInitialized.
     */
    private Peach2Gateway gateway;

    public Peach2Gateway(Context context){
        mPeachServiceManager = new Peach2ServiceManager(context);
        initCardTypeHashMap();
        gateway = this;
    }

    @Override
    public HashSet<CardTypeParser.CardType> getCardTypes() {
        return this.cardTypes;
    }


    /**
     * A null parse result throws before any service work starts, so the callback is not invoked at
     * all in that case. Because cardTypes is a HashSet, calling init again does not add duplicate
     * types.
     */
    public void init(Activity activity, String data, final GatewayInitCallback callback) throws Exception {

        cardTypes.add(CardTypeParser.CardType.Visa);
        cardTypes.add(CardTypeParser.CardType.MasterCard);
        cardTypes.add(CardTypeParser.CardType.DinersClub);
        cardTypes.add(CardTypeParser.CardType.JCB);
        cardTypes.add(CardTypeParser.CardType.AmericanExpress);

        appKeys = JSONMapper.readValue(data, PeachGateway.PeachAppKeys.class);

        if (appKeys == null) {
            throw new Exception("Failed to parse Peach app keys");
        }

        // The manager's bindAndStartService does nothing while it is already bound, so unbinding
        // first makes a repeated init bind again with the newly parsed keys.
        mPeachServiceManager.unbindAndStopService();
        mPeachServiceManager.bindAndStartService(new Peach2ServiceManager.PeachServiceStartCallback() {
            @Override
            public void onPeachServiceConnected() {
                callback.gatewayInitialized(gateway);
            }

            @Override
            public void onPeachServiceDisconnected() {
                // Unbinding here also clears the manager's bound flag, which lets a later init
                // bind again.
                mPeachServiceManager.unbindAndStopService();
            }

            @Override
            public void onPeachServiceConnectFailed() {
                callback.gatewayFailedToInitialize();
            }
        }, this.appKeys);
    }

    public void initCardTypeHashMap() {
        this.cardTypeToPeachFormat.put(CardTypeParser.CardType.Visa, "VISA");
        this.cardTypeToPeachFormat.put(CardTypeParser.CardType.MasterCard, "MASTER");
        this.cardTypeToPeachFormat.put(CardTypeParser.CardType.DinersClub, "DINERS");
        this.cardTypeToPeachFormat.put(CardTypeParser.CardType.JCB, "JCB");
        this.cardTypeToPeachFormat.put(CardTypeParser.CardType.AmericanExpress, "AMEX");
    }

    public void registerCard(final BaseClient userProfile, int companyId, String cardholder,
                             String cardNumber, String expires, String CSC, ArrayList<IdCard> idCards,
                             final CardTokenizerCallback callback){

        try {
            String expirationMonth = null;
            String expirationYear = null;
            Calendar now = Calendar.getInstance();
            // Only a five-character "MM/YY" is split; any other value leaves month and year null,
            // and they are still sent to createToken. The year takes the first two digits of the
            // current four-digit year, then YY, so with a current year starting "20", "08/31"
            // gives month "08" and year "2031".
            if (expires != null && expires.length() == 5) {
                // Expires: "MM/YY"
                expirationYear = Integer.toString(now.get(Calendar.YEAR)).substring(0,2) +
                        expires.substring(3,5);
                expirationMonth = expires.substring(0,2);
            }

            // The card type is detected from the number against the current cardTypes set and then
            // translated through cardTypeToPeachFormat. The token arrives later, through this
            // callback rather than as a return value.
            this.mPeachServiceManager.createToken(new Peach2ServiceManager.PeachServiceCreateTokenCallback() {
                @Override
                public void onTokenCreated(String token) {
                    //token is checkout ID
                    try {
                        // The app keys are checked again at callback time and the method returns
                        // early, so onSuccess is never reached without keys.
                        if (appKeys == null) {
                            callback.onFailure(new Exception("Unable to tokenize, couldn't find app keys"));
                            return;
                        }
                        PeachCardToken peachToken;
                        peachToken = new PeachCardToken();
                        // id is left empty; the service's result is carried only in checkout_id,
                        // next to the three key values copied from appKeys.
                        peachToken.id = "";
                        peachToken.app_id = appKeys.app_id;
                        peachToken.app_profile_token = appKeys.app_profile_token;
                        peachToken.merchant_entity_id = appKeys.merchant_entity_id;
                        peachToken.checkout_id = token;

                        String tokenData = JSONMapper.writeString(peachToken);
                        callback.onSuccess(TokenDataBuilder.buildFromToken(userProfile, tokenData, GATEWAY));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(e);
                    }
                }

                @Override
                public void onTokenCreationFailed(String reason) {
                    callback.onFailure(new Exception("Unable to tokenize: " + reason));
                }
            }, cardholder,
                    this.cardTypeToPeachFormat.get(CardTypeParser.CardType.getCardType(cardNumber, this.cardTypes)),
                    cardNumber, expirationYear, expirationMonth, CSC);

        } catch(Exception e) {
            // Exceptions thrown synchronously while setting up the request end here and are
            // rewrapped with only their message, so the original exception type and stack are not
            // passed on.
            callback.onFailure(new Exception(e.getMessage()));
        }
    }

    public boolean requiresCSC() {
        return REQUIRES_CSC;
    }

    @Override
    public void setCardTypes(HashSet<CardTypeParser.CardType> types) {
        // The given set replaces the current one. A later init adds its five types into that same
        // set.
        this.cardTypes = types;
    }

    public void unbindAndStopService() {
        // The bound check means calling this when nothing is bound does nothing.
        if (this.mPeachServiceManager.isBound()) {
            this.mPeachServiceManager.unbindAndStopService();
        }
    }

}

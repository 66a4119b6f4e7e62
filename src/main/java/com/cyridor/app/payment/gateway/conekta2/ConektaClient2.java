/*
 * Provides a card gateway client built on the Conekta Android SDK, the same as the CONEKTA client
 * except that it requests API version 2.0.0 and reports the CONEKTA2 processor id. init configures
 * the SDK's public key, API version and device data, then seeds Visa, MasterCard and American
 * Express. registerCard turns the card fields into an SDK Card and requests a token. The SDK
 * listener then builds the body with TokenDataBuilder.buildFromConekta and passes it to the
 * tokenizer callback.
 */
package com.cyridor.app.payment.gateway.conekta2;

import android.app.Activity;
import android.content.Context;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.payment.gateway.CardTokenizerCallback;
import com.cyridor.app.payment.gateway.GatewayId;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.TokenDataBuilder;
import com.cyridor.app.payment.util.CardTypeParser;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.BaseClient;

import io.conekta.conektasdk.Card;
import io.conekta.conektasdk.Conekta;
import io.conekta.conektasdk.Token;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONObject;

public class ConektaClient2 extends io.conekta.conektasdk.Conekta implements PaymentGateway {

    /**
     * Taken from GatewayId.CONEKTA2. This id goes into the processor field of every request body
     * built here.
     */
    public static final int GATEWAY = GatewayId.CONEKTA2.getId();
    public static final boolean REQUIRES_CSC = GatewayId.CONEKTA2.getRequiresCSC();

    private static CardTypeParser cardTypeParser = new CardTypeParser();

    Activity activity;
    Context context;
    /**
     * Starts empty and is only filled by init or swapped by setCardTypes. init adds the three
     * default brands to whatever set is current at that moment.
     */
    private HashSet<CardTypeParser.CardType> mCardTypes = new HashSet();

    public ConektaClient2(CyriDorAppBase app) {
        this.context = app;
    }

    @Override
    public HashSet<CardTypeParser.CardType> getCardTypes() {
        return mCardTypes;
    }

    @Override
    public void init(Activity activity, String publicKey, final GatewayInitCallback gatewayInitCallback) {
        // The activity kept here is later used to build the SDK Token in registerCard.
        try {
            this.activity = activity;
            io.conekta.conektasdk.Conekta.setPublicKey(publicKey);
            io.conekta.conektasdk.Conekta.setApiVersion("2.0.0");
            io.conekta.conektasdk.Conekta.collectDevice(activity);
            mCardTypes.add(CardTypeParser.CardType.Visa);
            mCardTypes.add(CardTypeParser.CardType.MasterCard);
            mCardTypes.add(CardTypeParser.CardType.AmericanExpress);
            gatewayInitCallback.gatewayInitialized(this);
        } catch (Exception e){
            gatewayInitCallback.gatewayFailedToInitialize();
        }
    }

    @Override
    public void registerCard(final BaseClient userProfile, final int companyId, String cardholderName, final String cardnumber, String cardexpiration, String cardcvc, ArrayList<IdCard> idCards, final CardTokenizerCallback callback) {
        String cardMonth = "";
        String cardYear = "";

        // Expects mm/yy, so the month is characters 0–1 and the year characters 3–4. Any other
        // length leaves both strings empty. For example, if the current year begins with 20,
        // "11/30" gives month "11" and year "2030".
        if (cardexpiration != null && cardexpiration.length() == 5) {//mm/yy
            cardYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2) + cardexpiration.substring(3, 5);
            cardMonth = cardexpiration.substring(0, 2);
        }

        Card card = new Card(cardholderName, cardnumber, cardcvc, cardMonth, cardYear);

        Token token;
        // Falls back to the no-argument Token constructor when init never stored an activity.
        if (activity != null) {
            token = new Token(activity);
        } else {
            token = new Token();
        }
        // Runs once the SDK returns the token data. A missing id field, or a card number with
        // fewer than four characters, throws inside the try, and the error is passed to onFailure.
        token.onCreateTokenListener(new Token.CreateToken() {
            @Override
            public void onCreateTokenReady(JSONObject data) {
                try {
                    String token = data.getString("id");
                    CardTypeParser.CardType cardType = CardTypeParser.CardType.getCardType(cardnumber, mCardTypes);
                    String last4 = cardnumber.substring(cardnumber.length() - 4);
                    JSONObject postData = TokenDataBuilder.buildFromConekta(userProfile, token, cardType.name(), last4, GATEWAY, companyId);

                    callback.onSuccess(postData);
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        });

        // registerCard returns at once; success or failure is reported later through the listener.
        token.create(card);
    }

    @Override
    public boolean requiresCSC() {
        return REQUIRES_CSC;
    }

    @Override
    public void setCardTypes(HashSet<CardTypeParser.CardType> mCardTypes) {
        // Keeps a reference to the caller's set rather than a copy, so both sides see later edits.
        this.mCardTypes = mCardTypes;
    }
}

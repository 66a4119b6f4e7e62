/*
 * Tokenizes cards through the Stripe Android SDK. The three-argument init creates the Stripe
 * client from the publishable key and fills six supported card types, reporting the result to the
 * GatewayInitCallback. registerCard parses an "MM/YY" expiry, builds a Card, validates it locally
 * and then asks Stripe for a token. The token id goes through TokenDataBuilder to the
 * CardTokenizerCallback. registerCard uses the stripe client set by that init, so that init must
 * run first.
 */
package com.cyridor.app.payment.gateway.stripe;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.payment.gateway.CardTokenizerCallback;
import com.cyridor.app.payment.gateway.GatewayId;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.TokenDataBuilder;
import com.cyridor.app.payment.util.CardTypeParser;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.BaseClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class StripeGateway implements PaymentGateway {

    public static final int GATEWAY = GatewayId.STRIPE.getId();
    public static final boolean REQUIRES_CSC = GatewayId.STRIPE.getRequiresCSC();

    HashSet<CardTypeParser.CardType> cardTypes = new HashSet<CardTypeParser.CardType>();

    private Stripe stripe;
    private String KEY;
    Context context;
    PaymentManager mPaymentManager;

    public StripeGateway(CyriDorAppBase ctx) {
        this.context = ctx;
        // The PaymentManager is taken from the app base object once, at construction.
        this.mPaymentManager = ctx.getPaymentManager();
    }

    @Override
    public HashSet<CardTypeParser.CardType> getCardTypes() {
        return this.cardTypes;
    }

    /**
     * Only stores the key; the Stripe client is created by the other init.
     */
    public void init(String key, boolean areCvvCardsSupported) {

        KEY = key;
    }

    public void registerCard(final BaseClient profile, int companyId,
            String cardholder, String cardNumber, String expires, String CSC,
            ArrayList<IdCard> ids, final CardTokenizerCallback tokenCallback) {
        Calendar cal = Calendar.getInstance();
        String expirationYear;
        int expirationMonth;
        try {
            // The year is the first two digits of the current four-digit year followed by YY, so
            // "08/31" with a current year starting "20" gives "2031". The month is parsed to the
            // int 8.
            expirationYear = Integer.toString(cal.get(Calendar.YEAR))
                    .substring(0, 2) + expires.substring(3, 5);
            expirationMonth = Integer.parseInt(expires.substring(0, 2));

            Card card = new Card(cardNumber, Integer.valueOf(expirationMonth),
                    Integer.valueOf(expirationYear), CSC);

            // Validation runs locally before any network call; an invalid card fails without a
            // toast.
            boolean validation = card.validateCard();
            if (!validation) {
                tokenCallback.onFailure(new Exception("Card not valid"));
            } else {
                // The token result arrives asynchronously, through this TokenCallback.
                stripe.createToken(card, new TokenCallback() {
                    public void onSuccess(Token token) {
                        try {
                            tokenCallback
                            .onSuccess(TokenDataBuilder.buildFromToken(
                                    profile,
                                    token.getId(), GATEWAY));
                        } catch (Exception e) {
                            // A failure while building the token data is reported as a failure,
                            // even though Stripe itself succeeded.
                            tokenCallback.onFailure(e);
                        }
                    }

                    public void onError(Exception error) {
                        tokenCallback.onFailure(error);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception in this method, including a null or short expires, ends here: a toast
            // and a log, and the failure is passed to tokenCallback.
            Toast.makeText(context, "Unable to parse expiration date", 1).show();
            // The toast duration 1 equals Toast.LENGTH_LONG. The same expiry message is shown
            // whatever the actual cause, including a failure from Stripe or Card setup.
            Log.d("Stripe", "Unable to parse expiration date: " + expires);
            tokenCallback.onFailure(e);
        }
    }

    public boolean requiresCSC() {
        return REQUIRES_CSC;
    }

    @Override
    public void setCardTypes(HashSet<CardTypeParser.CardType> types) {
        this.cardTypes = types;
    }

    @Override
    public void init(Activity activity, String pubKey, GatewayInitCallback callback) {
        try {
            // If creating the client throws, no card types are added and only
            // gatewayFailedToInitialize is called.
            stripe = new Stripe(pubKey);
            cardTypes.add(CardTypeParser.CardType.Visa);
            cardTypes.add(CardTypeParser.CardType.MasterCard);
            cardTypes.add(CardTypeParser.CardType.AmericanExpress);
            cardTypes.add(CardTypeParser.CardType.Discover);
            cardTypes.add(CardTypeParser.CardType.JCB);
            cardTypes.add(CardTypeParser.CardType.DinersClub);
            callback.gatewayInitialized(this);
        } catch (Exception e) {
            callback.gatewayFailedToInitialize();
        }
    }
}

/*
 * Adapts the Belvivio SDK to the app's PaymentGateway interface, turning card details into a
 * gateway token. init sets up the process-wide PMManager once and registers two listeners. The SDK
 * then reports through initListener, which calls the stored GatewayInitCallback. registerCard
 * starts an asynchronous token request and parks its callback and client in fields. tokenListener
 * later consumes and clears them, so only one registration can be pending per instance. init must
 * succeed before registerCard, which otherwise fails at once.
 */
package com.cyridor.app.payment.gateway.belvivio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.belvivio.android.factory.PMFactory;
import com.belvivio.android.factory.PMPaymentMethod;
import com.belvivio.android.factory.PMPaymentParams;
import com.belvivio.android.listener.PMGenerateTokenListener;
import com.belvivio.android.listener.PMInitListener;
import com.belvivio.android.service.PMError;
import com.belvivio.android.service.PMManager;
import com.belvivio.android.service.PMService;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the Belvivio SDK. PMManager state is process-wide, so the SDK is configured only on the
 * first init.
 */
public class Belvivio implements PaymentGateway {
	public final static int GATEWAY = GatewayId.BELVIVIO.getId();
    public final static boolean REQUIRES_CSC = GatewayId.BELVIVIO.getRequiresCSC();

	/**
	 * Passed to both PMManager.init and generateToken, so setup and token requests use the same
	 * service mode.
	 */
	private static PMService.ServiceMode MODE = PMService.ServiceMode.TEST;
	private String key;
	/**
	 * Filled only by the init call that sets up the SDK; setCardTypes replaces the whole set.
	 */
	HashSet<CardTypeParser.CardType> cardTypes = new HashSet<CardTypeParser.CardType>();
	/**
	 * Non-null while a token request is pending; registerCard also uses it as the busy flag.
	 */
	CardTokenizerCallback registerCallback = null;
	PaymentManager mPaymentManager;
	GatewayInitCallback callback;
	Context context;
	BaseClient userProfile = null;

	public Belvivio(CyriDorAppBase eCallerApp) {
		this.context = eCallerApp;
		mPaymentManager = eCallerApp.getPaymentManager();
	}

	@Override
	public HashSet<CardTypeParser.CardType> getCardTypes() {
		return cardTypes;
	}

	@Override
	public void init(Activity activity, String publicKey, GatewayInitCallback gatewayInitCallback) {
        // PMManager is global. If it is already set up, this instance reports success straight
        // away, without waiting for the SDK, but only when publicKey matches the key stored by its
        // own earlier init.
        if (!PMManager.isInit()) {
            if (context != null) {
                key = publicKey;
                callback = gatewayInitCallback;
                // The setup result arrives later through initListener, which uses the callback
                // stored above.
                PMManager.init(this.context, MODE, key, null, null);
                PMManager.addListener(initListener);
                PMManager.addListener(tokenListener);

                cardTypes.add(CardTypeParser.CardType.Visa);
                cardTypes.add(CardTypeParser.CardType.MasterCard);
                cardTypes.add(CardTypeParser.CardType.AmericanExpress);
                cardTypes.add(CardTypeParser.CardType.Discover);
                cardTypes.add(CardTypeParser.CardType.JCB);
                cardTypes.add(CardTypeParser.CardType.DinersClub);
            } else {
                gatewayInitCallback.gatewayFailedToInitialize();
            }
        } else {
            if (publicKey.equals(key)) {
                gatewayInitCallback.gatewayInitialized(this);
            } else {
                gatewayInitCallback.gatewayFailedToInitialize();
            }
        }
	}

    @Override
    public void registerCard(BaseClient baseClient, int companyId, String cardHolderName, String number, String expiry, String cvc, ArrayList<IdCard> idCards, final CardTokenizerCallback callback) {
        try {
			if (!PMManager.isInit()) throw new Exception("Gateway not initailized");

			// Expiry is read as MM/YY, and the century comes from the current year's first two
			// digits. So "07/29" gives month "07" and a year of those two digits followed by "29".
			String expYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2) + expiry.substring(3, 5);

			PMPaymentMethod paymentMethod = PMFactory.genCardPayment(cardHolderName, number, expiry.substring(0, 2), expYear, cvc);
			PMPaymentParams paymentParams = PMFactory.genPaymentParams("EUR", 100, null);

			// Only one token request may be pending. A second call is rejected until tokenListener
			// clears registerCallback.
			if (this.registerCallback != null) {
				throw new Exception("Token generate already in progress");
			}

			registerCallback = callback;
			userProfile = baseClient;

			PMManager.generateToken(context, paymentMethod, paymentParams, MODE, key);
			
		} catch (Exception e) {
			callback.onFailure(e);
		}
    }

	PMInitListener initListener = new PMInitListener() {
		@Override
		public void onInit(String token) {
			Log.d("Belvivio", "Succesfully initialized sdk");

			// callback is null unless this instance's init took the SDK setup path, the only place
			// it is assigned.
			if (callback != null) {
				callback.gatewayInitialized(Belvivio.this);
			}
		}

		@Override
		public void onInitFailed(PMError error) {
			Toast.makeText(context, "Unable to initialize BELVIVIO SDK", Toast.LENGTH_LONG).show();
			Log.d("Belvivio", error.getMessage());

			if (callback != null) {
				callback.gatewayFailedToInitialize();
			}
		}

	};

	PMGenerateTokenListener tokenListener = new PMGenerateTokenListener() {
		@Override
		public void onGenerateToken(String token) {
			// Tokens that arrive with no registration pending on this instance are ignored.
			if (registerCallback != null) {
				JSONObject json;
				try {
					json = TokenDataBuilder.buildFromToken(userProfile, token, GATEWAY);

					registerCallback.onSuccess(json);
				} catch (JSONException e) {
					registerCallback.onFailure(e);
				} finally {
					registerCallback = null;
					userProfile = null;
				}
			}
		}

		@Override
		public void onGenerateTokenFailed(PMError error) {
			if (registerCallback != null) {
				Log.d("Belvivio", "http: " + error.getHttpCode() + " bridge: " + error.getBridgeError());
				// The caller gets a generic exception; the HTTP code and bridge error are only
				// logged.
				registerCallback.onFailure(new Exception(""));
				registerCallback = null;
				userProfile = null;
			}
		}
	};

    @Override
    public boolean requiresCSC() {
        return REQUIRES_CSC;
    }

    @Override
    public void setCardTypes(HashSet<CardTypeParser.CardType> cardTypes) {
        this.cardTypes = cardTypes;
    }
}

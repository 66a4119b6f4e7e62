/*
 * Registers a payment card by submitting it to a hosted Datacom web form and reporting the result
 * through the tokenizer callback. init parses the gateway-info JSON into a DatacomCardToken, fills
 * the supported card types and signals readiness; registerCard needs that token, so init must run
 * first. registerCard normalises the expiry date on the caller's thread, then a new thread runs
 * DatacomCardRegister and calls onSuccess or onFailure from there.
 */
package com.cyridor.app.payment.gateway.datacom;

import android.app.Activity;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.payment.gateway.CardTokenizerCallback;
import com.cyridor.app.payment.gateway.GatewayId;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.TokenDataBuilder;
import com.cyridor.app.payment.util.CardTypeParser;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.devicetracker.datatypes.BaseClient;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONObject;

public class Datacom implements PaymentGateway {
	public static final String TAG = "Datacom";
	public static final int GATEWAY = GatewayId.DATACOM.getId();

	public static final boolean REQUIRES_CSC = GatewayId.DATACOM.getRequiresCSC();

    /**
     * Card types used to classify the number in registerCard; filled by init and replaceable
     * through setCardTypes.
     */
    public HashSet<CardTypeParser.CardType> cardTypes = new HashSet<CardTypeParser.CardType>();

	CyriDorAppBase mApp;
	PaymentManager mPaymentManager;
	ClientSessionManager mClientSessionManager;

	/**
	 * Null until init parses the gateway info; registerCard reads it both for the JSON snapshot
	 * and for the form submission.
	 */
	private DatacomCardToken datacomCardToken;

	public Datacom(CyriDorAppBase app){
		mApp = app;
		mPaymentManager = mApp.getPaymentManager();
		mClientSessionManager = mApp.getClientSessionManager();
	}

	// Masks the characters at positions 4 to 11
	private String maskCardNumber(String cardNumber) {
		if (cardNumber == null || cardNumber.length() == 0)
			return "";
		StringBuilder maskedCardNumber = new StringBuilder(cardNumber);
		int pos = 0;
		for (int i = 0; i < maskedCardNumber.length(); i++) {
			if (pos > 3 && pos < 12)
				maskedCardNumber.setCharAt(i, 'X');
			pos++;
		}
		return maskedCardNumber.toString();
	}

    @Override
    public HashSet<CardTypeParser.CardType> getCardTypes(){
        return cardTypes;
    }

	@Override
	public void init(Activity activity, String gatewayInfo, GatewayInitCallback callback) throws java.io.IOException {
		// A malformed gatewayInfo string makes readValue throw, which leaves init through its
		// IOException without calling the callback.
		datacomCardToken = CommonJSONMapper.get().readValue(gatewayInfo, DatacomCardToken.class);
        // Adds to the current set, so calling init again adds nothing new because HashSet ignores
        // duplicates.
        this.cardTypes.add(CardTypeParser.CardType.Visa);
        this.cardTypes.add(CardTypeParser.CardType.MasterCard);
        this.cardTypes.add(CardTypeParser.CardType.AmericanExpress);
        this.cardTypes.add(CardTypeParser.CardType.Discover);
        this.cardTypes.add(CardTypeParser.CardType.JCB);
        this.cardTypes.add(CardTypeParser.CardType.DinersClub);
        callback.gatewayInitialized(this);
	}

	@Override
	public void registerCard(final BaseClient userProfile, final int companyId, final String cardHolderName, final String cardNumber,
							 final String expiryDate, final String cardSecurityCode, final ArrayList<IdCard> idCards, final CardTokenizerCallback callback) {

		try{
            String tempMonth, tempYear;
			Calendar c = Calendar.getInstance();
            // Expects MM/YY with any separator; the year takes the first two digits of the current
            // year, so "07/29" in a year starting with 20 gives month "07" and year "2029". Any
            // other length sends a null month and year.
            if (expiryDate!=null && expiryDate.length()==5){
                tempYear = Integer.toString(c.get(Calendar.YEAR)).substring(0,2) + expiryDate.substring(3,5);
                tempMonth = expiryDate.substring(0,2);
            } else {
                tempMonth =null;
                tempYear = null;
            }
			final String finalExpMonth = tempMonth;
			final String finalExpYear = tempYear;
			// Converted on the caller's thread before the worker starts; this snapshot, not the
			// value register returns, goes into the token data.
			final JSONObject jsonDatacomtoken = JSONMapper.toJSON(datacomCardToken);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						DatacomCardRegister register = new DatacomCardRegister(datacomCardToken);
						// register returns null when the form post is not redirected to a success
						// page, and that is turned into an exception below, so both kinds of
						// failure reach onFailure.
						DatacomCardToken token = register.register(cardNumber, cardHolderName, finalExpMonth, finalExpYear, cardSecurityCode);
						if (token != null ) {
							// The detected type name is upper-cased, so Visa is sent as VISA.
							callback.onSuccess(
									TokenDataBuilder.buildFromDatacom(
                                            userProfile,
											Integer.toString(companyId),
											jsonDatacomtoken,
											CardTypeParser.CardType.getCardType(cardNumber, cardTypes).name().toUpperCase(),
											GATEWAY
									)
							);
						}
						else
							throw new Exception("Failed to register datacom card");

					}catch(Exception ex){
						callback.onFailure(ex);
					}
				}
			}).start();

		}catch(Exception ex){
			// Only failures before the thread starts land here, such as toJSON throwing; worker
			// failures are handled inside run.
			callback.onFailure(ex);
		}
	}

	@Override
	public boolean requiresCSC(){
		return REQUIRES_CSC;
	}

    @Override
    public void setCardTypes(HashSet<CardTypeParser.CardType> cardTypes) {
        // Replaces the set by reference; a later init adds the default types to this new set.
        this.cardTypes = cardTypes;
    }

}

/*
 * Tokenizes a card by encrypting it on the device with a public key, without contacting a server.
 * init(Activity, ...) treats the gateway info string as that key, builds an EwayCSE, fills the
 * supported card types and signals readiness; the encryptor stays null until then. registerCard
 * encrypts the number and CSC, tags each with "eCrypted:" and passes them to TokenDataBuilder on
 * the caller's thread, detecting the card type from the plain number.
 */
package com.cyridor.app.payment.gateway.eway;

import android.app.Activity;
import android.content.Context;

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
import java.util.HashSet;

import org.json.JSONException;

public class Eway implements PaymentGateway {
	public static final int GATEWAY = GatewayId.EWAY.getId();
    public static final boolean REQUIRES_CSC = GatewayId.EWAY.getRequiresCSC();

	Context context;

	PaymentManager mPaymentManager;

	private String KEY="pubkey", MODE="";

	private EwayCSE encryptor;

    HashSet<CardTypeParser.CardType> cardTypes = new HashSet<CardTypeParser.CardType>();

	public Eway(CyriDorAppBase app){
		this.context = app;
		mPaymentManager = app.getPaymentManager();
	}

    @Override
    public HashSet<CardTypeParser.CardType> getCardTypes(){
        return cardTypes;
    }

	/**
	 * The test flag is kept only as the string "true" or "false" in MODE.
	 */
	public void init(String key, boolean test) {
		this.KEY = key;
		this.MODE = test ? "true" : "false";
		this.encryptor = new EwayCSE(this.KEY);
	}

	@Override
	public void registerCard(BaseClient client, int companyId, String cardHolderName, final String cardNumber,
							 final String expiryDate, final String cardSecurityCode, ArrayList<IdCard> idCards, CardTokenizerCallback callback) {
		try{
			// RSAEncrypt yields null when the key failed to parse or the text is too long for the
			// key, and the check below reports that as a failure.
			String encryptedNumber = this.encryptor.RSAEncrypt(cardNumber), encryptedCsc = this.encryptor.RSAEncrypt(cardSecurityCode);
			if (encryptedNumber == null || encryptedCsc == null) {
				callback.onFailure(new Exception("Card data could not be encrypted"));
				return;
			}
			callback.onSuccess(
					TokenDataBuilder.buildFromForm(
							client,
							companyId,
							cardHolderName,
							"eCrypted:" + encryptedNumber,
							expiryDate,
							"eCrypted:" + encryptedCsc,
							CardTypeParser.CardType.getCardType(cardNumber, this.cardTypes).name(),
							GATEWAY
					)
			);
		}catch(JSONException e){
			// The only checked exception in the block comes from building the token data.
			callback.onFailure(e);
		}
	}

	@Override
	public boolean requiresCSC(){
		return REQUIRES_CSC;
	}

    @Override
    public void setCardTypes(HashSet<CardTypeParser.CardType> cardTypes) {
        this.cardTypes = cardTypes;
    }

	@Override
	public void init(Activity activity, String gatewayInfo, GatewayInitCallback callback) {
			// Test mode is always off on this path.
			init(gatewayInfo, false);
			this.cardTypes.add(CardTypeParser.CardType.Visa);
			this.cardTypes.add(CardTypeParser.CardType.MasterCard);
			this.cardTypes.add(CardTypeParser.CardType.AmericanExpress);
			this.cardTypes.add(CardTypeParser.CardType.Discover);
			this.cardTypes.add(CardTypeParser.CardType.JCB);
			this.cardTypes.add(CardTypeParser.CardType.DinersClub);
			callback.gatewayInitialized(this);
	}
}

/*
 * Defines what a card gateway client provides. init takes an activity, a public key and a callback
 * for the outcome, and registerCard takes the card fields and delivers its result through a
 * CardTokenizerCallback.
 */
package com.cyridor.app.payment.gateway;

import android.app.Activity;

import com.cyridor.app.payment.util.CardTypeParser;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.BaseClient;

import java.util.ArrayList;
import java.util.HashSet;

public interface PaymentGateway {
    HashSet<CardTypeParser.CardType> getCardTypes();

    void init(Activity activity, String publicKey, GatewayInitCallback callback) throws Exception;

    void registerCard(BaseClient userProfile, int companyId, String cardholderName, String cardnumber, String expirationDate, String securityCode, ArrayList<IdCard> idCard, CardTokenizerCallback callback);

    boolean requiresCSC();

    /**
     * Replaces the set of card brands the gateway accepts.
     */
    void setCardTypes(HashSet<CardTypeParser.CardType> cardTypes);
}

/*
 * Builds the JSON request bodies that describe a registered card, with one static builder for each
 * gateway style. Every builder puts the profile's mId under userid and the gateway id under
 * processor. They differ in what goes under token: an object built here, an object handed in by
 * the caller, or a plain string. They also differ in whether a meta object is added. Each method
 * declares JSONException from the org.json calls.
 */
package com.cyridor.app.payment.gateway;

import com.cyridor.devicetracker.datatypes.BaseClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenDataBuilder {

    /**
     * Nests the card's last four digits, its brand and the gateway token under token. company_id
     * is written as an int here, while the Datacom, PaymentWall and PayuLatam builders receive it
     * as a String.
     */
    public static JSONObject buildFromConekta(BaseClient profile, String token, String cardtype, String last4, int gateway, int companyId) throws JSONException {
        JSONObject tokenData = new JSONObject();
        JSONObject postData = new JSONObject();
        tokenData.put("last4", last4);
        tokenData.put("brand", cardtype);
        tokenData.put("token", token);
        postData.put("token", tokenData);
        postData.put("userid", profile.mId);
        postData.put("processor", gateway);
        postData.put("company_id", companyId);
        return postData;
    }

    /**
     * Puts the caller-built cardTokenData object under token and adds an empty meta object beside
     * it.
     */
    public static JSONObject buildFromDatacom(BaseClient profile, String companyId, JSONObject cardTokenData, String brand, int gateway) throws JSONException {
        JSONObject postData = new JSONObject();

        postData.put("userid", profile.mId);
        postData.put("processor", gateway);
        postData.put("brand", brand);
        postData.put("company_id", companyId);
        postData.put("token", cardTokenData);
        postData.put("meta", new JSONObject());
        return postData;
    }

    /**
     * Puts the raw card number, expiry, security code and holder name under token, plus the
     * profile's mCountry, so no gateway token is involved. carddcsc is the value stored as cvv,
     * and no meta object is added.
     */
    public static JSONObject buildFromForm(BaseClient profile, int companyId, String cardholdername, String cardnumber, String cardexpiration, String carddcsc, String cardtype, int gateway) throws JSONException {
        JSONObject tokenData = new JSONObject();
        JSONObject postData = new JSONObject();
        postData.put("userid", profile.mId);
        postData.put("processor", gateway);
        postData.put("brand", cardtype);
        postData.put("company_id", companyId);
        tokenData.put("country", profile.mCountry);
        tokenData.put("cardnumber", cardnumber);
        tokenData.put("expirationdate", cardexpiration);
        tokenData.put("cvv", carddcsc);
        tokenData.put("cardholder", cardholdername);
        postData.put("token", tokenData);
        return postData;
    }

    /**
     * Nests the merchant entity id, the public key, the profile's mEmail and the gateway token
     * under token.
     */
    public static JSONObject buildFromPaymentWall(BaseClient profile, String companyId, String token, String merchantEntityId, String publicKey, String cardtype, String cardIdPEM, int gateway) throws JSONException {
        JSONObject postData = new JSONObject();
        JSONObject tokenData = new JSONObject();

        postData.put("userid", profile.mId);
        postData.put("processor", gateway);
        postData.put("brand", cardtype);
        postData.put("company_id", companyId);
        tokenData.put("merchant_entity_id", merchantEntityId);
        tokenData.put("public_key", publicKey);
        tokenData.put("email", profile.mEmail);
        tokenData.put("token", token);
        postData.put("token", tokenData);
        JSONObject aux = new JSONObject();
        // cardIdPEM must hold a JSON array string, and a malformed one raises JSONException. When
        // it is null, meta is still added but left empty.
        if (cardIdPEM != null) {
            aux.put("id_cards", new JSONArray(cardIdPEM));
        }
        postData.put("meta", aux);
        return postData;
    }

    /**
     * Builds the same shape as the PaymentWall builder, except that the token object carries the
     * card number and expiry instead of merchant and contact details.
     */
    public static JSONObject buildFromPayuLatam(BaseClient profile, String companyId, String token, String cardnumber, String cardexpiration, String cardtype, String cardIdPEM, int gateway) throws JSONException {
        JSONObject postData = new JSONObject();
        JSONObject tokenData = new JSONObject();

        postData.put("userid", profile.mId);
        postData.put("processor", gateway);
        postData.put("brand", cardtype);
        postData.put("company_id", companyId);
        tokenData.put("cardnumber", cardnumber);
        tokenData.put("expirationdate", cardexpiration);
        tokenData.put("token", token);
        postData.put("token", tokenData);
        JSONObject aux = new JSONObject();
        if (cardIdPEM != null) {
            aux.put("id_cards", new JSONArray(cardIdPEM));
        }
        postData.put("meta", aux);
        return postData;
    }

    /**
     * Produces a flat body in which token is a plain string rather than a nested object. The
     * overload below differs only by leaving out company_id.
     */
    public static JSONObject buildFromToken(BaseClient profile, String token, int gateway, int company_id) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("userid", profile.mId);
        postData.put("token", token);
        postData.put("processor", gateway);
        postData.put("company_id", company_id);
        return postData;
    }

    public static JSONObject buildFromToken(BaseClient profile, String token, int gateway) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("userid", profile.mId);
        postData.put("token", token);
        postData.put("processor", gateway);
        return postData;
    }
}

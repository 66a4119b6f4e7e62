/*
 * Adapts Paymentwall's token API to the app's PaymentGateway interface. init parses the gateway
 * JSON, keeps it and its public key, and builds a PaymentWallService whose endpoint depends on the
 * key's prefix. registerCard then posts the card fields through that service and turns the
 * returned token into the app's token JSON via TokenDataBuilder. init must complete first, because
 * registerCard reads the service, the key and the merchant entity id from what init stored.
 */
package com.cyridor.app.payment.gateway.paymentwall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.payment.gateway.CardTokenizerCallback;
import com.cyridor.app.payment.gateway.GatewayId;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.TokenDataBuilder;
import com.cyridor.app.payment.util.CardTypeParser;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWall implements PaymentGateway {

    public final static int GATEWAY = GatewayId.PAYMENTWALL.getId();
    public final static boolean REQUIRES_CSC = GatewayId.PAYMENTWALL.getRequiresCSC();
    private String TAG = PaymentWall.class.getName();
    public HashSet<CardTypeParser.CardType> cardTypes = new HashSet<CardTypeParser.CardType>();
    private String publicKey;
    private BaseClient userProfile;
    private JSONObject resultJSONObject;
    PaymentWallService mPaymentWallService;
    final NetErrorHandler netErrorHandler;
    private Context context;

    public PaymentWall(CyriDorAppBase eCallerApp) {
        netErrorHandler = eCallerApp.getNetErrorManager();
        this.userProfile = eCallerApp.getClientSessionManager().getProfile();
    }

    /**
     * Keeps the first four characters and every character from index 12 on, and masks the eight
     * between them. For example, "1234567890123456" becomes "1234XXXXXXXX3456", and inputs of four
     * characters or fewer pass through unchanged.
     */
    private String maskCardNumber(String number) {
        if (number == null || number.length() == 0) {
            return "";
        }

        int count = 0;
        StringBuilder sb = new StringBuilder(number);
        for (int i = 0; i < sb.length(); i++) {
            if (count > 3 && count < 12) {
                sb.setCharAt(i, 'X');
            }
            count++;
        }
        return sb.toString();
    }

    @Override
    public HashSet<CardTypeParser.CardType> getCardTypes() {
        return cardTypes;
    }

    @Override
    public void init(Activity activity, String gatewayInfo, GatewayInitCallback gatewayInitCallback) {
        try {
            resultJSONObject = new JSONObject(gatewayInfo);
            publicKey = resultJSONObject.optString("public_key");
            cardTypes.add(CardTypeParser.CardType.Visa);
            cardTypes.add(CardTypeParser.CardType.MasterCard);
            cardTypes.add(CardTypeParser.CardType.AmericanExpress);
            // Keys starting with "t_" select the test endpoint; any other key selects production.
            boolean isProduction = !publicKey.startsWith("t_");
            mPaymentWallService = new PaymentWallService(isProduction, netErrorHandler);
            gatewayInitCallback.gatewayInitialized(this);
        } catch (JSONException e) {
            gatewayInitCallback.gatewayFailedToInitialize();
        }
        context = activity;
    }

    @Override
    public void registerCard(BaseClient baseClient, int companyId, String cardHolderName, String number, String expiry, String cvc, ArrayList<IdCard> idCards, final CardTokenizerCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        String expMonth = null;
        String expYear = null;
        Calendar cal = Calendar.getInstance();

        // Expiry must be exactly five characters, read as MM/YY, and the year takes the current
        // year's first two digits as its century. Any other length leaves month and year null in
        // the request.
        if (expiry != null && expiry.length() == 5) {
            String yearCentury = Integer.toString(cal.get(Calendar.YEAR)).substring(0, 2);
            String yearDecade = expiry.substring(3, 5);
            expYear = yearCentury + yearDecade;
            expMonth = expiry.substring(0, 2);
        }

        params.put("public_key", publicKey);
        params.put("card[number]", number);
        params.put("card[exp_month]", expMonth);
        params.put("card[exp_year]", expYear);
        params.put("card[cvv]", cvc);

        // A copy of the request fields plus the masked number and company id. It is handed to the
        // service as userData and passed back to the listener, which does not read it.
        HashMap<String, String> combinedParams = new HashMap<String, String>(params);
        combinedParams.put("number", maskCardNumber(number));
        combinedParams.put("company_id", Integer.toString(companyId));

        // Only params is form-posted. The reply reaches this listener after PaymentWallService
        // checks its status.
        mPaymentWallService.tokenize(params, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object userData, JSONObject json) {
                JSONObject data;
                try {
                    JSONObject card = json.getJSONObject("card");
                    String brand = card.getString("type");
                    String token = json.getString("token");

                    // Brand comes from the reply's card.type, and the merchant entity id comes
                    // from the JSON stored by init. A missing field in either lands in the catch
                    // below.
                    data = TokenDataBuilder.buildFromPaymentWall(baseClient, Integer.toString(companyId), token, resultJSONObject.getString("merchant_entity_id"), publicKey, brand, null, GATEWAY);
                } catch (JSONException e) {
                    callback.onFailure(new Exception("Unable to deserialize returned JSON"));
                    // Returning here keeps onSuccess from running with unset data.
                    return;
                }

                callback.onSuccess(data);
            }

            @Override
            public int handleFailure(String method, Object userData, int error) {
                Log.e(TAG, "Card registration error: " + Integer.toString(error));
                callback.onFailure(new Exception("Unable to tokenize"));
                return error;
            }
        }, combinedParams);
    }

    @Override
    public boolean requiresCSC() {
        return REQUIRES_CSC;
    }

    @Override
    public void setCardTypes(HashSet<CardTypeParser.CardType> cardTypes) {

    }
}

/*
 * Tokenizes a card through the PayU Latam token service and turns the reply into token data for a
 * CardTokenizerCallback. init must run first: it reads the public key and account id from a JSON
 * string and fills the accepted card types, which registerCard uses to pick the method name.
 * registerCard builds two maps. The raw card data is sent to the service. A copy with a masked
 * number, plus company and ID card fields, travels along as user data. The inner response handler
 * reads that copy back to build the token record, and checks reply error codes against a table the
 * constructor fills.
 */
package com.cyridor.app.payment.gateway.payulatam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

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
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayuLatam implements PaymentGateway {

	public static final String TAG = "PayuLatam";
	public static final int GATEWAY = GatewayId.PAYULATAM.getId();
	public static final boolean REQUIRES_CSC = GatewayId.PAYULATAM.getRequiresCSC();

	private String PUBLIC_KEY = "";
	private String ACCOUNT_ID = "";


	CyriDorAppBase mApp;
	PaymentManager mPaymentManager;
	ClientSessionManager mClientSessionManager;
	PayuLatamService mPayuLatamService;

	CardTypeParser mCardTypeParser;
	public HashSet<CardTypeParser.CardType> cardTypes = new HashSet<>();

	/**
	 * Overwrites positions 4 through 11 with X and keeps the first four and everything from index
	 * 12 on, so "4111111111111111" becomes "4111XXXXXXXX1111". Null or empty input gives "", and
	 * input of four characters or fewer comes back unchanged.
	 */
	private String maskCardNumber(String number){
		if (number==null || number.length()==0) return "";
		StringBuilder maskedNumber = new StringBuilder(number);
		int item = 0;
		for ( int i = 0; i < maskedNumber.length( ); i++ ) {
			if (item > 3 && item < 12) {
				maskedNumber.setCharAt(i, 'X');
			}
			item+=1;
		}
		return maskedNumber.toString();
	}

	/**
	 * Keys are the numeric error_code values a reply may carry. handleSuccess treats a code as an
	 * error only when it is in this map, so any other code falls through to the token check.
	 */
	private HashMap<Integer,String> errorCodes = new HashMap<>();

	public void fillErrorCodes(){
		errorCodes.put(0,"This franchise is not available for use.");
		errorCodes.put(1,"Please check your credit card data and make sure everything is correct.");
		errorCodes.put(2,"The document must be 5 to 30 digits long.");
		errorCodes.put(3,"Please check that the expiration date is valid.");
		errorCodes.put(4,"The payers ID is not configurated.");
		errorCodes.put(5,"You must select a payment method.");
		errorCodes.put(6,"An unexpected error has occurred. This could be due to connectivity issues, please try again. If you still have problems, please contact us!");
		errorCodes.put(7,"The initial configuration is incorrect.");
		errorCodes.put(8,"An unexpected error has occurred");
		errorCodes.put(9,"Unknown credit card type.");
		errorCodes.put(10,"The credit card does not match the franchise selected.");
		errorCodes.put(11,"Select your franchise.");
		errorCodes.put(12,"The public key your using is not valid.");
		errorCodes.put(13,"Your public key is not configurated");
		errorCodes.put(14,"Your Account ID is not configurated");
		errorCodes.put(15,"The franchise DIV is not configurated");
		errorCodes.put(16,"The account id your using is not valid");
		errorCodes.put(17,"You must use a valid  account id and a public key");
		errorCodes.put(18,"Make sure you are sending the required parameters  (Name, Franchise, credit card number and expiration date)");
		errorCodes.put(19,"You do not have credit card as an active payments method for tokenization");
	}

	/**
	 * Card types stay empty until init or setCardTypes runs, so registerCard before init has no
	 * types to match against.
	 */
	public PayuLatam (CyriDorAppBase app) {
		this.mApp = app;
		this.mPaymentManager = app.getPaymentManager();
		this.mClientSessionManager = app.getClientSessionManager();
		this.mPayuLatamService = new PayuLatamService(app);
		this.mCardTypeParser = new CardTypeParser();
		fillErrorCodes();
	}



	@Override
	public HashSet<CardTypeParser.CardType>  getCardTypes() {
		return this.cardTypes;
	}

	@Override
	public void init(Activity activity, String jsonKeys, GatewayInitCallback initCallback) {
		try {
			JSONObject jsonObj = new JSONObject(jsonKeys);
			PUBLIC_KEY = jsonObj.optString("public_key");
			ACCOUNT_ID = jsonObj.optString("account_id");
			this.cardTypes.add(CardTypeParser.CardType.Visa);
			this.cardTypes.add(CardTypeParser.CardType.MasterCard);
			this.cardTypes.add(CardTypeParser.CardType.AmericanExpress);
			this.cardTypes.add(CardTypeParser.CardType.Discover);
			this.cardTypes.add(CardTypeParser.CardType.JCB);
			this.cardTypes.add(CardTypeParser.CardType.DinersClub);
			initCallback.gatewayInitialized(this);
		} catch (JSONException e) {
			Log.d(TAG, "Unable to deserialize jsonKeys");
			e.printStackTrace();
			initCallback.gatewayFailedToInitialize();
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void registerCard(BaseClient baseClient, int companyId, String cardholderName, String cardNumber, String expiryDate, String csc, ArrayList<IdCard> idCards, CardTokenizerCallback cb) {
		try {
			String cardNumberMasked;
			String exp_year = null;
			String exp_month = null;
			Calendar cal = Calendar.getInstance();
			// For "07/27", exp_month is "07" and exp_year is the first two digits of the current
			// year plus "27", e.g. "2027". Any other length leaves both fields as empty strings.
			if (expiryDate != null && expiryDate.length() == 5) {
				// expiry is "MM/YY"; prefix the year with the current century
				exp_year = Integer.toString(cal.get(Calendar.YEAR)).substring(0, 2) + expiryDate.substring(3, 5);
				exp_month = expiryDate.substring(0, 2);
			}
			HashMap<String, String> data = new HashMap<>();
			data.put("number", cardNumber);
			data.put("exp_month", exp_month == null ? "" : exp_month);
			data.put("exp_year", exp_year == null ? "" : exp_year);
			data.put("name_card", cardholderName);
			data.put("payer_id", Long.toString(this.mApp.getClientSessionManager().mProfile.mId));
			// The detected card type's enum name is upper-cased, e.g. Visa becomes "VISA". Any
			// exception thrown while building these maps goes to cb.onFailure below.
			data.put("method",CardTypeParser.CardType.getCardType(cardNumber, this.cardTypes).name().toUpperCase());
			// This copy is handed to the service as user data and comes back to the response
			// handler. Its number is replaced with the masked form, so the stored token record
			// never holds the full number, while the unmasked data map is what gets sent.
			HashMap<String, String> extraData = new HashMap<>(data);
			cardNumberMasked = maskCardNumber(cardNumber);
			extraData.put("number", cardNumberMasked);
			extraData.put("company_id", Integer.toString(companyId));
			// id_cards is added only when a list is given, so the handler's lookup may return
			// null.
			if (idCards!=null){
				JSONArray jIdCards = new JSONArray();
				for ( IdCard idCard : idCards) {
					jIdCards.put(JSONMapper.toJSON(idCard));
				}
				extraData.put("id_cards",jIdCards.toString());
			}
			mPayuLatamService.tokenize(this.PUBLIC_KEY, this.ACCOUNT_ID, data, new PayuLatamResponseHandler(baseClient, cb),
					extraData);
		} catch (Exception e) {
			cb.onFailure(e);
		}
	}

	@Override
	public boolean requiresCSC() {
		return REQUIRES_CSC;
	}

	@Override
	public void setCardTypes(HashSet<CardTypeParser.CardType> cardTypes) {
		this.cardTypes = cardTypes;
	}


	/**
	 * Bridges the service listener to the tokenizer callback: each failure or success reply ends
	 * in exactly one onFailure or onSuccess call.
	 */
	class PayuLatamResponseHandler implements JSONResponseListener {
		final CardTokenizerCallback callback;
		final BaseClient userProfile;

		PayuLatamResponseHandler(BaseClient user, CardTokenizerCallback callback) {
			this.callback = callback;
			this.userProfile = user;
		}

		@Override
		public int handleFailure(String method, Object userData, int result) {
			Log.d(TAG, "Card registration error: " + Integer.toString(result));
			callback.onFailure(new Exception("Unable to tokenize"));
			return result;
		}

		@Override
		public void handleSuccess(String method, Object userData, JSONObject response) {
			try {
				// -1 marks a reply with no error_code field.
				int errorCode = response.optInt("error_code",-1);
				if( errorCode != -1 && errorCodes.get(errorCode) != null) {
					Log.d(TAG,"Error " + errorCode + ": " +errorCodes.get(errorCode));
					throw new Exception("Unable to tokenize");
				}
				String token = response.optString("token");
				// The cast holds because registerCard passes its extraData map as the user data.
				HashMap<String, String> userData_c = (HashMap<String, String>) userData;
				if (token != null && token.length() != 0) {
					// The expiry is rebuilt as month/year, e.g. "07/2027", or just "/" when the
					// expiry was not in MM/YY form.
					JSONObject tokenData = TokenDataBuilder.buildFromPayuLatam(this.userProfile,userData_c.get("company_id"),token,
							userData_c.get("number"),
							userData_c.get("exp_month")+"/"+userData_c.get("exp_year"),
							userData_c.get("method"),
							userData_c.get("id_cards"),
							PayuLatam.GATEWAY);
					callback.onSuccess(tokenData);
				} else {
					throw new Exception("Unable to tokenize");
				}
			} catch (Exception e) {
				callback.onFailure(e);
			}
		}
	}
}

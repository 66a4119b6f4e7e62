/*
 * Keeps the client side of card payments for jobs: registered cards, per-job request, receipt and
 * state, and payment-history buckets, all filled from server replies. Public methods build small
 * JSON bodies and hand them to PaymentService with this object as the response listener.
 * handleSuccess and handleFailure dispatch on the method name, update the cached data, notify
 * subscribed listeners with EVENT_ codes, and then call any PaymentCallback passed along as
 * callback data. Card registration first goes through a PaymentGateway chosen by processor number;
 * getGateway caches initialized gateways by key.
 */
package com.cyridor.app.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.payment.gateway.CardTokenizerCallback;
import com.cyridor.app.payment.gateway.GatewayId;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.conekta.ConektaClient;
import com.cyridor.app.payment.gateway.conekta2.ConektaClient2;
import com.cyridor.app.payment.gateway.datacom.Datacom;
import com.cyridor.app.payment.gateway.eway.Eway;
import com.cyridor.app.payment.gateway.paymentwall.PaymentWall;
import com.cyridor.app.payment.gateway.belvivio.ErrorMapper;
import com.cyridor.app.payment.gateway.belvivio.Belvivio;
import com.cyridor.app.payment.gateway.payulatam.PayuLatam;
import com.cyridor.app.payment.gateway.peach2.Peach2Gateway;
import com.cyridor.app.payment.gateway.stripe.StripeGateway;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.cardpay.CardPayReceipt;
import com.cyridor.common.cardpay.CardPayRequest;
import com.cyridor.common.cardpay.CardPayState;
import com.cyridor.common.cardpay.ClientCard;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.common.cardpay.JobCardPayMeta;
import com.cyridor.devicetracker.protocol.json.JSONCardPayInterface;
import com.cyridor.payment.datatypes.CardList;
import com.cyridor.services.PaymentService;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager implements JSONResponseListener {

	private CyriDorAppBase mApp;

	/**
	 * Per-job cache keyed by job_id. getCardPayPack adds entries on demand, while getRequest,
	 * getReceipt, getState and getProcessor only read it and return null or 0 for unknown jobs.
	 */
	HashMap<Long, CardPayPack> mOpenCardPays = new HashMap<Long, CardPayPack>();

	private ArrayList<ClientCard> mRegisteredCards = new ArrayList<ClientCard>();
	/**
	 * Filled only by the GET_PAYMENT_HISTORY reply, which sorts each entry by status into one of
	 * these three lists.
	 */
	private ArrayList<JobCardPayMeta> mOpenRequestsMeta = new ArrayList<JobCardPayMeta>();
	private ArrayList<JobCardPayMeta> mReceiptsMeta = new ArrayList<JobCardPayMeta>();
	private ArrayList<JobCardPayMeta> mFailedRequestsMeta = new ArrayList<JobCardPayMeta>();

	private PaymentService mPaymentService;
	/**
	 * A CopyOnWriteArrayList lets a listener subscribe or unsubscribe from inside
	 * onPaymentManagerEvent without breaking the loop in notifySessionEvent.
	 */
	List<PaymentManagerListener> mListeners = new CopyOnWriteArrayList<PaymentManagerListener>();

	private ProgressDialog mSubmittingDialog;

	ErrorMapper errorMap = new ErrorMapper();

	public PaymentManager(CyriDorAppBase app) {
		mApp = app;

		mPaymentService = new PaymentService(mApp.getNetErrorManager());
	}

	/**
	 * Returns null both for an int with no GatewayId and for a GatewayId that has no case below;
	 * getGateway turns either into gatewayFailedToInitialize.
	 */
	private PaymentGateway createPaymentGateway(int processor) {
		Log.d("TEST", "Creating gateway with processor " + processor);
		GatewayId gatewayId = GatewayId.getIdForInt(processor);
		if (gatewayId == null) return null;
		switch (gatewayId) {
			case PAYULATAM: {
				return new PayuLatam(mApp);
			}
			case BELVIVIO: {
				return new Belvivio(mApp);
			}
			case EWAY: {
				return new Eway(mApp);
			}
			case STRIPE: {
				return new StripeGateway(mApp);
			}
			case CONEKTA: {
				return new ConektaClient(mApp);
			}
			case CONEKTA2: {
				return new ConektaClient2(mApp);
			}
			case PEACHPAYMENTS: {
				return new Peach2Gateway(mApp);
			}
			case DATACOM: {
				return new Datacom(mApp);
			}
			case PAYMENTWALL: {
				return new PaymentWall(mApp);
			}
		}

		return null;
	}

	/**
	 * Creates and stores an empty pack when none exists, so even a lookup that then loads nothing
	 * leaves an entry whose processor reads as 0.
	 */
	private CardPayPack getCardPayPack(long job_id) {
		CardPayPack pack = mOpenCardPays.get(job_id);
		if (pack == null) {
			pack = new CardPayPack();
			mOpenCardPays.put(job_id, pack);
		}
		return pack;
	}

	private class CardPayPack {
		public CardPayRequest request;
		public CardPayReceipt receipt;
		public CardPayState state;
		public int processor;
	}

	public static final int EVENT_CARD_REGISTER_SUCCESS = 1;
	public static final int EVENT_CARD_REGISTER_FAILURE = 2;
	public static final int EVENT_CARD_UNREGISTER_SUCCESS = 3;
	public static final int EVENT_CARD_UNREGISTER_FAILURE = 4;
	public static final int EVENT_PAYMENT_REQUEST_SUCCESS = 5;
	public static final int EVENT_PAYMENT_REQUEST_FAILURE = 6;
	public static final int EVENT_ACCEPT_PAYMENT_SUCCESS = 7;
	public static final int EVENT_ACCEPT_PAYMENT_FAILURE = 8;
	public static final int EVENT_DENY_PAYMENT_SUCCESS = 9;
	public static final int EVENT_DENY_PAYMENT_FAILURE = 10;
	public static final int EVENT_GET_REGISTERED_CARDS_SUCCESS = 11;
	public static final int EVENT_CARDPAY_STATE_UPDATE = 12;
	public static final int EVENT_CARDPAY_RECEIPT_UPDATE = 13;
	public static final int EVENT_PAYMENT_HISTORY_SUCCESS = 14;
	public static final int EVENT_PAYMENT_HISTORY_FAILURE = 15;
	public static final int EVENT_PAYMENT_RECEIPT_SUCCESS = 16;
	public static final int EVENT_PAYMENT_RECEIPT_FAILURE = 17;
	public static final int EVENT_PROCESSOR_DATA_SUCCESS = 18;
	public static final int EVENT_PROCESSOR_DATA_FAILURE = 19;

	/**
	 * The data payload depends on the event: a Long job_id for state, accept and deny events, the
	 * raw response for unregister and processor data, and otherwise the callback data given with
	 * the request.
	 */
	private void notifySessionEvent(int event_type, Object data) {
		for (PaymentManagerListener l : mListeners) {
			l.onPaymentManagerEvent(event_type, data);
		}
	}

	/**
	 * A null state is ignored with no event; otherwise it replaces the job's state, even one with
	 * a newer timestamp, and listeners get the job_id.
	 */
	private void setState(CardPayState state) {
		if (state == null) return;
		getCardPayPack(state.job_id).state = state;

		notifySessionEvent(EVENT_CARDPAY_STATE_UPDATE, Long.valueOf(state.job_id));
	}

	// Reloads the state when none is known or the known one is older than the given timestamp
	public void onCardPayStateUpdate(long job_id, long timestamp) {
		// A job_id of 0 is ignored. The comparison is strict: with a cached timestamp of 100, an
		// update at 150 reloads, but one at 100 does not.
		if (job_id != 0) {
			CardPayPack pack = getCardPayPack(job_id);
			if (pack.state == null || pack.state.timestamp < timestamp) {
				loadState(job_id);
			}
		}
	}

	/**
	 * Same rule as onCardPayStateUpdate, but for the request. A job with no cached request always
	 * loads, and its pack is created here first.
	 */
	public void onCardRequestUpdate(long job_id, long timestamp) {
		if (job_id != 0) {
			CardPayPack pack = getCardPayPack(job_id);
			if (pack.request == null || timestamp > pack.request.timestamp) {
				loadRequest(job_id);
			}
		}
	}

	public void getRegisteredCardsFromServer() {
		try {
			long userid = mApp.getClientSessionManager().mProfile.mId;
			JSONObject data = new JSONObject();
			data.put("userid", userid);
			mPaymentService.doGetRegisteredCards(data, this, Long.valueOf(System.currentTimeMillis()));

		} catch (JSONException x) {
			x.printStackTrace();
		}
	}

	public int getProcessor(long job_id) {
		CardPayPack pack = mOpenCardPays.get(job_id);
		if (pack != null) return pack.processor;
		return 0;
	}

	public ArrayList<ClientCard> getRegisteredCards() {
		return mRegisteredCards;
	}

	public ArrayList<JobCardPayMeta> getOpenRequestsMeta() {
		return mOpenRequestsMeta;
	}

	public ArrayList<JobCardPayMeta> getReceiptsMeta() {
		return mReceiptsMeta;
	}

	public ArrayList<JobCardPayMeta> getFailedRequestsMeta() {
		return mFailedRequestsMeta;
	}

	/**
	 * Cards with processor 0 never count as a second processor while p is still 0. For example,
	 * [3, 3, 5] returns true, [3, 3] and an empty list return false, and [0, 4] returns false
	 * because 4 becomes p.
	 */
	public boolean hasCardsWithSeveralProcessors() {
		int p = 0;
		for (ClientCard card : getRegisteredCards()) {
			if (p == 0) p = card.processor;
			else if (card.processor != p) return true;
		}
		return false;
	}

	public List<ClientCard> getCardsForCompany(int company_id, int processor) {
		ArrayList<ClientCard> cards = new ArrayList<ClientCard>();
		for (ClientCard c : getRegisteredCards()) {
			// A company_id of -1 marks a card usable for any company; the processor must still
			// match exactly.
			if (c.processor == processor && (c.company_id == -1 || c.company_id == company_id)) cards.add(c);
		}
		return cards;
	}

	public static interface PaymentManagerListener {
		public void onPaymentManagerEvent(int event, Object data);
	}

	public void acceptTransaction(long job_id, long extra, String cvv, String secret, final PaymentCallback callback) {
		try {
			JSONObject data = new JSONObject();
			JSONObject extra_data = new JSONObject();

			data.put("job_id", job_id);
			data.put("extra_amount", extra);

			// The nested extra object is sent only when both cvv and secret are non-null; if one
			// is missing, both are left out.
			if (cvv != null && secret != null) {
				extra_data.put("cvv", cvv);
				extra_data.put("secret", secret);
				data.put("extra", extra_data);
			}

			// Passing callback as the callback data lets handleSuccess and handleFailure call its
			// onSuccess or onFailure when the reply arrives.
			mPaymentService.doAcceptPayment(data, this, callback);

		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void denyTransaction(long job_id) {
		try {
			JSONObject data = new JSONObject();
			data.put("job_id", job_id);
			mPaymentService.doDenyPayment(data, this, Long.valueOf(System.currentTimeMillis()));
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Two stages: the gateway handles the card details first, and only its success response goes
	 * to doRegisterCard. A gateway failure calls callback.onFailure directly and sends no
	 * EVENT_CARD_REGISTER_FAILURE.
	 */
	public void registerCard(PaymentGateway gateway, final int companyId, final String cardToken, final String expiryMonth, final String expiryYear, final String cvv, final ArrayList<IdCard> identification, final PaymentCallback callback) {
		gateway.registerCard(mApp.getClientSessionManager().getProfile(), companyId, cardToken, expiryMonth, expiryYear, cvv, identification,
			new CardTokenizerCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					mPaymentService.doRegisterCard(response, PaymentManager.this, callback);
				}

				@Override
				public void onFailure(Exception exception) {
					callback.onFailure();
				}
			});
	}


	private void toastError(int code) {
		// Only the bits in the mask are looked up, so codes that differ outside it share a
		// message. For example, 0x1234567 becomes 0x1200000. A code whose masked value is not in
		// errorMap shows no toast.
		int importantPart = code & 0xff00000;
		if (errorMap.contains(importantPart)) {
			Toast.makeText(mApp, errorMap.get(importantPart), Toast.LENGTH_LONG).show();
		}
	}

	public void unregisterCard(long cardId) {
		long userId = mApp.getClientSessionManager().mProfile.mId;
		try {
			JSONObject data = new JSONObject();
			data.put("userid", userId);
			data.put("card_id", cardId);
			mPaymentService.doUnRegisterCard(data, this, Long.valueOf(System.currentTimeMillis()));
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void loadReceipt(long job_id) {
		try {
			JSONObject data = new JSONObject();
			data.put("job_id", job_id);
			// Receipt and request loads pass the job_id as callback data, while state, history and
			// similar loads pass the current time.
			mPaymentService.getPaymentReceipt(data, this, Long.valueOf(job_id));
		} catch (JSONException x) {
			x.printStackTrace();
		}
	}

	public void loadRequest(long job_id) {
		try {
			JSONObject data = new JSONObject();
			data.put("job_id", job_id);
			mPaymentService.getPaymentRequest(data, this, Long.valueOf(job_id));
		} catch (JSONException x) {
			x.printStackTrace();
		}
	}

	public void loadState(long job_id) {
		try {
			JSONObject data = new JSONObject();
			data.put("job_id", job_id);
			mPaymentService.getPaymentState(data, this, Long.valueOf(System.currentTimeMillis()));
		} catch (JSONException x) {
			x.printStackTrace();
		}
	}

	public void getPaymentHistory(long clientid) {
		try {
			JSONObject data = new JSONObject();
			data.put("client_id", clientid);
			mPaymentService.getPaymentHistory(data, this, Long.valueOf(System.currentTimeMillis()));
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void getProcessorData(long job_id) {
		try {
			long userid = mApp.getClientSessionManager().mProfile.mId;
			JSONObject data = new JSONObject();
			data.put("userid", userid);
			data.put("job_id", job_id);
			mPaymentService.getProcessorData(data, this, Long.valueOf(System.currentTimeMillis()));
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public static interface PaymentCallback {

		public void onSuccess();

		public void onFailure();
	}

	public CardPayRequest getRequest(long job_id) {
		CardPayPack pack = mOpenCardPays.get(job_id);
		if (pack != null) return pack.request;
		return null;
	}

	public CardPayReceipt getReceipt(long job_id) {
		CardPayPack pack = mOpenCardPays.get(job_id);
		if (pack != null) return pack.receipt;
		return null;
	}

	public CardPayState getState(long job_id) {
		CardPayPack pack = mOpenCardPays.get(job_id);
		if (pack != null) return pack.state;
		return null;
	}

	/**
	 * Only statuses 2 and 5 of cached states count here, and jobs without a loaded state are
	 * skipped.
	 */
	public boolean hasOpenRequests() {
		for (Map.Entry<Long, CardPayPack> entry : mOpenCardPays.entrySet()) {
			CardPayPack pack = entry.getValue();
			if (pack.state != null) {
				if (pack.state.status == 2 || pack.state.status == 5) return true;
			}
		}
		return false;
	}

	@Override
	public int handleFailure(String method, Object callbackData, int code) {

		// Request types with no case here, such as GET_PAYMENT_STATE and GET_REGISTERED_CARD, fire
		// no failure event and only reach the PaymentCallback check and the toast.
		switch (JSONCardPayInterface.Method.getFromName(method)) {
			case POST_REGISTER_CARD: {
				notifySessionEvent(EVENT_CARD_REGISTER_FAILURE, callbackData);
				break;
			}
			case POST_UNREGISTER_CARD: {
				notifySessionEvent(EVENT_CARD_UNREGISTER_FAILURE, callbackData);
				break;
			}
			case GET_PAYMENT_REQUEST: {
				notifySessionEvent(EVENT_PAYMENT_REQUEST_FAILURE, callbackData);
				break;
			}
			case GET_PAYMENT_RECEIPT: {
				notifySessionEvent(EVENT_PAYMENT_RECEIPT_FAILURE, callbackData);
				break;
			}
			case GET_PAYMENT_HISTORY: {
				notifySessionEvent(EVENT_PAYMENT_HISTORY_FAILURE, callbackData);
				break;
			}
			case GET_PUBLIC_KEY: {
				if (callbackData instanceof PublicKeyCallback) {
					((PublicKeyCallback) callbackData).publicKeyNotReceived();
				}
				break;
			}
			case POST_ACCEPT_PAYMENT: {
				notifySessionEvent(EVENT_ACCEPT_PAYMENT_FAILURE, callbackData);
				break;
			}
			case POST_DENY_PAYMENT: {
				notifySessionEvent(EVENT_DENY_PAYMENT_FAILURE, callbackData);
				break;
			}
			case GET_PROCESSOR_DATA: {
				notifySessionEvent(EVENT_PROCESSOR_DATA_FAILURE, callbackData);
			}
		}

		// This runs after the switch for every request type, so a PaymentCallback hears about the
		// failure whichever event was sent.
		if (callbackData instanceof PaymentCallback) {
			((PaymentCallback) callbackData).onFailure();
		}

		toastError(code);
		// The code is returned unchanged to the caller of handleFailure.
		return code;
	}

	@Override
	public void handleSuccess(String method, Object callbackData, JSONObject response) {

		switch (JSONCardPayInterface.Method.getFromName(method)) {
			case POST_REGISTER_CARD: {
				ClientCard clientCard = null;
				try {
					// The new card is appended without checking for one with the same id. The
					// success event fires only if parsing worked.
					clientCard = JSONMapper.fromJSON(response.getJSONObject("card"), ClientCard.class);
					mRegisteredCards.add(clientCard);
					notifySessionEvent(EVENT_CARD_REGISTER_SUCCESS, callbackData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case POST_UNREGISTER_CARD: {
				ClientCard cardToRemove = null;
				try {
					long cardId = response.getLong("card_id");
					// Only the first card with a matching id is removed. If card_id is missing,
					// the list stays unchanged but the success event still fires, carrying the
					// response rather than the callback data.
					for (ClientCard card : mRegisteredCards) {
						if (card.id == cardId) {
							cardToRemove = card;
							break;
						}
					}
					if (cardToRemove != null) mRegisteredCards.remove(cardToRemove);
				} catch (JSONException e) {
				}
				notifySessionEvent(EVENT_CARD_UNREGISTER_SUCCESS, response);
				break;
			}
			case GET_REGISTERED_CARD: {
				// The list is emptied before parsing, so a malformed reply leaves it empty or
				// partly filled, and the success event is still sent.
				mRegisteredCards.clear();
				try {
					JSONArray cardlist = response.getJSONArray("cards");
					CardList parsed = new CardList();
					for (int i = 0; i < cardlist.length(); ++i) {
						ClientCard card = JSONMapper.readValue(cardlist.getString(i), ClientCard.class);
						parsed.cards.add(card);
					}
					for (ClientCard card : parsed.cards) {
						mRegisteredCards.add(card);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifySessionEvent(EVENT_GET_REGISTERED_CARDS_SUCCESS, callbackData);
				break;
			}
			case GET_PAYMENT_REQUEST: {
				try {
					// optInt yields 0 when processor is absent, which getProcessor also returns
					// for unknown jobs.
					int processor = response.optInt("processor");
					CardPayRequest req = JSONMapper.fromJSON(response.getJSONObject("request"), CardPayRequest.class);

					CardPayPack pack = getCardPayPack(req.job_id);
					pack.request = req;
					pack.processor = processor;

					// A state included with the request is stored through setState, so listeners
					// get EVENT_CARDPAY_STATE_UPDATE before EVENT_PAYMENT_REQUEST_SUCCESS.
					JSONObject cpstate = response.optJSONObject("cps");
					if (cpstate != null) {
						setState(JSONMapper.fromJSON(cpstate, CardPayState.class));
					}

					notifySessionEvent(EVENT_PAYMENT_REQUEST_SUCCESS, callbackData);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case GET_PAYMENT_RECEIPT: {
				try {
					CardPayReceipt receipt = JSONMapper.fromJSON(response.getJSONObject("receipt"), CardPayReceipt.class);
					CardPayPack pack = getCardPayPack(receipt.job_id);
					pack.receipt = receipt;

					// Without a cps in the response, a state with status 8 is built from the receipt
					JSONObject cpstate = response.optJSONObject("cps");
					if (cpstate != null) {
						setState(JSONMapper.fromJSON(cpstate, CardPayState.class));
					} else if (pack.receipt != null) {
						CardPayState state = new CardPayState();
						state.client_id = pack.receipt.client_id;
						state.job_id = pack.receipt.job_id;
						// A timestamp of 0 makes any later onCardPayStateUpdate with a positive
						// timestamp reload the real state from the server.
						state.timestamp = 0;
						state.driver_id = pack.receipt.driver_id;
						state.status = 8;
						setState(state);
					}
					// Both events go out in this order with the same callback data, which is the
					// job_id passed by loadReceipt.
					notifySessionEvent(EVENT_CARDPAY_RECEIPT_UPDATE, callbackData);
					notifySessionEvent(EVENT_PAYMENT_RECEIPT_SUCCESS, callbackData);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case GET_PAYMENT_HISTORY: {
				try {
					JSONArray statuses = response.getJSONArray("jobcardpaymeta");

					// The three lists are cleared only when the array was read; a missing
					// jobcardpaymeta key throws into the catch, leaving the old lists in place.
					// The success event fires either way.
					if (statuses != null) {
						mReceiptsMeta.clear();
						mFailedRequestsMeta.clear();
						mOpenRequestsMeta.clear();

						for (int i = 0; i < statuses.length(); ++i) {
							JSONObject job = statuses.getJSONObject(i);
							JobCardPayMeta pay = JSONMapper.fromJSON(job, JobCardPayMeta.class);

							// Statuses 2, 5 and 6 count as open, 8 as a receipt, and 21, 22, 101,
							// 102 and 104 as failed. 1, 3, 4, 7 and any other value are dropped.
							switch (pay.status) {
								case 1:
								case 3:
								case 4:
								case 7:
									break;

								case 5:
								case 6:
								case 2:
									mOpenRequestsMeta.add(pay);
									break;

								case 8:
									mReceiptsMeta.add(pay);
									break;

								case 21:
								case 22:
								case 101:
								case 102:
									mFailedRequestsMeta.add(pay);
									break;

								case 104:
									mFailedRequestsMeta.add(pay);
									break;
							}
						}
					}
				} catch (Exception x) {
					x.printStackTrace();
				}

				notifySessionEvent(EVENT_PAYMENT_HISTORY_SUCCESS, callbackData);

				break;
			}
			case GET_PUBLIC_KEY: {
				// pidx falls back to 0 and the key to null when the reply lacks them, and both are
				// passed on to the callback unchecked.
				Integer processor = response.optInt("pidx", 0);
				String publicKey = response.optString("payment_public_key", null);
				if (callbackData instanceof PublicKeyCallback) {
					((PublicKeyCallback) callbackData).publicKeyReceived(processor, publicKey);
				}
				break;
			}
			case POST_ACCEPT_PAYMENT: {
				try {
					JSONObject state = response.getJSONObject("cps");
					CardPayState cardPayState = JSONMapper.fromJSON(state, CardPayState.class);
					setState(cardPayState);
					// The event carries the job_id from the returned state, not the callback data,
					// so a PaymentCallback is told only through onSuccess below.
					notifySessionEvent(EVENT_ACCEPT_PAYMENT_SUCCESS, Long.valueOf(cardPayState.job_id));

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			case POST_DENY_PAYMENT: {
				try {
					JSONObject state = response.getJSONObject("cps");
					CardPayState cardPayState = JSONMapper.fromJSON(state, CardPayState.class);
					setState(cardPayState);
					notifySessionEvent(EVENT_DENY_PAYMENT_SUCCESS, Long.valueOf(cardPayState.job_id));

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			// State replies only update the cache; listeners learn of them through the
			// EVENT_CARDPAY_STATE_UPDATE fired in setState.
			case GET_PAYMENT_STATE: {
				try {
					JSONObject state = response.getJSONObject("cps");
					CardPayState cardPayState = JSONMapper.fromJSON(state, CardPayState.class);
					setState(cardPayState);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case GET_PROCESSOR_DATA: {
				try {
					notifySessionEvent(EVENT_PROCESSOR_DATA_SUCCESS, response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

		// onSuccess runs for every request type after the switch, including when parsing inside a
		// case threw and was caught.
		if (callbackData instanceof PaymentCallback) {
			((PaymentCallback) callbackData).onSuccess();
		}
	}

	/**
	 * The setters replace the list references, and the getters above return the field itself, so
	 * callers holding an old list stop seeing later history or card updates.
	 */
	public void setFailedRequestsMeta(ArrayList<JobCardPayMeta> failedRequestsMeta) {
		mFailedRequestsMeta = failedRequestsMeta;
	}

	public void setOpenRequestsMeta(ArrayList<JobCardPayMeta> openRequestsMeta) {
		mOpenRequestsMeta = openRequestsMeta;
	}

	public void setReceiptsMeta(ArrayList<JobCardPayMeta> receiptsMeta) {
		mReceiptsMeta = receiptsMeta;
	}

	public void setRegisteredCards(ArrayList<ClientCard> registeredCards) {
		mRegisteredCards = registeredCards;
	}

	public void subscribe(PaymentManagerListener p) {
		// A listener already present is not added twice, so each event reaches it once.
		if (!mListeners.contains(p)) mListeners.add(p);
	}

	public void unsubscribe(PaymentManagerListener p) {
		mListeners.remove(p);
	}

	/**
	 * Only PAYULATAM requires identification; unknown processors return false.
	 */
	public boolean requiresIdentification(int processor) {
		GatewayId id = GatewayId.getIdForInt(processor);
		if (id == null) return false;
		switch (id) {
			case PAYULATAM: {
				return true;
			}
		}
		return false;
	}

	public boolean requiresCSC(int processor) {
		GatewayId id = GatewayId.getIdForInt(processor);
		if (id != null) {
			return id.getRequiresCSC();
		}
		return false;
	}

	public void getPublicKey(int processor, PublicKeyCallback callback) {

		try {
			JSONObject data = new JSONObject();
			data.put("pidx", processor);
			// The callback goes along as callback data, so GET_PUBLIC_KEY replies and failures
			// reach its publicKeyReceived or publicKeyNotReceived.
			mPaymentService.getPublicKey(data, this, callback);
			System.out.println("Key request data: " + data.toString());
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public static interface PublicKeyCallback {
		public void publicKeyNotReceived();

		public void publicKeyReceived(int processor, String material);
	}

	public static class InvalidGatewayException extends Exception {
	}

	/**
	 * Gateways keyed by the key string, not by processor, so one processor used with two keys gets
	 * two separate gateways.
	 */
	HashMap<String, PaymentGateway> mKeyGatewayMap = new HashMap<String, PaymentGateway>();

	public void getGateway(final Activity activity, final int processor, final String key, final GatewayInitCallback callback) throws Exception {
		// A cached gateway is returned at once without calling init again.
		PaymentGateway gateway = mKeyGatewayMap.get(key);
		if (gateway != null) {
			callback.gatewayInitialized(gateway);
		} else {
			gateway = createPaymentGateway(processor);
			if (gateway == null) {
				callback.gatewayFailedToInitialize();
				return;
			}
			gateway.init(activity, key, new GatewayInitCallback() {
				@Override
				public void gatewayInitialized(PaymentGateway gateway) {
					// A gateway is cached only after init succeeds. Calls made for the same key
					// before that finishes each create and init their own gateway, and the last
					// one to succeed stays in the map.
					mKeyGatewayMap.put(key, gateway);
					callback.gatewayInitialized(gateway);
				}

				@Override
				public void gatewayFailedToInitialize() {
					callback.gatewayFailedToInitialize();
				}
			});
		}
	}

	/**
	 * Only the card and history lists are emptied; the per-job cache and the gateway cache are
	 * kept.
	 */
	public void clearUserdata() {
		mRegisteredCards.clear();
		mOpenRequestsMeta.clear();
		mReceiptsMeta.clear();
		mFailedRequestsMeta.clear();
	}

}

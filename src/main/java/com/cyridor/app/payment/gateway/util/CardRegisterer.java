/*
 * Validates a payment-card form and registers the card with a payment gateway through
 * PaymentManager. doRegisterCard runs the steps in order: it gets a public key (the publicKey
 * field or PaymentManager.getPublicKey), builds a gateway from that key, checks the form fields
 * against the gateway's card types, and then calls registerCard with the form values. Each step
 * starts the next from inside its callback. Any failure along the way ends in
 * registerCallback.onFailure.
 */
package com.cyridor.app.payment.gateway.util;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyridor.app.R;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.util.CardTypeParser;
import com.cyridor.app.payment.util.CreditCardValidator;
import com.cyridor.app.util.CustomExceptionHandler;
import com.cyridor.common.cardpay.IdCard;

import java.util.ArrayList;

public class CardRegisterer {

	/**
	 * Holds the form views that CardRegisterer reads. The ID text field and ID-type spinner are
	 * read only when the processor requires identification.
	 */
	public static class CardEditFields
	{
		public EditText mCardHolderEditText;
		public EditText mCardNumberEditText;
		public EditText mCardExpDateEditText;
		public EditText mCardCVVEditText;
		public EditText mCardIdEditText;
		public Spinner mCardIdTypeSpinner;

		/**
		 * The ID field may be null on forms without it, so it alone is null-checked. The other
		 * four views must be set.
		 */
		public void clearErrors() {
			mCardHolderEditText.setError(null);
			mCardNumberEditText.setError(null);
			mCardExpDateEditText.setError(null);
			mCardCVVEditText.setError(null);
			if(mCardIdEditText!=null)
				mCardIdEditText.setError(null);
		}
	}
	
	String publicKey = null;
	final int processor;
	final int companyId;
	final int providerIdx;
	final PaymentManager paymentManager;
	final Activity context;
	
	public CardRegisterer(int processor, int companyId, int providerIdx, PaymentManager paymentManager, Activity context) {
		super();
		this.processor = processor;
		this.companyId = companyId;
		this.providerIdx = providerIdx;
		this.paymentManager = paymentManager;
		this.context = context;
	}
	
	/**
	 * The card type is derived from the typed number and the gateway's accepted types, then passed
	 * to CreditCardValidator along with the views. isIdValid is the right operand of &&, so the
	 * validator always runs and marks its own fields even when the ID check has already failed.
	 */
	private boolean isCardInputValid(CardEditFields cardEditFields, PaymentGateway gateway)
	{
		CardTypeParser.CardType cardTypeSelected = CardTypeParser.CardType.getCardType(cardEditFields.mCardNumberEditText.getText().toString(), gateway.getCardTypes());
		boolean isIdValid = true;
		
		if (paymentManager.requiresIdentification(processor))
		{
			// The ID must have at least 5 characters. For example, "1234" gets the error and
			// "12345" passes.
			if (cardEditFields.mCardIdEditText.getText().length()<5)
			{
				cardEditFields.mCardIdEditText.setError(this.context.getString(R.string._card_id_card_error));
				isIdValid = false;
			}
		}
		
		return CreditCardValidator.validate(
				this.context, 
				cardEditFields.mCardHolderEditText, 
				cardEditFields.mCardNumberEditText, 
				cardEditFields.mCardExpDateEditText, 
				cardEditFields.mCardCVVEditText, 
				cardTypeSelected,
				gateway.getCardTypes()) && isIdValid;
	}

	public void doRegisterCard(final CardEditFields cardEditFields, final PaymentManager.PaymentCallback registerCallback) {
		
		// callback for the result of the gateway initialization
		final GatewayInitCallback gatewayCallback = new GatewayInitCallback()
		{
			@Override
			public void gatewayInitialized(final PaymentGateway gateway)
			{
				// Validation waits until the gateway exists because the accepted card types come
				// from it.
				if (!isCardInputValid(cardEditFields, gateway)) {
					registerCallback.onFailure();
					return;
				}
				
				// add card identification details if a local ID is required by the processor
				ArrayList<IdCard> idCards = null;
				if (paymentManager.requiresIdentification(processor)){
					idCards = new ArrayList<IdCard>();
					
					IdCard idCard = new IdCard();
					
					// The spinner position indexes R.array.id_cards_array, and the chosen label is
					// compared with the localized label strings. A label matching neither leaves
					// idCard.type unset.
					int selection = cardEditFields.mCardIdTypeSpinner.getSelectedItemPosition();
					String[] cardIdArray = context.getResources().getStringArray(R.array.id_cards_array);
					
					if (cardIdArray[selection].equals(context.getString(R.string.Drivers_license)))
						idCard.type = "drivers_license";
					else if (cardIdArray[selection].equals(context.getString(R.string.Passport)))
						idCard.type ="passport";
					
					idCard.value = cardEditFields.mCardIdEditText.getText().toString();
					idCards.add(idCard);
					
				}

				paymentManager.registerCard(
						gateway,
						companyId,
						cardEditFields.mCardHolderEditText.getText().toString(),
						cardEditFields.mCardNumberEditText.getText().toString().replaceAll("\\s", ""),
						cardEditFields.mCardExpDateEditText.getText().toString(),
						cardEditFields.mCardCVVEditText.getText().toString(),
						idCards,
						registerCallback);
			}

			@Override
			public void gatewayFailedToInitialize()
			{
				registerCallback.onFailure();
			}
		};
		
		// callback for once the public key has been received from the server
		PaymentManager.PublicKeyCallback publicKeyCallback = new PaymentManager.PublicKeyCallback(){
			
			@Override
			public void publicKeyReceived(int idx, String publicKey)
			{
				try{
					// A null key is raised as an exception so it is logged through
					// CustomExceptionHandler and reported through onFailure, the same way as any
					// exception from getGateway.
					if(publicKey==null) throw new Exception("Public key is NULL");
					paymentManager.getGateway(context, processor, publicKey, gatewayCallback);
				} catch(Exception e){
					registerCallback.onFailure();
					CustomExceptionHandler.saveException(e);
					e.printStackTrace();
				}
			}

			@Override
			public void publicKeyNotReceived()
			{
				registerCallback.onFailure();
			}
		};
		
		// Both paths end in the same publicKeyCallback. With a non-null field it runs at once with
		// providerIdx; otherwise PaymentManager fetches the key for providerIdx.
		if(publicKey!=null)
		{
			publicKeyCallback.publicKeyReceived(providerIdx, publicKey);
		}
		else
		{
			paymentManager.getPublicKey(providerIdx, publicKeyCallback);
		}
		
	}

}

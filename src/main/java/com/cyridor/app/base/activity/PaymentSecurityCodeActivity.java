/*
 * Collects a card security code and returns it encrypted to the caller. onCreate subscribes to
 * PaymentManager and requests processor data for the job_id extra. A success event then stores the
 * RSA public exponent and modulus. On confirm, the code is AES-encrypted and the session key is
 * RSA-encrypted with the stored public key. Both go back with RESULT_OK as the "csc" and "secret"
 * extras. A failure event only sets RESULT_CANCELED, and onDestroy ends the subscription.
 */
package com.cyridor.app.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.payment.gateway.util.Encryptor;

import org.json.JSONObject;

public class PaymentSecurityCodeActivity extends Activity implements PaymentManager.PaymentManagerListener{
	private static final String TAG = "PaymentSecurityCodeActivity";
	private CyriDorAppBase mApp;
	private PaymentManager mPaymentManager;
	private EditText mSecurityCodeEditText;
	private Button mConfirmButton;
	private PaymentMethodManager mPaymentMethodManager;
	private String PUBLIC_RSA_EXPONENT;
	private String PUBLIC_RSA_MODULUS;
	
	public void getViews() {
		mSecurityCodeEditText = (EditText)findViewById(R.id.activity_payment_security_code_edit_text);
		mConfirmButton = (Button)findViewById(R.id.activity_payment_security_code_confirm);
		mConfirmButton.setOnClickListener(onConfirmClickListener);
	}
	
	public View.OnClickListener onConfirmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent resultIntent = new Intent();
			// If the key has not arrived or failed to parse, the result is still RESULT_OK but
			// carries no "csc" or "secret" extras, so the caller must check for them.
			if(PUBLIC_RSA_EXPONENT!=null && PUBLIC_RSA_MODULUS !=null){
				Encryptor mEncryptorClass = new Encryptor(PUBLIC_RSA_MODULUS, PUBLIC_RSA_EXPONENT);
				String encrypted_text = mEncryptorClass.encryptAES(mSecurityCodeEditText.getText().toString());
				// Both values come from the same Encryptor instance, pairing the AES ciphertext
				// with the RSA-encrypted session key taken from it.
				String secret = mEncryptorClass.encryptRSA(mEncryptorClass.getSessionKey());
				resultIntent.putExtra("csc", encrypted_text);
	        	resultIntent.putExtra("secret", secret);
			}
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (CyriDorAppBase)getApplicationContext();
		mPaymentManager = mApp.getPaymentManager();
		mPaymentManager.subscribe(this);
		// job_id defaults to 0 when the extra is absent. The answer arrives later through
		// onPaymentManagerEvent, so confirm can be pressed before the key fields are set.
		mPaymentManager.getProcessorData(getIntent().getLongExtra("job_id", 0));
		mPaymentMethodManager = mApp.getPaymentMethodManager();
		setContentView(R.layout.activity_payment_security_code);
		getViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the subscribe in onCreate so the manager stops calling back into this
		// destroyed activity.
		mPaymentManager.unsubscribe(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPaymentManagerEvent(int eventtype, Object obj) {
		switch (eventtype) {

		case PaymentManager.EVENT_PROCESSOR_DATA_SUCCESS:
			try {
	    		// The cast and both lookups share one try block. A failure is swallowed, leaving
	    		// any field not yet assigned unchanged, and confirm then skips encryption while
	    		// either field is null.
	    		JSONObject rsaInfo = (JSONObject) obj;   		
	    		PUBLIC_RSA_EXPONENT = rsaInfo.getString("public_rsa_exponent");
	    		PUBLIC_RSA_MODULUS = rsaInfo.getString("public_rsa_modulus");

	    	} catch (Exception e) {

	    	}
			
			break;
		case PaymentManager.EVENT_PROCESSOR_DATA_FAILURE:
			handleFailure();
			break;
		default:
			break;
		}
		
	}
	
	public void handleFailure(){
    	// Only sets the result: the activity stays open, and a later confirm overwrites this
    	// RESULT_CANCELED with RESULT_OK.
    	setResult(RESULT_CANCELED, new Intent());
    	Log.d(TAG, "Failed to get RSA public key");
	}
	
	public void showAlertDialog(int messageId){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(messageId));
    	builder.setTitle(null);
    	// The OK button has an empty handler, so pressing it just closes the dialog.
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialogInterface, int which) {
				
			} 
        });
		
		AlertDialog dialog = builder.show();
		// The message TextView exists only once show() has built the dialog, so it is looked up
		// afterwards to center the text.
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}
}

// Stand-in for the Conekta Android SDK (io.conekta.conektasdk, not available here). Card payments
// are a paid service that cannot be reached here: every token request is answered with Conekta's
// error object ({"object":"error", ...}, no "id"), delivered on the main thread like a reply.
package io.conekta.conektasdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Token extends Conekta {

	public interface CreateToken {
		void onCreateTokenReady(JSONObject data);
	}

	private final Activity activity;
	private CreateToken listener;

	public Token(Activity activity) {
		this.activity = activity;
	}

	public Token() {
		this(null);
	}

	public void onCreateTokenListener(CreateToken listener) {
		this.listener = listener;
	}

	public void create(Card card) {
		final JSONObject reply = new JSONObject();
		try {
			reply.put("object", "error");
			reply.put("type", "processing_error");
			reply.put("message", publicKey == null ? "No public key set" : "Card tokenization is not available");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				listener.onCreateTokenReady(reply);
			}
		};
		if (activity != null) {
			activity.runOnUiThread(answer);
		} else {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}
}

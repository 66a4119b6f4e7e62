/*
 * Registers a card in two HTTP steps against the token's URL and transaction ID. A GET fetches the
 * hosted page, DatacomRegisterFormExtractor copies its hidden state fields by element id, and
 * postForm sends them back together with the card fields. Success is judged only from the redirect
 * Location of the post.
 */
package com.cyridor.app.payment.gateway.datacom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

public class DatacomCardRegister {
	public final DatacomCardToken token;

	public static class DatacomRegisterFormExtractor {
		static List<String> params = Arrays.asList("__VIEWSTATE", "__VIEWSTATEGENERATOR", "__EVENTVALIDATION", "HiddenField1",
				"AcceptedCardTypes", "hdfMerchantNo"
		);

		HashMap<String, String> formParams = new HashMap<String, String>();

		Document doc;

		public DatacomRegisterFormExtractor(String htmlContents) {
			doc = Jsoup.parse(htmlContents);
		}

		/**
		 * A missing element makes getElementById return null and attr throw; that field is then
		 * left out of the map and the post goes without it.
		 */
		void extractParam(String name) {
			try {
				Node node = doc.getElementById(name);
				formParams.put(name, node.attr("value"));
			}
			catch (Throwable e) {
				System.out.println("Couldn't extract: " + name);
			}
		}

		/**
		 * Fills and returns the same map on each call, overwriting earlier values.
		 */
		public HashMap<String, String> process() {
			for (String param : params)
				extractParam(param);
			return formParams;
		}

	}

	public DatacomCardRegister(DatacomCardToken token) {
		this.token = token;
	}

	private boolean postForm(String cardNumber, String cardholder, String finalExpMonth, String finalExpYear, String cardSecurityCode, WebTarget wt, String txn_id, HashMap<String, String> params) {
		MultivaluedMap formData = new MultivaluedHashMap();

		for (Map.Entry<String, String> e : params.entrySet()) {
			System.out.println(e.getKey() + ": " + e.getValue());
			formData.add(e.getKey(), e.getValue());
		}

		formData.add("txtCardNumber", cardNumber);
		formData.add("txtCardName", cardholder);
		formData.add("ddlCardExpiryMonth", finalExpMonth);
		formData.add("ddlCardExpiryYear", finalExpYear);
		formData.add("txtCSCCode", cardSecurityCode);
		// An empty event argument and btnPay as the event target make the page treat the post as a
		// click on its pay button.
		formData.add("__EVENTARGUMENT", "");
		formData.add("__EVENTTARGET", "btnPay");

		Response response = wt.queryParam("TransactionId", txn_id).request().post(Entity.form(formData));

		try {
			int status = response.getStatus();
			String location = (String) response.getHeaders().getFirst("Location");

			System.out.println("status: " + status + " Location: " + location);
			System.out.println("status: " + response.getEntity());

			// Status code and body are not checked; only a Location header containing "success"
			// counts.
			if (location != null && location.contains("success"))
				return true;
			return false;
		}
		finally {
			// Closing in finally frees the connection even when reading the headers throws.
			response.close();
		}
	}

	public DatacomCardToken register(String cardNumber, String cardholder, String finalExpMonth, String finalExpYear, String cardSecurityCode) {
		// A non-success GET status makes get(String.class) throw, and Datacom passes that
		// exception to onFailure.
		WebTarget wt = RestClient.getInstance().getResource(token.url);
		String response = wt.queryParam("TransactionId", token.txn_id).request().get(String.class);
		System.out.println("response:\n" + response);

		DatacomRegisterFormExtractor form = new DatacomRegisterFormExtractor(response);
		HashMap<String, String> params = form.process();

		if (postForm(cardNumber, cardholder, finalExpMonth, finalExpYear, cardSecurityCode, wt, token.txn_id, params))
			return this.token;
		return null;
	}

}

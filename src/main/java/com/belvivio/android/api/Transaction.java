package com.belvivio.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivio.android.service.TransactionCreator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Transaction, which either describes a Payment Transaction, or a
 * Preauthorization Transaction.
 * 
 * This is a <i>read-only</i> class. It is obtained from JSON responses or
 * from a Parcel. Therefore there are no setters available.
 */
public class Transaction implements Parcelable {
    /**
     * Fields keep Java defaults (null, 0, false) for any key that is absent or JSON null in the
     * parsed response.
     */
    private String id;
    private String amount;
    private String currency;
    private int originAmount;
    private String description;
    private Payment payment;
    private Client client;
    private Preauthorization preauthorization;
    private String status;
    private boolean livemode;
    private Date createdAt;
    private Date updatedAt;
    private int responseCode;

    /**
     * The returned response code.
     * 
     * @return the response code
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * The transaction amount.
     * 
     * @return the amount
     */
    public String getAmount() {
        return this.amount;
    }

    /**
     * The currency of this transaction.
     * 
     * @return the currency
     */
    public String getCurrency() {
        return this.currency;
    }

    /**
     * The original amount of this transaction.
     * 
     * @return the orignial amount
     */
    public int getOriginAmount() {
        return this.originAmount;
    }

    /**
     * The client of this transaction
     * 
     * @return the client
     */
    public Client getClient() {
        return this.client;
    }

    /**
     * A string describing this transaction.
     * 
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * The ID of this transaction.
     * 
     * @return the ID
     */
    public String getId() {
        return this.id;
    }

    /**
     * The payment details of this transaction
     *
     * @return the payment
     */
    public Payment getPayment() {
        return this.payment;
    }

    /**
     * The pre-authorization associated with this transaction (if it references
     * one).
     * 
     * @return the pre-authorization
     */
    public Preauthorization getPreauthorization() {
        return this.preauthorization;
    }

    /**
     * The status of this transaction.
     * 
     * @return the status
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Whether this transaction was performed in live mode - or not - as opposed
     * to a test transaction.
     * 
     * @return a boolean for live mode
     */
    public boolean getLivemode() {
        return this.livemode;
    }

    /**
     * The creation date of this transaction.
     * 
     * @return the created at date
     */
    public Date getCreatedAt() {
        // Returns a copy so callers cannot change this object's date through the returned
        // instance; an unset date stays null.
        return (null == this.createdAt) ? null : new Date(this.createdAt
                .getTime());
    }

    /**
     * The updated date of this transaction.
     * 
     * @return the updated at date
     */
    public Date getUpdatedAt() {
        return (null == this.updatedAt) ? null : new Date(this.updatedAt
                .getTime());
    }

    /**
     * Fills this object according to JSON format
     * 
     * @param jsonString
     *            JSON formated string
     * @throws JSONException
     *             if mapping failed
     */
    private void readFromJson(String jsonString) throws JSONException {
        // Same mapping as fromJson, but fills this instance. Absent or null keys leave the current
        // field value untouched.
        JSONObject jObj = new JSONObject(jsonString);

        boolean mappedAtLeastOne = false;
        if (!jObj.isNull("id")) {
            this.id = jObj.getString("id");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("amount")) {
            this.amount = jObj.getString("amount");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("origin_amount")) {
            // getInt accepts a number or a numeric string and truncates fractions, so 12.7 becomes
            // 12. Any other value throws JSONException.
            this.originAmount = jObj.getInt("origin_amount");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("response_code")) {
            this.responseCode = jObj.getInt("response_code");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("currency")) {
            this.currency = jObj.getString("currency");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("status")) {
            this.status = jObj.getString("status");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("description")) {
            this.description = jObj.getString("description");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("livemode")) {
            this.livemode = jObj.getBoolean("livemode");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("created_at")) {
            // The number is taken as milliseconds since the epoch, so 1000 becomes one second past
            // the epoch.
            this.createdAt = new Date(jObj.getLong("created_at"));
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("updated_at")) {
            this.updatedAt = new Date(jObj.getLong("updated_at"));
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("payment")) {
            // Nested objects are turned back into JSON text and parsed by their own type. A
            // failure there propagates and aborts the whole transaction.
            this.payment = Payment.fromJson(jObj.get("payment").toString());
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("preauthorization")) {
            this.preauthorization = Preauthorization.fromJson(jObj.get(
                    "preauthorization").toString());
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("client")) {
            this.client = Client.fromJson(jObj.get("client").toString());
            mappedAtLeastOne = true;
        }

        // A null value counts as absent, so both "{}" and {"id":null} are rejected here.
        if (!mappedAtLeastOne) {
            throw new JSONException(
                    "Cannot parse Transaction, no matching fields found ");
        }
    }

    /**
     * Reconstruct according to JSON format
     * 
     * @param jsonString
     *            JSON formated string
     * @return The initialized object.
     * @throws JSONException
     *             if mapping failed
     */
    public static Transaction fromJson(String jsonString)
            throws JSONException {
        // Each key is copied only when present and not JSON null. Missing keys keep the defaults
        // of the private constructor.
        Transaction obj = new Transaction();
        JSONObject jObj = new JSONObject(jsonString);

        boolean mappedAtLeastOne = false;
        if (!jObj.isNull("id")) {
            obj.id = jObj.getString("id");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("amount")) {
            obj.amount = jObj.getString("amount");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("origin_amount")) {
            obj.originAmount = jObj.getInt("origin_amount");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("response_code")) {
            obj.responseCode = jObj.getInt("response_code");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("currency")) {
            obj.currency = jObj.getString("currency");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("status")) {
            obj.status = jObj.getString("status");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("description")) {
            obj.description = jObj.getString("description");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("livemode")) {
            obj.livemode = jObj.getBoolean("livemode");
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("created_at")) {
            obj.createdAt = new Date(jObj.getLong("created_at"));
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("updated_at")) {
            obj.updatedAt = new Date(jObj.getLong("updated_at"));
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("payment")) {
            obj.payment = Payment.fromJson(jObj.get("payment").toString());
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("preauthorization")) {
            obj.preauthorization = Preauthorization.fromJson(jObj.get(
                    "preauthorization").toString());
            mappedAtLeastOne = true;
        }
        if (!jObj.isNull("client")) {
            obj.client = Client.fromJson(jObj.get("client").toString());
            mappedAtLeastOne = true;
        }

        // Rejects input that matches none of the known keys, for example {"foo":1}, rather than
        // returning an empty transaction.
        if (!mappedAtLeastOne) {
            throw new JSONException(
                    "Cannot parse Transaction, no matching fields found ");
        }

        return obj;
    }

    /**
     * Reconstruct according to JSON format
     * 
     * @param jsonString
     *            JSON formated string
     * @return The initialized objects.
     * @throws JSONException
     *             if mapping failed
     */
    public static Collection<Transaction> listFromJson(String jsonString)
            throws JSONException {
        // Every element must be a JSON object. One bad element fails the whole list, and an empty
        // array yields an empty list.
        JSONArray list = new JSONArray(jsonString);

        Transaction[] result = new Transaction[list.length()];
        for (int index = 0; index < result.length; index++) {
            result[index] = fromJson(list.get(index).toString());
        }

        // The list is fixed-size: add and remove throw UnsupportedOperationException.
        return Arrays.asList(result);
    }

    public Transaction(Parcel in) {
        this.readFromParcel(in);
    }

    private Transaction() {
        // This method is internal
        // Use constructor from Parcel, fromJson or listFromJson instead
    }

    /*
     * reads the fields in the order written by writeToParcel
     */
    public void readFromParcel(Parcel in) {
        // The read order must match writeToParcel exactly. A new field has to go at the same
        // position in both methods.
        this.id = in.readString();
        this.amount = in.readString();
        this.originAmount = in.readInt();
        this.responseCode = in.readInt();
        this.currency = in.readString();
        this.status = in.readString();
        this.description = in.readString();
        // The boolean travels as an int: 1 for true, 0 for false.
        this.livemode = (in.readInt() != 0);
        // These dates are never null after unparceling, even if they were unset before writing.
        this.createdAt = new Date(in.readLong());
        this.updatedAt = new Date(in.readLong());
        this.payment = in.readParcelable(Payment.class.getClassLoader());
        this.preauthorization = in.readParcelable(Preauthorization.class
                .getClassLoader());
        this.client = in.readParcelable(Client.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.amount);
        dest.writeInt(this.originAmount);
        dest.writeInt(this.responseCode);
        dest.writeString(this.currency);
        dest.writeString(this.status);
        dest.writeString(this.description);
        dest.writeInt(this.livemode ? 1 : 0);
        // An unset date is written as 0, so it reads back as the epoch.
        dest.writeLong((null == this.createdAt) ? 0 : this.createdAt.getTime());
        dest.writeLong((null == this.updatedAt) ? 0 : this.updatedAt.getTime());
        // A null nested object is written as a null marker, and readParcelable returns null for
        // it.
        dest.writeParcelable(this.payment, 0);
        dest.writeParcelable(this.preauthorization, 0);
        dest.writeParcelable(this.client, 0);
    }

    /**
     * Android looks up this exact static field name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Transaction> CREATOR = new TransactionCreator();
}

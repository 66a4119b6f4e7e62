/*
 * Holds one job as plain fields plus nested records (client, state, state times, account, and an
 * extra and route supplied by the subclass), and converts it to and from org.json objects.
 * Incoming JSON is parsed by fromJSON through the JSON constructor, and toJSON builds the outgoing
 * object. update merges a newer job into this one by taking over its non-null parts. The status is
 * a bit set that isOpen and isFlagSet test and setStatus changes, with sanitiseStatus run after
 * every setStatus. Vehicle rejects live in the account's list, so the reject methods need mAccount
 * to be set first.
 */
package com.cyridor.devicetracker.datatypes;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJob {
    /**
     * Single-bit category values from 1 to 128; CAT_ALL is 255, all eight of them ORed together.
     */
    public static final int CAT_ACCOUNT = 128;
    public static final int CAT_ALL = 255;
    public static final int CAT_BASE = 1;
    public static final int CAT_CLIENT = 8;
    public static final int CAT_EXTRA = 32;
    public static final int CAT_ROUTE = 16;
    public static final int CAT_ROUTE_POINTS = 64;
    public static final int CAT_STATE = 2;
    public static final int CAT_STATETIMES = 4;
    /**
     * Top-level JSON keys. fromJSON uses the same strings as literals rather than these constants,
     * so a renamed key must be changed in both places.
     */
    public static final String JS_ACCOUNT = "account";
    public static final String JS_CLIENT = "client";
    public static final String JS_COMPANYID = "company_id";
    public static final String JS_CREATED = "filed";
    public static final String JS_EXTRA = "extra";
    public static final String JS_ID = "id";
    public static final String JS_JOBNUMBER = "jcn";
    public static final String JS_ROUTE = "route";
    public static final String JS_STATE = "state";
    public static final String JS_STATETIMES = "stimes";
    public static final String JS_TIMESTAMP = "timestamp";
    public static final String JS_TIMESTAMPS = "timestamps";
    public static final String JS_WHEN = "when";
    /**
     * Values for Account.mSource, which defaults to 0, the same as SOURCE_NONE, when "src" is
     * missing.
     */
    public static final int SOURCE_API = 99;
    public static final int SOURCE_DISPATCH = 1;
    public static final int SOURCE_EXPRESS = 21;
    public static final int SOURCE_IVR = 20;
    public static final int SOURCE_MOBILE = 18;
    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_RECEPTION = 19;
    public static final int SOURCE_STREET = 2;
    public static final int SOURCE_WEB = 17;
    /**
     * Values of State.mState; isActive treats STATE_INACTIVE and STATE_DELIVERED as not running.
     */
    public static final int STATE_CALLOUT = 1;
    public static final int STATE_DELIVERED = 4;
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_INVALID = -1;
    public static final int STATE_POB = 3;
    public static final int STATE_WAITING = 2;
    /**
     * Single-bit flags combined in State.mStatus. A new State starts with only STATUS_OPEN set,
     * and fromJSON uses the same default when "status" is missing.
     */
    public static final int STATUS_BROADCASTED = 128;
    public static final int STATUS_BROADCASTING = 64;
    public static final int STATUS_CANCELED = 262144;
    public static final int STATUS_CASHED_IN = 8192;
    public static final int STATUS_CLIENTCANCEL = 524288;
    public static final int STATUS_NOSHOW = 131072;
    public static final int STATUS_NO_AUTOASSIGN = 256;
    public static final int STATUS_OPEN = 65536;
    public static final int STATUS_PENDING_VEHICLE_VERIFY = 32;
    public static final int STATUS_PENDING_VERIFY = 16;
    public static final int STATUS_PRIO_BLOCKED = 1024;
    public static final int STATUS_SHORT_TRIP = 4096;
    public static final int STATUS_TIMEOUT = 1048576;
    public static final int STATUS_VEHICLE_OFFERED = 2048;
    public static final int STATUS_VEHICLE_UNREACHABLE = 512;
    public Account mAccount;
    public ClientInfo mClient;
    public int mCompanyId;
    public long mCreated;
    public long mId;
    public State mState;
    public StateTimes mStateTimes;
    /**
     * Copied from "when" as given, with no unit scaling, and always overwritten by update, even
     * with 0.
     */
    public long mScheduledWhen;
    /**
     * Copies the scalar fields and the references to the source's State, StateTimes and
     * ClientInfo, so both jobs share those objects and a change made through one is seen by the
     * other; State.copy gives an independent state.
     */
    public BaseJob(BaseJob baseJob) {
        this.mState = null;
        this.mStateTimes = null;
        this.mClient = null;
        this.mAccount = null;
        this.mId = baseJob.mId;
        this.mCompanyId = baseJob.mCompanyId;
        this.mScheduledWhen = baseJob.mScheduledWhen;
        this.mCreated = baseJob.mCreated;
        this.mState = baseJob.mState;
        this.mStateTimes = baseJob.mStateTimes;
        this.mClient = baseJob.mClient;
    }
    public BaseJob() {
        this.mState = null;
        this.mStateTimes = null;
        this.mClient = null;
        this.mAccount = null;
    }
    /**
     * Parses through fromJSON, so it throws JSONException when a required key is missing. A
     * subclass override of fromJSON runs here, before the subclass's own field initialisers.
     */
    public BaseJob(JSONObject baseJson) throws JSONException {
        this.mState = null;
        this.mStateTimes = null;
        this.mClient = null;
        this.mAccount = null;
        fromJSON(baseJson);
    }

    /**
     * Keeps one reject per vehicle: the loop scans the list and overwrites the reason when it
     * finds the vehicle, and appends a new entry when the list runs out. For example, rejects
     * [(7,1)] with a call of (7,3) become [(7,3)], while (9,2) gives [(7,1),(9,2)]. mAccount must
     * be non-null; the list is created on first use.
     */
    public void addVehicleReject(int vehicleId, byte reason) {
        Account account = this.mAccount;
        if (account.mRejects == null) {
            account.mRejects = new ArrayList<>();
        }

        Iterator<JobReject> iterator = account.mRejects.iterator();
        JobReject jobReject;
        do {
            if (!iterator.hasNext()) {
                jobReject = new JobReject(vehicleId, reason);
                account.mRejects.add(jobReject);
                return;
            }
            jobReject = iterator.next();
        } while (jobReject.mVehicleId != vehicleId);
        jobReject.mReason = reason;
    }
    /**
     * company_id is required, and getInt throws when it is absent; id and when default to 0. Each
     * nested object is built only when its key holds an object, so an absent key leaves that field
     * as it was.
     */
    protected void fromJSON(JSONObject baseJson) throws JSONException {
        this.mId = baseJson.optLong("id", 0);
        this.mCompanyId = baseJson.getInt("company_id");
        this.mScheduledWhen = baseJson.optLong("when");
        JSONObject clientJson = baseJson.optJSONObject("client");

        if (clientJson != null) {
            this.mClient = new ClientInfo();
            this.mClient.fromJSON(clientJson);
        }
        JSONObject stateJson = baseJson.optJSONObject("state");

        if (stateJson != null) {
            this.mState = new State();
            // "vehicle" is required inside state; status and state fall back to the values of a
            // fresh open, inactive job.
            this.mState.mAssignedVehicle = stateJson.getInt("vehicle");
            this.mState.mStatus = stateJson.optInt("status", STATUS_OPEN);
            this.mState.mState = stateJson.optInt("state", STATE_INACTIVE);
        }
        JSONObject accountJson = baseJson.optJSONObject("account");
        if (accountJson != null) {
            this.mAccount = new Account();
            this.mAccount.fromJSON(accountJson);
        }
        JSONObject stateTimesJson = baseJson.optJSONObject("stimes");

        if (stateTimesJson != null) {
            this.mStateTimes = new StateTimes();
            // State times arrive in seconds and are stored in milliseconds, so 1700 becomes
            // 1700000. All five keys are required, and toJSON divides by 1000 again.
            this.mStateTimes.mTimeStarted = stateTimesJson.getLong("start") * 1000;
            this.mStateTimes.mTimeArrived = stateTimesJson.getLong("arv") * 1000;
            this.mStateTimes.mTimePickedUp = stateTimesJson.getLong("pob") * 1000;
            this.mStateTimes.mTimeDropOff = stateTimesJson.getLong("drp") * 1000;
            this.mStateTimes.mClosed = stateTimesJson.getLong("clo") * 1000;
        }
    }

    /**
     * Supplied by the subclass. A null result leaves "extra" out of toJSON and makes isComplete
     * false.
     */
    public abstract Extra getExtra();

    /**
     * Needs mAccount non-null, and returns 0 until a reject list has been created.
     */
    public int getRejectCount() {
        Account account = this.mAccount;
        if (account.mRejects != null) {
            return account.mRejects.size();
        }
        return 0;
    }

    /**
     * Returns null here, so toJSON writes no route and isComplete stays false unless a subclass
     * overrides this method.
     */
    public Route getRoute() {
        return null;
    }

    /**
     * Linear search of the account's rejects for the entry with this vehicle. Returns 0, the value
     * of JobReject.NOT_REJECTED, when there is none. mAccount must be non-null.
     */
    public byte getVehicleRejectReason(int vehicleId) {
        Account account = this.mAccount;
        if (account.mRejects != null) {
            Iterator iterator = account.mRejects.iterator();
            while (iterator.hasNext()) {
                JobReject jobReject = (JobReject) iterator.next();
                if (jobReject.mVehicleId == vehicleId) {
                    return jobReject.mReason;
                }
            }
        }
        return (byte) 0;
    }

    /**
     * True only when STATUS_OPEN is set and the state is neither inactive nor delivered. For
     * example, status 65536 with state 3 (STATE_POB) gives true, while the same status with state
     * 4 gives false. A null state gives false instead of throwing.
     */
    public boolean isActive() {
        State state = this.mState;
        if (state == null) {
            return false;
        }
        boolean open;
        if ((state.mStatus & STATUS_OPEN) == STATUS_OPEN) {
            open = true;
        } else {
            open = false;
        }
        state = this.mState;
        boolean running = true;
        if ((state.mState == STATE_INACTIVE || state.mState == STATE_DELIVERED)) {
            running = false;
        }
        return open && running;
    }

    /**
     * Every part must be present, including the extra and route supplied by the subclass.
     */
    public boolean isComplete() {
        return this.mState != null && this.mStateTimes != null && this.mClient != null && getExtra() != null && getRoute() != null;
    }

    /**
     * True when all bits of flag are set, so a combined flag such as STATUS_OPEN |
     * STATUS_BROADCASTED needs both bits, and flag 0 is always true. Throws NullPointerException
     * when mState is null.
     */
    public boolean isFlagSet(int flag) {
        State state;
        state = this.mState;
        return (state.mStatus & flag) == flag;
    }

    /**
     * Requires mState non-null, unlike isActive.
     */
    public boolean isOpen() {
        boolean open;
        if ((this.mState.mStatus & STATUS_OPEN) == STATUS_OPEN) {
            open = true;
        } else {
            open = false;
        }
        return open;
    }

    /**
     * Because absence is reported as 0, a reject stored with reason 0 counts as not rejected.
     */
    public boolean isVehicleRejected(int vehicleId) {
        return getVehicleRejectReason(vehicleId) != (byte) 0;
    }

    public void sanitiseStatus() {
        // an open job drops its canceled and no-show bits
        int clearMask;
        if (isOpen()) {
            // 393216 is STATUS_CANCELED (262144) plus STATUS_NOSHOW (131072).
            clearMask = 393216;
        } else {
            clearMask = 0;
        }
        // XOR with -1 inverts the mask, so only the masked bits are cleared; with mask 0 the
        // status stays unchanged.
        this.mState.mStatus &= clearMask ^ -1;
        State state;
        state = this.mState;
        state.mStatus = (clearMask & 0) | state.mStatus;
    }

    /**
     * Replaces only the bits named in mask with the matching bits of status, then sanitises. For
     * example, on status 65536 (open), setStatus(262144, 327680) clears the open bit and sets the
     * canceled bit, which stays set. setStatus(262144, 262144) on an open job sets the canceled
     * bit, and sanitiseStatus clears it straight away. Requires mState non-null.
     */
    public void setStatus(int status, int mask) {
        State state;
        state = this.mState;
        state.mStatus &= mask ^ -1;
        state = this.mState;
        state.mStatus |= status & mask;
        sanitiseStatus();
    }

    /**
     * Nested parts are written only when present. State and StateTimes are built inline, with
     * times turned back from milliseconds to seconds by integer division, so 1999 ms becomes 1.
     * Account.toJSON writes only the reject count; detailsToJSON writes the list itself.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.mId);
        json.put(JS_COMPANYID, this.mCompanyId);
        json.put(JS_WHEN, this.mScheduledWhen);
        json.put(JS_CREATED, this.mCreated);
        if (this.mClient != null) {
            json.put(JS_CLIENT, this.mClient.toJSON());
        }
        if (getExtra() != null) {
            json.put("extra", getExtra().toJSON());
        }
        if (this.mAccount != null) {
            json.put(JS_ACCOUNT, this.mAccount.toJSON());
        }
        if (this.mState != null) {
            JSONObject stateJson = new JSONObject();
            stateJson.put(State.JS_STATUS, this.mState.mStatus);
            stateJson.put(State.JS_STATE, this.mState.mState);
            stateJson.put(State.JS_ASSIGNEDVEHICLE, this.mState.mAssignedVehicle);
            json.put(JS_STATE, stateJson);
        }
        if (this.mStateTimes != null) {
            JSONObject stateTimesJson = new JSONObject();
            stateTimesJson.put(StateTimes.JS_STARTED, this.mStateTimes.mTimeStarted / 1000);
            stateTimesJson.put(StateTimes.JS_ARRIVED, this.mStateTimes.mTimeArrived / 1000);
            stateTimesJson.put(StateTimes.JS_PICKUP, this.mStateTimes.mTimePickedUp / 1000);
            stateTimesJson.put(StateTimes.JS_DROPOFF, this.mStateTimes.mTimeDropOff / 1000);
            stateTimesJson.put(StateTimes.JS_CLOSED, this.mStateTimes.mClosed / 1000);
            json.put(JS_STATETIMES, stateTimesJson);
        }
        Route route = getRoute();
        if (route != null) {
            json.put(JS_ROUTE, route.toJSON());
        }
        return json;
    }

    /**
     * Merges a newer copy into this job. The scheduled time is always taken; state, client and
     * account are taken only when non-null; state times are taken only when non-null with a
     * nonzero start time. Id, company and creation time stay as they are, and the merged parts are
     * shared references rather than copies.
     */
    public final void update(BaseJob baseJob) {
        this.mScheduledWhen = baseJob.mScheduledWhen;
        StateTimes stateTimes = null;
        this.mState = baseJob.mState == null ? this.mState : baseJob.mState;
        if (!(baseJob.mStateTimes == null || baseJob.mStateTimes.mTimeStarted == 0)) {
            stateTimes = baseJob.mStateTimes;
        }
        this.mStateTimes = stateTimes == null ? this.mStateTimes : baseJob.mStateTimes;
        this.mClient = baseJob.mClient == null ? this.mClient : baseJob.mClient;
        this.mAccount = baseJob.mAccount == null ? this.mAccount : baseJob.mAccount;
    }

    /**
     * One vehicle's reject of this job; addVehicleReject keeps at most one entry per vehicle id.
     */
    public static class JobReject {
        public static final byte NOT_REJECTED = (byte) 0;
        public static final byte REASON_DECLINED = (byte) 1;
        public static final byte REASON_NOTREACHABLE = (byte) 4;
        public static final byte REASON_REJECTED = (byte) 3;
        public static final byte REASON_TIMEOUT = (byte) 2;
        public int mVehicleId = 0;
        public byte mReason = REASON_DECLINED;

        public JobReject(int vehicleId, byte reason) {
            this.mVehicleId = vehicleId;
            this.mReason = reason;
        }

        /**
         * Serialises as the two-element array [vehicleId, reason], the form detailsToJSON writes
         * under "rjs".
         */
        private JSONArray toJSONArray() {
            JSONArray array = new JSONArray();
            array.put(this.mVehicleId);
            array.put(this.mReason);
            return array;
        }
    }

    public static class ClientInfo {
        public static final String JS_ACCOUNT = "account";
        public static final String JS_ID = "id";
        public static final String JS_NAME = "name";
        public static final String JS_PHONE = "phone";
        public String mAccount = null;
        public long mClientId;
        public String mClientName;
        public String mClientPhone;

        /**
         * A missing name or phone becomes an empty string and a missing id becomes 0. account
         * stays null when absent, and toJSON then omits it.
         */
        public void fromJSON(JSONObject json) {
            this.mClientId = json.optLong("id", 0);
            this.mClientName = json.optString("name", "");
            this.mClientPhone = json.optString(JS_PHONE, "");
            this.mAccount = json.optString(JS_ACCOUNT, null);
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", this.mClientId);
            json.put("name", this.mClientName);
            json.put(JS_PHONE, this.mClientPhone);
            if (this.mAccount != null) {
                json.put(JS_ACCOUNT, this.mAccount);
            }
            return json;
        }
    }

    /**
     * Per-job extras whose free-form tags are kept two ways: mTags as a JSON string and _jsonTags
     * as the parsed object. getJsonTags parses the string on first use and afterwards returns the
     * same cached object, so changes made to that object show up in toJSON.
     */
    public static class Extra {
        public static final String JS_ACCOUNT_EXTRA = "acc_extra";
        public static final String JS_CLIENTS = "clients";
        public static final String JS_FARE = "fare";
        public static final String JS_GARAGE_ID = "grg";
        public static final String JS_INFO = "info";
        public static final String JS_PAYWHEN = "payw";
        public static final String JS_PROVIDER_ID = "pidx";
        public static final String JS_TAGS = "tags";
        public static final String JS_VEHICLE_TYPE = "vtype";
        protected JSONObject _jsonTags = null;
        public int mGarageId = 0;
        public String mInfo = "";
        public int mPayWhen = 0;
        public int mProviderIdx = 0;
        protected String mTags = "{}";
        public int mVehicleType = 0;

        /**
         * Replaces the cached object without updating mTags. A null argument makes the next
         * getJsonTags parse mTags again.
         */
        public synchronized void setJsonTags(JSONObject tags) {
            this._jsonTags = tags;
        }

        /**
         * Garage id and provider index are read first from the top level and then overridden by
         * the same keys inside tags when tags has them. For example, {"grg":3,"tags":{"grg":5}}
         * gives mGarageId 5.
         */
        public void fromJSON(JSONObject json) {
            this.mInfo = json.optString("info", "");
            this._jsonTags = json.optJSONObject("tags");
            JSONObject tags = this._jsonTags;
            this.mTags = tags != null ? tags.toString() : "{}";
            this.mPayWhen = json.optInt("payw", 0);
            this.mGarageId = json.optInt(JS_GARAGE_ID, 0);
            this.mProviderIdx = json.optInt("pidx", 0);
            this.mVehicleType = json.optInt(JS_VEHICLE_TYPE, 0);
            JSONObject tagsJson = this._jsonTags;
            if (tagsJson != null) {
                this.mGarageId = tagsJson.optInt(JS_GARAGE_ID, this.mGarageId);
                this.mProviderIdx = this._jsonTags.optInt("pidx", this.mProviderIdx);
            }
        }

        /**
         * Returns null when the tags lack acc_extra or it is not an object; the client array and
         * fare getters below behave the same way.
         */
        public JSONObject getJsonClientAccountExtra() {
            return getJsonTags().optJSONObject(JS_ACCOUNT_EXTRA);
        }

        public JSONArray getJsonClientInfos() {
            return getJsonTags().optJSONArray(JS_CLIENTS);
        }

        public JSONObject getJsonFare() {
            return getJsonTags().optJSONObject("fare");
        }

        /**
         * Synchronized so that concurrent callers share one parse. A null or unparsable mTags
         * yields an empty object, which is then cached like any parsed result.
         */
        public synchronized JSONObject getJsonTags() {
            if (this._jsonTags == null) {
                try {
                    if (this.mTags != null) {
                        this._jsonTags = new JSONObject(this.mTags);
                    }
                } catch (JSONException e) {
                }
                if (this._jsonTags == null) {
                    this._jsonTags = new JSONObject();
                }
            }
            return this._jsonTags;
        }

        /**
         * putOpt ignores a null array, leaving the existing clients in place, and any
         * JSONException is dropped.
         */
        public void setJsonClientInfos(JSONArray clientInfos) {
            try {
                getJsonTags().putOpt(JS_CLIENTS, clientInfos);
            } catch (JSONException e) {
            }
        }

        /**
         * Writes tags from the cached object and takes garage id and provider index from tags when
         * present, falling back to the fields; payw is omitted when it is 0.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("info", this.mInfo);
            json.put(JS_VEHICLE_TYPE, this.mVehicleType);
            JSONObject jsonTags = getJsonTags();
            json.put("tags", jsonTags);
            if (this.mPayWhen != 0) {
                json.put(JS_PAYWHEN, this.mPayWhen);
            }
            json.put(JS_GARAGE_ID, jsonTags.optInt(JS_GARAGE_ID, this.mGarageId));
            json.put("pidx", jsonTags.optInt("pidx", this.mProviderIdx));
            return json;
        }
    }

    /**
     * Billing, assignment and reject details of a job. Only the estimated time is converted
     * between seconds and milliseconds; assign and accept times are stored and written as
     * received.
     */
    public static class Account {
        public static final String JS_ACCEPTWHEN = "vawhen";
        public static final String JS_ACCOUNT_ID = "acid";
        public static final String JS_ASSIGNWHEN = "awhen";
        public static final String JS_ASSIGN_ROUNDS = "asgn_rnds";
        public static final String JS_CREATOR = "creator";
        public static final String JS_DISCOUNT = "disc";
        public static final String JS_DRIVER = "driver";
        public static final String JS_ESTIMATEDWHEN = "ewhen";
        public static final String JS_PAYMENTTYPE = "payt";
        public static final String JS_PRICEPAID = "ppaid";
        public static final String JS_PRIO = "prio";
        public static final String JS_RECURRENCE_ID = "recid";
        public static final String JS_REJECTCOUNT = "rjc";
        public static final String JS_REJECTS = "rjs";
        public static final String JS_RESERVED_VID = "rvid";
        public static final String JS_ROUNDTRIP_END = "rte";
        public static final String JS_ROUNDTRIP_START = "rts";
        public static final String JS_SOURCE = "src";
        public static final String JS_TARIFFCAT = "tcat";
        public int mAccountId;
        public int mAssignRounds = 0;
        public long mAssignWhen;
        public long mAcceptWhen;
        public long mAssignedDriver;
        public int mCreator;
        public Discounts mDiscount;
        public long mEstimatedWhen;
        public int mPaymentType;
        public float mPricePaid;
        public int mPrio;
        public int mRecurrenceId;
        /**
         * Null until the first reject, when addVehicleReject creates it; fromJSON never fills it.
         */
        public ArrayList<JobReject> mRejects;
        public int mReservedVehicleId;
        public long mRoundtripEnd;
        public long mRoundtripStart;
        public int mSource;
        public int mTariffCat;
        public Account() {
            this.mSource = 0;
            this.mCreator = 0;
            this.mAssignWhen = 0;
            this.mAcceptWhen = 0;

            this.mEstimatedWhen = 0;
            this.mAssignedDriver = 0;
            this.mRoundtripStart = 0;
            this.mRoundtripEnd = 0;
            this.mTariffCat = 0;
            this.mReservedVehicleId = 0;
            this.mAccountId = 0;
            this.mPricePaid = 0.0f;
            this.mPaymentType = 0;
            this.mRejects = null;
            this.mRecurrenceId = 0;
            this.mDiscount = null;
            this.mPrio = 0;

        }

        /**
         * Every key is optional and defaults to 0, and ewhen is scaled from seconds to
         * milliseconds. A discount is built only when "disc" holds an object; otherwise mDiscount
         * keeps its value.
         */
        private void fromJSON(JSONObject json) {
            this.mSource = json.optInt(JS_SOURCE);
            this.mEstimatedWhen = json.optLong(JS_ESTIMATEDWHEN) * 1000;
            this.mAssignWhen = json.optLong(JS_ASSIGNWHEN, 0);
            this.mAssignRounds = json.optInt(JS_ASSIGN_ROUNDS, 0);
            this.mAssignedDriver = json.optLong(JS_DRIVER, 0);
            this.mAcceptWhen = json.optLong(JS_ACCEPTWHEN, 0);
            this.mCreator = json.optInt(JS_CREATOR, 0);
            this.mPricePaid = (float) json.optDouble(JS_PRICEPAID, 0.0d);
            this.mPaymentType = json.optInt(JS_PAYMENTTYPE);
            this.mTariffCat = json.optInt(JS_TARIFFCAT);
            this.mReservedVehicleId = json.optInt(JS_RESERVED_VID);
            this.mAccountId = json.optInt(JS_ACCOUNT_ID);
            this.mRecurrenceId = json.optInt(JS_RECURRENCE_ID);
            this.mPrio = json.optInt(JS_PRIO, 0);
            JSONObject discountJson = json.optJSONObject(JS_DISCOUNT);
            if (discountJson != null) {
                this.mDiscount = new Discounts(discountJson);
            }
        }

        /**
         * Adds to a caller-supplied object the rejects as [vehicleId, reason] pairs, skipped when
         * the list is empty, and the round-trip bounds converted from milliseconds to seconds.
         */
        public void detailsToJSON(JSONObject json) throws JSONException {
            if (!(this.mRejects == null || this.mRejects.size() <= 0)) {
                JSONArray rejectsArray = new JSONArray();
                Iterator it = this.mRejects.iterator();
                while (it.hasNext()) {
                    rejectsArray.put(((JobReject) it.next()).toJSONArray());
                }
                json.put(JS_REJECTS, rejectsArray);
            }
            json.put(JS_ROUNDTRIP_START, this.mRoundtripStart / 1000);
            json.put(JS_ROUNDTRIP_END, this.mRoundtripEnd / 1000);
        }

        public int rejectsCount() {
            if (this.mRejects != null) {
                return this.mRejects.size();
            }
            return 0;
        }

        /**
         * Writes the reject count rather than the list. Recurrence id and accept time are left out
         * when they are 0, the count when there are no rejects, and the discount when it is null
         * or reports no discount.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(JS_SOURCE, this.mSource);
            json.put(JS_DRIVER, this.mAssignedDriver);
            json.put(JS_CREATOR, (long) this.mCreator);
            json.put(JS_ASSIGNWHEN, this.mAssignWhen);
            json.put(JS_ASSIGN_ROUNDS, this.mAssignRounds);
            json.put(JS_PRICEPAID, (double) this.mPricePaid);
            json.put(JS_PAYMENTTYPE, this.mPaymentType);
            json.put(JS_TARIFFCAT, this.mTariffCat);
            json.put(JS_ESTIMATEDWHEN, this.mEstimatedWhen / 1000);
            json.put(JS_RESERVED_VID, this.mReservedVehicleId);
            json.put(JS_ACCOUNT_ID, this.mAccountId);
            json.put(JS_PRIO, this.mPrio);
            if (this.mRecurrenceId != 0) {
                json.put(JS_RECURRENCE_ID, this.mRecurrenceId);
            }
            if (this.mAcceptWhen != 0) {
                json.put(JS_ACCEPTWHEN, this.mAcceptWhen);
            }
            if (!(this.mRejects == null || this.mRejects.size() <= 0)) {
                json.put(JS_REJECTCOUNT, this.mRejects.size());
            }
            if (!(this.mDiscount == null || !this.mDiscount.hasDiscount())) {
                json.put(JS_DISCOUNT, this.mDiscount.toJSON());
            }
            return json;
        }
    }

    /**
     * Milestone times in milliseconds, 0 until set; update treats a zero start time as if no state
     * times were given.
     */
    public static class StateTimes {
        public static final String JS_ARRIVED = "arv";
        public static final String JS_CLOSED = "clo";
        public static final String JS_DROPOFF = "drp";
        public static final String JS_PICKUP = "pob";
        public static final String JS_STARTED = "start";
        public long mClosed;
        public long mTimeArrived;
        public long mTimeDropOff;
        public long mTimePickedUp;
        public long mTimeStarted;
        public StateTimes() {
            this.mTimeStarted = 0;
            this.mTimeArrived = 0;
            this.mTimePickedUp = 0;
            this.mTimeDropOff = 0;
            this.mClosed = 0;
        }
    }

    /**
     * Assigned vehicle, progress state and status bit set; a new State is open and inactive, with
     * vehicle 0.
     */
    public static class State {
        public static final String JS_ASSIGNEDVEHICLE = "vehicle";
        public static final String JS_STATE = "state";
        public static final String JS_STATUS = "status";
        public int mAssignedVehicle;
        public int mState;
        public int mStatus;

        public State() {
            this.mStatus = STATUS_OPEN;
            this.mState = STATE_INACTIVE;
            this.mAssignedVehicle = 0;
        }

        /**
         * Gives an independent State, since the copy constructor and update share State objects
         * between jobs.
         */
        public State copy() {
            State state = new State();
            state.mStatus = this.mStatus;
            state.mState = this.mState;
            state.mAssignedVehicle = this.mAssignedVehicle;
            return state;
        }

        /**
         * Field-by-field comparison; a null argument throws NullPointerException.
         */
        public boolean equalTo(State state) {
            return this.mStatus == state.mStatus && this.mState == state.mState && this.mAssignedVehicle == state.mAssignedVehicle;
        }
    }
}

/*
 * Keeps the signed-in client's session: it sends email, Facebook and link login requests through
 * ClientService, receives their replies as the JSONResponseListener, and turns a successful reply
 * into client name, profile, accounts, favorites and an open status. The status moves from closed
 * to logging in when a login is sent, then to open through createSession, or back to closed on
 * failure, cancel, logout or a net error event; every change goes through setSessionStatus, which
 * notifies subscribed listeners. Login replies also calibrate a static server-clock offset used by
 * serverTimeMillis, which decides whether cached JSON web tokens can be reused; that per-subject
 * cache is emptied on every status change. Facebook session state changes drive login and logout
 * through onFacebookSessionStateChange.
 */
package com.cyridor.app.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.Session;
import com.facebook.SessionState;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.app.util.TCJsonWebTokenProvider;
import com.cyridor.common.data.payment.voucher.CampaignInfo;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.devicetracker.protocol.json.JSONClientInterface;
import com.cyridor.services.ClientService;
import com.cyridor.social.handler.facebook.FacebookToken;
import com.cyridor.web.DefaultNetErrorManager;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSessionManager implements JSONResponseListener, DefaultNetErrorManager.NetErrorListener {

    /**
     * Event codes passed to ClientSessionListener.onClientSessionEvent; only the failure events
     * carry data, an Integer error code, which is -1 when createSession refuses a session that has
     * no usable account.
     */
    public static final int EVENT_LOGINCANCEL = 9;
    public static final int EVENT_LOGINFAILURE = 10;
    public static final int EVENT_LOGINSTART = 7;
    public static final int EVENT_LOGINSUCCESS = 8;
    public static final int EVENT_PROFILEUPDATE = 12;
    public static final int EVENT_RESETCODEFAIL = 15;
    public static final int EVENT_RESETCODESTART = 13;
    public static final int EVENT_RESETCODESUCCESS = 14;
    public static final int EVENT_SESSIONUPDATE = 11;
    /**
     * Upper bound for an accepted roundtrip (15 s); handleSuccess resets sBestRoundtrip to it
     * before each login reply, so any login reply faster than 15 s recalibrates the clock.
     */
    public static final long SERVERTIME_ROUNDTRIP_MAX = 1000 * 15;
    /**
     * Values of mSessionStatus, which only setSessionStatus writes.
     */
    public static final int SESSION_STATUS_CLOSED = 2;
    public static final int SESSION_STATUS_LOGGINGIN = 3;
    public static final int SESSION_STATUS_OPEN = 1;
    /**
     * Static, so the clock calibration is shared by every instance and by serverTimeMillis:
     * sBestRoundtrip is the shortest roundtrip accepted so far, sServerOffset the
     * server-minus-local offset in ms derived from it.
     */
    static long sBestRoundtrip = SERVERTIME_ROUNDTRIP_MAX;
    static long sServerOffset = 0;
    /**
     * Last Facebook open state seen by onFacebookSessionStateChange; logoutFacebook acts only
     * while it is true.
     */
    private boolean mFacebookSessionOpen;
    int mSessionStatus = SESSION_STATUS_CLOSED;
    String mClientName = "";
    long mClientId = 0;
    public BaseClient mProfile;
    /**
     * Accounts from the last login reply after brand filtering; emptied whenever the status
     * becomes closed.
     */
    ArrayList<BaseAccount> mAccounts = new ArrayList();
    CyriDorAppBase mApp;
    ClientService mClientService;
    /**
     * Subscribers in insertion order, without duplicates.
     */
    ArrayList<ClientSessionListener> mListeners = new ArrayList();
    String mDeviceToken = "";
    private VoucherManager mVoucherManager;
    String mDeviceNumber = "";
    String mVersion = "";
    String mVersionCode = "";

    /**
     * Registers for net error events so onNetErrorEvent can close the session, and reads the app's
     * version name and code for getVersionJSON; if the package lookup fails both stay empty
     * strings.
     */
    public ClientSessionManager(CyriDorAppBase app) {
        this.mApp = app;
        this.mClientService = new ClientService(app.getNetErrorManager());
        app.getNetErrorManager().subscribe(this);
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        this.mDeviceNumber = "";
        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            this.mVersion = packageInfo.versionName;
            this.mVersionCode = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Created last, sharing this manager and the same ClientService.
        this.mVoucherManager = new VoucherManager(this, this.mClientService);
    }

    /**
     * Equals local time until a login reply with a nonzero ts has been accepted by
     * updateServerTime.
     */
    public static long serverTimeMillis() {
        return System.currentTimeMillis() + sServerOffset;
    }

    public static void updateServerTime(long serverTime, long roundtrip) {
        // A zero server time means the reply had no ts; a roundtrip no shorter than the best one
        // is ignored, because the shortest roundtrip gives the smallest error in the
        // half-roundtrip delay estimate.
        if ((serverTime == 0) || (roundtrip >= sBestRoundtrip)) {
            return;
        }
        // Example: sent at local 10 000, received at 10 400 (roundtrip 400), server ts 20 000
        // gives offset 20 000 + 200 - 10 400 = 9 800.
        sServerOffset = serverTime + roundtrip / 2 - System.currentTimeMillis();
        sBestRoundtrip = roundtrip;
    }

    /**
     * Only acts while logging in; listeners get the cancel event (9) first and then the status
     * update (11) with the session closed.
     */
    public void cancelLogin() {
        if (this.mSessionStatus != SESSION_STATUS_LOGGINGIN) return;
        notifySessionEvent(EVENT_LOGINCANCEL, null);
        setSessionStatus(SESSION_STATUS_CLOSED);
    }

    /**
     * Builds the session from a login reply: username is required, and if it is missing the
     * exception is printed and the status stays as it was; csession id, profile,
     * referral_campaign, accs and favorites are optional. The profile is always replaced by a new
     * BaseClient, even when the reply has none.
     */
    public void createSession(JSONObject json) {
        try {
            this.mClientName = json.getString("username");
            Object section = json.optJSONObject("csession");
            if (section != null)
                this.mClientId = ((JSONObject) section).optLong("id");
            this.mProfile = new BaseClient();
            JSONObject optJSONObject = json.optJSONObject("profile");
            if (optJSONObject != null)
                this.mProfile.fromJSON(optJSONObject);
            optJSONObject = json.optJSONObject("referral_campaign");
            if (optJSONObject != null)
                mVoucherManager.setReferralCampaign(JSONMapper.fromJSON(optJSONObject, CampaignInfo.class));
            // Accounts are replaced, not merged with earlier ones.
            this.mAccounts.clear();
            JSONArray accounts = json.optJSONArray("accs");
            if (accounts != null) {
                int i = 0;
                while (i < accounts.length()) {
                    // getJSONObject throws when an entry is not an object, which aborts the whole
                    // session build through the catch below.
                    JSONObject accountJSON = accounts.getJSONObject(i);
                    boolean accepted = false;
                    if (accountJSON != null) {
                        BaseAccount account = new BaseAccount(accountJSON);
                        // With brand filtering on, only accounts of the branded company are kept:
                        // brandedCompanyId 42 with accounts for companies 42 and 7 keeps only the
                        // first. With filtering off every account is kept.
                        if ((!CyriDorAppSettings.accountBookingFilterByBrandCompanyId) || (account.mCompanyId == CyriDorAppSettings.brandedCompanyId))
                            accepted = true;
                        if (accepted)
                            this.mAccounts.add(account);
                    }
                    ++i;
                }
            }
            // When personal use is disabled a login that leaves no account is refused: the status
            // closes first, then listeners get the failure event with -1, and favorites, cards and
            // recents are not loaded.
            if ((this.mAccounts.isEmpty()) && (CyriDorAppSettings.accountBookingDisablePersonal)) {
                setSessionStatus(SESSION_STATUS_CLOSED);
                notifySessionEvent(EVENT_LOGINFAILURE, new Integer(-1));
                return;
            }
            section = json.optJSONObject("favorites");
            if (section != null)
                this.mApp.getFavoritesManager().setFavoritesFromJSON((JSONObject) section);
            // Registered cards are requested before the status becomes open, recents (which need
            // an open session) after it; both before listeners hear the success event (8).
            this.mApp.getPaymentManager().getRegisteredCardsFromServer();
            // mClientName set above survives this call, since only a status other than open clears
            // it.
            setSessionStatus(SESSION_STATUS_OPEN);
            this.mApp.getRecentManager().getRecents();
            notifySessionEvent(EVENT_LOGINSUCCESS, null);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getClientName() {
        return this.mClientName;
    }

    public String getDeviceToken() {
        return this.mDeviceToken;
    }

    /**
     * Only while closed; unlike loginFacebook it neither fires the start event nor changes the
     * status. The send time is passed as the request context.
     */
    public void getFacebookClientStub(String token) {
        if (this.mSessionStatus != SESSION_STATUS_CLOSED)
            return;
        try {
            JSONObject request = new JSONObject();
            request.put("token", token);
            request.put("api", 3);
            request.put("tags", getSessionJSONTags());
            this.mClientService.getFacebookClientStub(request, this, new Long(System.currentTimeMillis()));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null unless the active Facebook session is open; the expiry is converted to epoch
     * milliseconds.
     */
    public FacebookToken getFacebookToken() {
        Session session = Session.getActiveSession();
        if ((session != null) && (session.isOpened()))
            return new FacebookToken(session.getAccessToken(), session.getExpirationDate().getTime());
        return null;
    }

    public long getClientId() {
        return mClientId;
    }

    /**
     * JSON web tokens keyed by subject, filled by tokenProvider and emptied by every
     * setSessionStatus call, so no cached token outlives a status change.
     */
    protected HashMap<String, TCJsonWebToken> jsonWebTokens = new HashMap<>();

    public class TCJsonWebToken {
        public String token;

        /**
         * Takes the payload segment between the first two dots, Base64-decodes it as UTF-8 JSON
         * and turns the exp seconds into milliseconds (exp 1000 gives 1 000 000). Returns null
         * when exp is absent or any step throws, for example on a token without a dot.
         */
        public Long getExpiryTime() {
            try {
                String exp = token.split(Pattern.quote("."))[1]; // Parts jwt = "header.payload.signature"
                byte[] data = Base64.decode(exp, Base64.DEFAULT);
                String text = new String(data, "UTF-8");
                int expiry = new JSONObject(text).optInt("exp", -1);
                if (expiry != -1)
                    return 1000L * expiry;
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    /**
     * Answers every request through the callback: at once on a usable cache hit, otherwise when
     * the server reply arrives.
     */
    TCJsonWebTokenProvider tokenProvider = new TCJsonWebTokenProvider() {

        @Override
        public void getTCJsonWebToken(final String subject, final TCJsonWebTokenCallback callback) {
            TCJsonWebToken token = jsonWebTokens.get(subject);
            // Reuse a cached token unless it expires within the next minute
            if (token != null && token.getExpiryTime() != null && serverTimeMillis() < token.getExpiryTime() - 60 * 1000) {
                callback.onTokenAvailable(token.token);
            } else {
                // A stale or unreadable entry is dropped before the refetch, so a failed fetch
                // leaves no token cached for that subject.
                jsonWebTokens.remove(subject);
                mClientService.getJsonWebToken(subject, new JSONResponseListener() {
                    @Override
                    public void handleSuccess(String s, Object o, JSONObject jsonObject) {
                        // optString gives an empty string for a missing token, which counts as a
                        // failure and is not cached.
                        String tok = jsonObject.optString("token");
                        if (tok != null && tok.length() > 0) {
                            TCJsonWebToken token = new TCJsonWebToken();
                            token.token = tok;
                            jsonWebTokens.put(subject, token);
                            callback.onTokenAvailable(tok);
                        } else {
                            callback.onFailedToGetToken();
                        }
                    }

                    @Override
                    public int handleFailure(String s, Object o, int i) {
                        callback.onFailedToGetToken();
                        return 0;
                    }
                }, null);
            }
        }
    };

    public TCJsonWebTokenProvider getJWTProvider() {
        return tokenProvider;
    }

    public BaseClient getProfile() {
        return this.mProfile;
    }

    public void setmProfile(BaseClient mProfile) {
        this.mProfile = mProfile;
    }

    /**
     * Device tags sent with every login, link and stub request. cid is added only for a branded
     * build with a positive company id, and pidx only then and when the provider index is
     * positive; mdl is left out when Build.MODEL is null. A JSONException reaches the callers,
     * which print it and send nothing.
     */
    public JSONObject getSessionJSONTags()
            throws JSONException {
        JSONObject tags = new JSONObject();
        tags.put("api", 3);
        tags.put("app_id", CyriDorAppSettings.appId);
        if ((CyriDorAppSettings.isBranded) && (CyriDorAppSettings.brandedCompanyId > 0)) {
            tags.put("cid", CyriDorAppSettings.brandedCompanyId);
            if (CyriDorAppSettings.brandedProviderIdx > 0)
                tags.put("pidx", CyriDorAppSettings.brandedProviderIdx);
        }
        tags.put("tk", this.mDeviceToken);
        tags.put("version", getVersionJSON());
        String model = Build.MODEL;
        if (model != null)
            tags.put("mdl", model);
        tags.put("sdk", Integer.toString(Build.VERSION.SDK_INT));
        tags.put("pnum", this.mDeviceNumber);
        tags.put("app_notify", this.mApp.getGcmManager().getAppNotifyJSON());
        return tags;
    }

    /**
     * Returns a new list of the session's accounts for that company in reply order; empty while
     * closed, because closing clears mAccounts.
     */
    public ArrayList<BaseAccount> getValidAccountsForCompanyId(int companyId) {
        ArrayList<BaseAccount> ret = new ArrayList<BaseAccount>();
        Iterator<BaseAccount> ite = this.mAccounts.iterator();
        BaseAccount acct;

        while (ite.hasNext()) {
            acct = ite.next();
            if (acct.mCompanyId == companyId)
                ret.add(acct);
        }
        return ret;
    }

    /**
     * Nested as tags.version; v and vc are empty when the package lookup failed in the
     * constructor.
     */
    public JSONObject getVersionJSON()
            throws JSONException {
        JSONObject version = new JSONObject();
        version.put("os_type", "android");
        version.put("v", this.mVersion);
        version.put("vc", this.mVersionCode);
        return version;
    }


    /**
     * Returns whether a valid account is registered for the given company.
     *
     * @param companyId the company to look for
     * @return true when a valid account is available
     */
    public boolean hasValidAccountsForCompanyId(int companyId) {
        // Same match as getValidAccountsForCompanyId, stopping at the first hit.
        Iterator<BaseAccount> ite = this.mAccounts.iterator();
        BaseAccount acct;
        while (ite.hasNext()) {
            acct = ite.next();
            if (acct.mCompanyId == companyId)
                return true;
        }
        return false;
    }


    public VoucherManager getVoucherManager() {
        return this.mVoucherManager;
    }

    /**
     * Failures of methods not listed pass the error code back unchanged. For the three login
     * methods listeners get the failure event with the code before the status closes; the
     * analytics method is facebook only for POST_LOGIN_FACEBOOK and email for the other two.
     */
    @Override
    public int handleFailure(String methodName, Object context, int errorCode) {
        JSONClientInterface.Method method = JSONClientInterface.Method.getFromName(methodName);
        switch (method) {
            default:
                return errorCode;
            case POST_LOGIN:
            case POST_LOGIN_FACEBOOK:
            case POST_LINK_FACEBOOK:
                notifySessionEvent(EVENT_LOGINFAILURE, new Integer(errorCode));
                setSessionStatus(SESSION_STATUS_CLOSED);
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod(method == JSONClientInterface.Method.POST_LOGIN_FACEBOOK ? "facebook" : "email")
                        .putSuccess(false));
                return errorCode;
            // A failed reset-code request leaves the session status untouched.
            case POST_REQUESTPWDRESETCODE:
                notifySessionEvent(EVENT_RESETCODEFAIL, new Integer(errorCode));
                return errorCode;
        }
    }

    /**
     * Login replies recalibrate the clock, are logged as successful and build the session; a
     * reset-code reply only fires event 14.
     */
    @Override
    public void handleSuccess(String methodName, Object context, JSONObject response) {
        JSONClientInterface.Method method = JSONClientInterface.Method.getFromName(methodName);
        switch (method) {
            default:
                return;
            case POST_LOGIN:
            case POST_LOGIN_FACEBOOK:
            case POST_LINK_FACEBOOK:
                // The request context is the time the request was sent
                if ((context != null) && ((context instanceof Long))) {
                    // Resetting the best roundtrip lets each login reply recalibrate instead of
                    // keeping an offset from an earlier, faster exchange: sent at 5 000 and
                    // answered at 5 300 gives roundtrip 300, accepted because 300 is below 15 000.
                    sBestRoundtrip = SERVERTIME_ROUNDTRIP_MAX;
                    updateServerTime(response.optLong("ts", 0L), System.currentTimeMillis() - ((Long) context).longValue());
                }
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod(method == JSONClientInterface.Method.POST_LOGIN_FACEBOOK ? "facebook" : "email")
                        .putSuccess(true));
                createSession(response);
                return;
            case POST_REQUESTPWDRESETCODE:
                notifySessionEvent(EVENT_RESETCODESUCCESS, null);
                return;
        }
    }

    public boolean isSessionOpen() {
        return this.mSessionStatus == SESSION_STATUS_OPEN;
    }

    /**
     * Only while closed; pwd is sent only when given. The status stays closed until the reply,
     * which is handled like a login reply.
     */
    public void linkFacebook(String token, String password) {
        if (this.mSessionStatus != SESSION_STATUS_CLOSED)
            return;
        try {
            JSONObject request = new JSONObject();
            if (password != null)
                request.put("pwd", password);
            request.put("token", token);
            request.put("api", 3);
            request.put("tags", getSessionJSONTags());
            this.mClientService.doLinkFacebook(request, this, new Long(System.currentTimeMillis()));
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no status guard, unlike the Facebook variants. The request is dispatched before the
     * start event and the logging-in status, so listeners see 7 and then 11; a JSONException while
     * building it sends nothing and changes nothing.
     */
    public void login(String email, String password) {
        try {
            JSONObject request = new JSONObject();
            request.put("email", email);
            request.put("pwd", password);
            request.put("api", 3);
            request.put("tags", getSessionJSONTags());
            this.mClientService.doLogin(request, this, new Long(System.currentTimeMillis()));
            notifySessionEvent(EVENT_LOGINSTART, null);
            setSessionStatus(SESSION_STATUS_LOGGINGIN);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only while closed; email and pwd are added only when both are non-null, and
     * onFacebookSessionStateChange passes neither.
     */
    public void loginFacebook(String token, String password, String email) {
        if (this.mSessionStatus != SESSION_STATUS_CLOSED)
            return;
        try {
            JSONObject request = new JSONObject();
            if ((password != null) && (email != null)) {
                request.put("email", email);
                request.put("pwd", password);
            }
            request.put("token", token);
            request.put("api", 3);
            request.put("tags", getSessionJSONTags());
            this.mClientService.doLoginFacebook(request, this, new Long(System.currentTimeMillis()));
            notifySessionEvent(EVENT_LOGINSTART, null);
            setSessionStatus(SESSION_STATUS_LOGGINGIN);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only from an open session. Payment, voucher and booking data are cleared locally before the
     * server logout is sent with a null context, then the Facebook session is closed, and the
     * closed status comes last so listeners see the cleared state.
     */
    public void logout() {
        if (this.mSessionStatus != SESSION_STATUS_OPEN)
            return;
        this.mApp.getPaymentManager().clearUserdata();
        this.mVoucherManager.clearAll();
        this.mApp.getBookingManager().clear();
        this.mClientService.doLogout(this, null);
        logoutFacebook();
        setSessionStatus(SESSION_STATUS_CLOSED);
    }

    /**
     * Closes and clears the active Facebook session only while it was last seen open;
     * mFacebookSessionOpen itself is not reset here.
     */
    public void logoutFacebook() {
        boolean open = this.mFacebookSessionOpen;
        Session session;
        if ((open != true) || (Session.getActiveSession() == null))
            return;
        session = Session.getActiveSession();
        session.closeAndClearTokenInformation();
        Session.setActiveSession(null);
    }

    /**
     * Calls listeners in subscription order on the caller's thread; a listener must not subscribe
     * or unsubscribe from inside the callback, because changing the ArrayList during iteration
     * makes the iterator throw ConcurrentModificationException.
     */
    private void notifySessionEvent(int event, Object data) {
        Iterator iterator = this.mListeners.iterator();
        while (true) {
            if (!iterator.hasNext())
                return;
            ClientSessionListener listener = (ClientSessionListener) iterator.next();
            listener.onClientSessionEvent(event, data);
        }
    }

    /**
     * Reacts only when the opened flag changes. The flag is stored after the call, so when
     * Facebook closes, logout reaches logoutFacebook while the flag is still true and the
     * session's tokens get cleared.
     */
    public void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
        boolean opened = state.isOpened();
        if (opened == this.mFacebookSessionOpen)
            return;
        if (opened)
            loginFacebook(getFacebookToken().getAccessToken(), null, null);
        else
            logout();
        this.mFacebookSessionOpen = opened;
    }

    @Override
    public void onNetErrorEvent(int error) {
        // An error with flag 2 set closes an open session
        if ((error & Result.NOLOGIN) != 0 && isSessionOpen())
            setSessionStatus(SESSION_STATUS_CLOSED);
    }

    /**
     * Transfer errors leave the session unchanged.
     */
    @Override
    public void onNetTransferErrorEvent() {
    }

    /**
     * Has no status guard and does not change the session; event 13 fires after dispatch, and the
     * reply later fires 14 or 15.
     */
    public void requestPasswordResetCode(String email) {
        try {
            JSONObject request = new JSONObject();
            request.put("email", email);
            this.mClientService.doPasswordResetCodeRequest(request, this, new Long(System.currentTimeMillis()));
            notifySessionEvent(EVENT_RESETCODESTART, null);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call empties the token cache; any status but open clears the client name, closed also
     * clears the accounts, and listeners always get event 11, even when the status is unchanged.
     */
    private void setSessionStatus(int status) {
        jsonWebTokens.clear();
        this.mSessionStatus = status;
        if (status != SESSION_STATUS_OPEN)
            this.mClientName = "";
        if (status == SESSION_STATUS_CLOSED)
            this.mAccounts.clear();
        notifySessionEvent(EVENT_SESSIONUPDATE, null);
    }

    /**
     * Adding a listener twice has no effect, so each event reaches it once.
     */
    public void subscribe(ClientSessionListener listener) {
        if (!this.mListeners.contains(listener))
            this.mListeners.add(listener);
        return;
    }

    /**
     * Replaces the profile and rebuilds the display name as first name, space, last name, without
     * changing the status. A reply without profile throws after the old profile was already
     * replaced by an empty one.
     */
    public void updateSession(JSONObject json) {
        try {
            this.mProfile = new BaseClient();
            this.mProfile.fromJSON(json.getJSONObject("profile"));
            this.mClientName = (this.mProfile.mFirstName + " " + this.mProfile.mLastName);
            notifySessionEvent(EVENT_PROFILEUPDATE, null);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unsubscribe(ClientSessionListener listener) {
        this.mListeners.remove(listener);
    }

    /**
     * Receives the event codes above with their optional data.
     */
    public static abstract interface ClientSessionListener {
        public abstract void onClientSessionEvent(int event, Object data);
    }
}

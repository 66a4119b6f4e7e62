/*
 * Keeps the user's claimed vouchers, the referral campaign and a promo-code flag, filled from
 * VoucherService responses. Requests pass this manager as the JSON listener and the caller's
 * callback as the request's extra argument. handleSuccess and handleFailure select the request by
 * method name, update state and then call that callback. The manager subscribes to the session
 * manager on construction, reloads vouchers on login success and clears vouchers and campaign when
 * the session closes. Each change made through the set, unset and add methods notifies every
 * VoucherUpdateListener.
 */
package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.payment.voucher.CampaignInfo;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.common.data.payment.voucher.VoucherFilter;
import com.cyridor.common.data.payment.voucher.referral.EmailReferral;
import com.cyridor.devicetracker.protocol.json.JSONClientInterface;
import com.cyridor.services.VoucherService;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VoucherManager is a class to manage vouchers on client side Used for storing and accessing vouchers claimed by
 * the user
 */
public class VoucherManager implements JSONResponseListener, ClientSessionManager.ClientSessionListener {

    private ClientSessionManager clientSessionManager;
    private final VoucherService voucherService;
    private List<VoucherUpdateListener> mListeners = new ArrayList<>();
    /**
     * The cache itself: setVouchers replaces the reference, while addVoucher and clearAll change
     * the list in place.
     */
    private List<Voucher> vouchers;
    private CampaignInfo referralCampaignInfo;
    /**
     * False until a successful voucher load reads "active_promo_codes", which also gives false
     * when the key is missing; closing the session does not reset it.
     */
    private boolean activePromoCodes;

    public VoucherManager(ClientSessionManager clientSessionManager, VoucherService voucherService) {
        this.clientSessionManager = clientSessionManager;
        this.voucherService = voucherService;
        // The subscription is made here and this class never unsubscribes, so the session manager
        // keeps a reference to this manager.
        this.clientSessionManager.subscribe(this);

        vouchers = new ArrayList<>();
    }

    private void notifyListeners() {
        for (VoucherUpdateListener l : mListeners) {
            l.onVoucherUpdateEvent();
        }
    }

    /**
     * Both unset calls notify listeners, so a session close produces two notifications.
     */
    private void onSessionClosed() {
        unsetVouchers();
        unsetReferralCamp();
    }

    /**
     * True when meta, filter and providers are all present. An empty providers collection still
     * counts, so getVouchersForCompany then drops the voucher for any positive provider id.
     */
    private boolean voucherHasProvidersFilter(Voucher voucher) {
        Voucher.Meta meta = voucher.meta;
        if (meta != null) {
            VoucherFilter filter = meta.filter;
            if (filter != null && filter.providers != null) {
                return true;
            }
        }
        return false;
    }

    public void addListener(VoucherUpdateListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    /**
     * Adds a single voucher to the default set of vouchers
     * <p/>
     * Call notifyListeners()
     *
     * @param voucher The voucher to add
     */
    public void addVoucher(Voucher voucher) {
        vouchers.add(voucher);

        notifyListeners();
    }

    /**
     * The callback is passed through to the service and comes back in handleSuccess or
     * handleFailure; if building the JSON fails, nothing is sent and the callback is not called.
     */
    public void claimVoucher(int companyId, String voucherCode, final VoucherService.VoucherClaimCallback callback) {
        JSONObject claimVoucherData;
        try {
            claimVoucherData = new JSONObject();
            claimVoucherData.put("company_id", companyId);
            claimVoucherData.put("voucher_code", voucherCode);

            voucherService.postClaimVoucher(claimVoucherData, this, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the unset methods, this clears in place without notifying listeners and leaves the
     * promo-code flag as it is.
     */
    public void clearAll() {
        referralCampaignInfo = null;
        vouchers.clear();
    }

    public CampaignInfo getReferralCampaignInfo() {
        return referralCampaignInfo;
    }

    public int getVoucherCount(int companyId, int providerId) {
        // Counts the filtered list, so the same company and provider rules apply.
        return getVouchersForCompany(companyId, providerId).size();
    }

    public int getVoucherCount() {
        return vouchers.size();
    }

    public List<Voucher> getVouchersForCompany(int companyId, int providerId) {
        // -1 selects the vouchers of all companies
        if (companyId == -1) {
            // This branch returns the live cache rather than a copy, and it ignores providerId.
            return getVouchersFromCache();
        } else {
            List<Voucher> vouchersForCompany = new ArrayList<>();
            for (Voucher voucher : vouchers) {
                if (voucher.company_id == companyId) {
                    // Provider filtering applies only for a positive providerId and only to
                    // vouchers that carry a providers filter. Example: for provider 3, a voucher
                    // limited to providers [3, 4] is kept, one limited to [4] is dropped, and one
                    // without a filter is kept.
                    if (providerId > 0 && voucherHasProvidersFilter(voucher)) {
                        if (voucher.meta.filter.providers.contains(providerId)) {
                            vouchersForCompany.add(voucher);
                        }
                    } else {
                        vouchersForCompany.add(voucher);
                    }
                }
            }
            return vouchersForCompany;
        }
    }

    public List<Voucher> getVouchersFromCache() {
        // Returns the internal list, so callers see later additions until setVouchers replaces it.
        return vouchers;
    }

    @Override
    public int handleFailure(String method, Object callback, int i) {
        // A failed voucher load first empties the cache and notifies listeners, then reports the
        // error code to the caller.
        if (JSONClientInterface.Method.GET_VOUCHERS.name.equals(method) && callback != null && callback instanceof VoucherService.VoucherGetCallback) {
            unsetVouchers();
            ((VoucherService.VoucherGetCallback) callback).onFailure(i);
        }
        if (JSONClientInterface.Method.POST_CLAIMVOUCHER.name.equals(method) && callback != null && callback instanceof VoucherService.VoucherClaimCallback) {
            ((VoucherService.VoucherClaimCallback) callback).onFailure(i);
        }
        if (JSONClientInterface.Method.POST_SEND_REFERRAL.name.equals(method) && callback != null && callback instanceof VoucherService.VoucherSendInviteCallback) {
            ((VoucherService.VoucherSendInviteCallback) callback).onFailure(i);
        }
        // The return value is 0 whatever the request.
        return 0;
    }

    @Override
    public void handleSuccess(String method, Object callback, JSONObject jsonObject) {
        if (JSONClientInterface.Method.GET_VOUCHERS.name.equals(method)) {
            try {
                // The steps run in order: the flag, then the vouchers (one notification), then the
                // referral campaign (a second notification), then the caller's onSuccess.
                activePromoCodes = jsonObject.optBoolean("active_promo_codes", false);
                // If "vouchers" is missing, getJSONArray throws. The catch prints the error, the
                // campaign and callback steps are skipped, and neither onSuccess nor onFailure
                // runs.
                setVouchers(jsonObject.getJSONArray("vouchers"));
                referralCampaignInfo = null;
                JSONObject referralCampaignJSON = jsonObject.optJSONObject("referral_campaign");
                if (referralCampaignJSON != null) {
                    setReferralCampaign(JSONMapper.fromJSON(referralCampaignJSON, CampaignInfo.class));
                } else {
                    unsetReferralCamp();
                }
                if (callback != null && callback instanceof VoucherService.VoucherGetCallback) {
                    ((VoucherService.VoucherGetCallback) callback).onSuccess();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (JSONClientInterface.Method.POST_CLAIMVOUCHER.name.equals(method)) {
            try {
                Voucher voucher = JSONMapper.fromJSON(jsonObject.getJSONObject("voucher"), Voucher.class);
                // The claimed voucher is appended to the cache, notifying listeners, before the
                // caller's onSuccess receives it.
                addVoucher(voucher);
                if (callback != null && callback instanceof VoucherService.VoucherClaimCallback) {
                    ((VoucherService.VoucherClaimCallback) callback).onSuccess(voucher);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Referral results change no state here; they are only forwarded.
        if (JSONClientInterface.Method.POST_SEND_REFERRAL.name.equals(method) && callback != null && callback instanceof VoucherService.VoucherSendInviteCallback) {
            ((VoucherService.VoucherSendInviteCallback) callback).onSuccess();
        }
    }

    public boolean hasActivePromoCodes() {
        return activePromoCodes;
    }

    public boolean hasReferralCampaignInfo() {
        return referralCampaignInfo != null;
    }

    public void loadVouchersFromServer(VoucherService.VoucherGetCallback callback) {
        voucherService.doGetVouchers(this, callback);
    }

    public void loadVouchersFromServer() {
        // The empty callback still passes the instanceof checks, so a load updates the cache and
        // notifies listeners even though no caller waits for the result.
        loadVouchersFromServer(new VoucherService.VoucherGetCallback() {
            @Override
            public void onFailure(int i) {

            }

            @Override
            public void onSuccess() {

            }
        });
    }

    @Override
    public void onClientSessionEvent(int type, Object arg) {
        // event 8 reloads the vouchers, event 2 closes the session
        if (type == ClientSessionManager.EVENT_LOGINSUCCESS) {
            // A successful login triggers a fresh server load that uses the empty callback.
            loadVouchersFromServer();
        } else if (type == 2) {
            onSessionClosed();
        }
    }

    public void removeListener(VoucherUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The referral is sent with app_id 0, lang "en" and the branded company from
     * CyriDorAppSettings. The result is routed through handleSuccess or handleFailure.
     */
    public void sendInvite(String email, String message, String subject, VoucherService.VoucherSendInviteCallback callback) {
        try {
            JSONObject inviteJSON = new JSONObject();
            EmailReferral emailReferral = new EmailReferral();
            emailReferral.email = email;
            emailReferral.message = message;
            emailReferral.app_id = 0;
            emailReferral.company_id = CyriDorAppSettings.brandedCompanyId;
            emailReferral.lang = "en";
            // JSONMapper converts the referral object, which is sent nested under
            // "email_referral".
            inviteJSON.put("email_referral", JSONMapper.toJSON(emailReferral));

            voucherService.postSendReferral(inviteJSON, this, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setReferralCampaign(CampaignInfo referralCampaignInfo) {
        // A null value clears the campaign, which is how unsetReferralCamp works, and listeners
        // are notified either way.
        this.referralCampaignInfo = referralCampaignInfo;

        notifyListeners();
    }

    /**
     * replace all the vouchers with a given set of vouchers
     * <p/>
     * Call notifyListeners()
     *
     * @param vouchers The given set of vouchers
     */
    public void setVouchers(List<Voucher> vouchers) {
        // The caller's list becomes the cache itself, so later changes such as addVoucher also
        // show up in that caller's list.
        this.vouchers = vouchers;

        notifyListeners();
    }

    public void unsetReferralCamp() {
        setReferralCampaign(null);
    }

    public void unsetVouchers() {
        // A fresh empty list is installed, so lists handed out earlier keep their old contents.
        setVouchers(new ArrayList<Voucher>());
    }

    public void setVouchers(JSONArray vouchersJSONArray) {
        // A null array clears the cache. All elements are converted into a new list before it is
        // installed, so a JSONException partway leaves the old cache in place and sends no
        // notification.
        if (vouchersJSONArray != null) {
            try {

                List<Voucher> list = new ArrayList<>(vouchersJSONArray.length());

                for (int i = 0; i < vouchersJSONArray.length(); i++) {
                    list.add(JSONMapper.fromJSON(vouchersJSONArray.getJSONObject(i), Voucher.class));
                }

                setVouchers(list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            unsetVouchers();
        }
    }

    /**
     * Receives no details; listeners read the new state back from the manager.
     */
    public interface VoucherUpdateListener {
        void onVoucherUpdateEvent();
    }
}

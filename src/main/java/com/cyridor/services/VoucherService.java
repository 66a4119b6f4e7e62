/*
 * Declares three voucher operations: claiming a voucher, sending a referral invite and fetching
 * vouchers. Each takes a JSONResponseListener plus a callback that reports either success or an
 * int error code.
 */
package com.cyridor.services;

import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;

public interface VoucherService {

    interface VoucherClaimCallback {
        void onSuccess(Voucher voucher);

        void onFailure(int errorCode);
    }

    interface VoucherSendInviteCallback {
        void onSuccess();

        void onFailure(int errorCode);
    }

    interface VoucherGetCallback {
        void onSuccess();

        void onFailure(int errorCode);
    }

    /**
     * The claim callback's success carries the claimed Voucher, while the other two callbacks
     * report success with no data.
     */
    void postClaimVoucher(JSONObject post, JSONResponseListener asyncReceiver, VoucherService.VoucherClaimCallback callback);

    void postSendReferral(JSONObject post, JSONResponseListener asyncReceiver, VoucherService.VoucherSendInviteCallback callback);

    void doGetVouchers(JSONResponseListener asyncReceiver, VoucherService.VoucherGetCallback callback);
}

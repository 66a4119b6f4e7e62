/*
 * Sends account and user requests: login (including a Facebook variant), logout, registration,
 * password reset and activation codes, phone verification, profile, favorites, JSON web tokens and
 * vouchers. Most methods pass the caller's JSONObject unchanged to the inherited doGet or doPost,
 * with a JSONClientInterface.Method name, the listener and userData. Only doGetVouchers, doLogout,
 * getFavorites, getJsonWebToken and getUsername build the body here. The VoucherService methods
 * pass their typed callback object as userData, and build errors are only printed.
 */
package com.cyridor.services;

import com.cyridor.devicetracker.Utils;
import com.cyridor.devicetracker.datatypes.DeviceSession;
import com.cyridor.devicetracker.datatypes.Digester;
import com.cyridor.devicetracker.protocol.json.JSONClientInterface;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.JSONTCService;
import com.cyridor.web.NetErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientService extends JSONTCService implements JSONClientInterface, VoucherService {
    public ClientService(NetErrorHandler errorHandler) {
        super(errorHandler);
    }

    @Override
    protected String getServiceURL() {
        return ServiceSetup.getURL("/TaxiServer/user");
    }


    /**
     * The VoucherGetCallback is passed as userData, and the body is an empty object.
     */
    @Override
    public void doGetVouchers(JSONResponseListener jsonResponseListener, VoucherGetCallback callback)
    {
        JSONObject jsonRoot = new JSONObject();
        doGet(Method.GET_VOUCHERS.name, jsonRoot, jsonResponseListener, callback);

    }

    /**
     * The given object is posted as it is under POST_LINK_FACEBOOK, and this class adds no fields.
     */
    public void doLinkFacebook(JSONObject jsonChangePassword, JSONResponseListener jsonResponse, Object userData)
    {
        doPost(Method.POST_LINK_FACEBOOK.name, jsonChangePassword, jsonResponse, userData);
    }

    public void doLogin(JSONObject jsonLogin, JSONResponseListener jsonResponse, Object userData)
    {
        doPost(Method.POST_LOGIN.name, jsonLogin, jsonResponse, userData);
    }

    public void doLoginFacebook(JSONObject jsonLogin, JSONResponseListener jsonResponse, Object userData)
    {
        doPost(Method.POST_LOGIN_FACEBOOK.name, jsonLogin, jsonResponse, userData);
    }

    /**
     * Posts an empty object, so nothing about the user goes in the body.
     */
    public void doLogout(JSONResponseListener jsonResponse, Object userData)
    {
        JSONObject jsonEmpty = new JSONObject();
        doPost(Method.POST_LOGOUT.name, jsonEmpty, jsonResponse, userData);
    }

    public void doPasswordResetCodeRequest(JSONObject jsonChangePassword, JSONResponseListener jsonResponse, Object userData)
    {
        doPost(Method.POST_REQUESTPWDRESETCODE.name, jsonChangePassword, jsonResponse, userData);
    }

    public void getFacebookClientStub(JSONObject jsonClientStubRequest,JSONResponseListener jsonResponse, Object userData) {
        doGet(Method.GET_FACEBOOK_CLIENT_STUB.name, jsonClientStubRequest, jsonResponse, userData);
    }
    public void getFavorites(DeviceSession session, int msgid, final JSONResponseListener js) {
        try {
            // The stream is closed before anything is written, so the MD5 digest covers zero bytes
            // and is the same on every call. Only its hex form is sent under "digest", with null
            // userData.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.close();
            byte[] digest = Digester.INSTANCE.getMD5Digest(baos.toByteArray());
            baos.close();
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("digest", Utils.byteArrayToHexString(digest));
            doGet(Method.GET_FAVORITES.name, jsonRoot, js, null);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * "sub" carries the given email. A JSONException is only printed, so the listener is not
     * called.
     */
    public void getJsonWebToken(String clientEmail, JSONResponseListener jsonResponse, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("sub", clientEmail);
            doGet(Method.GET_JWT.name, jsonRoot, jsonResponse, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The digest is MD5 over msgid written as four big-endian bytes followed by the session's salt
     * bytes. For example, msgid 7 gives 00 00 00 07 followed by mSalt. The hex digest is sent with
     * "msgid" and the session id under "sid", with null userData.
     */
    public void getUsername(DeviceSession session, int msgid, final JSONResponseListener js) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(msgid);
            // session must not be null and mSalt must be set, or this throws NullPointerException
            // before any request is made.
            dos.write(session.mSalt);
            dos.close();
            byte[] digest = Digester.INSTANCE.getMD5Digest(baos.toByteArray());
            baos.close();
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("msgid", msgid);
            jsonRoot.put("sid", session.mId);
            jsonRoot.put("digest", Utils.byteArrayToHexString(digest));
            doGet(Method.GET_USERNAME.name, jsonRoot, js, null);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * As in doGetVouchers, the typed callback is passed as userData.
     */
    @Override
    public void postClaimVoucher(JSONObject json, JSONResponseListener callback, VoucherClaimCallback userData)
    {
        doPost(Method.POST_CLAIMVOUCHER.name,json,callback, userData);
    }

    /**
     * This and the remaining post methods forward the caller's object unchanged, so the caller
     * builds the whole body.
     */
    public void postRegister(JSONObject jsonRegister, JSONResponseListener jsonResponse, Object userData){
        doPost(Method.POST_REGISTER.name, jsonRegister, jsonResponse, userData);
    }

    public void postRequestSMSCode(JSONObject json, JSONResponseListener response, Object userData){
        doPost(Method.POST_REQUESTACTIVATIONCODE.name, json, response, userData);
    }

    @Override
    public void postSendReferral(JSONObject json, JSONResponseListener callback, VoucherSendInviteCallback userData)
    {
        doPost(Method.POST_SEND_REFERRAL.name,json,callback, userData);
    }


    public void postSetFavorites(JSONObject json, final JSONResponseListener callback, Object userData) {
        doPost(Method.POST_SETFAVORITES.name, json, callback, userData);
    }

    public void postUpdateProfile(JSONObject json, final JSONResponseListener callback, Object userData) {
        doPost(Method.POST_UPDATEPROFILE.name,json,callback,userData);
    }

    public void postVerifyPhone(JSONObject json, final JSONResponseListener callback, Object userData) {
        doPost(Method.POST_VERYPHONE.name,json,callback,userData);
    }
}

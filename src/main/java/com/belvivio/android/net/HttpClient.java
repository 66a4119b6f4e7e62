/*
 * Sends HTTPS requests to the API and to the bridge and turns each response body into typed
 * objects. The request methods share one path: toUrl builds the address, openConnection applies
 * SSL settings, optional basic auth and the parameters, readResponse reads the body or converts a
 * failure through buildError, and the caller then picks a parser by comparing the requested class.
 * API calls send the key pair as basic auth and may unwrap a "data" envelope. Bridge calls send no
 * credentials and get a JSONP wrapper cut off before parsing. Failures reach callers as PMError
 * values whose type tells connection, API, bridge and internal errors apart.
 */
package com.belvivio.android.net;

import android.os.Build;
import android.util.Base64;

import com.belvivio.android.api.Client;
import com.belvivio.android.api.Device;
import com.belvivio.android.api.Offer;
import com.belvivio.android.api.Payment;
import com.belvivio.android.api.Preauthorization;
import com.belvivio.android.api.Refund;
import com.belvivio.android.api.Subscription;
import com.belvivio.android.api.Transaction;
import com.belvivio.android.service.ApiErrors;
import com.belvivio.android.service.BridgeErrors;
import com.belvivio.android.service.BridgeResponse;
import com.belvivio.android.service.CardBridgeResponse;
import com.belvivio.android.service.ConfigBridgeResponse;
import com.belvivio.android.service.DebitBridgeResponse;
import com.belvivio.android.service.ErrorBridgeResponse;
import com.belvivio.android.service.PMError;
import com.belvivio.android.service.QueryStringEncoder;
import com.belvivio.android.service.SecureBridgeResponse;
import com.belvivio.android.service.SslConnectionConfigurer;
import com.belvivio.android.service.StatusBridgeResponse;
import com.belvivio.android.service.StreamReader;
import com.belvivio.android.service.TokenBridgeResponse;
import com.belvivio.android.service.ValidationBridgeResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Performs HTTP requests against the API and the bridge and parses their
 * responses.
 */
public final class HttpClient {
    /**
     * Each name is passed as is to setRequestMethod, so it must be a valid HTTP verb; GET and
     * DELETE carry parameters in the query string, the others carry them in the body.
     */
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    // 15 seconds for timeout
    private static final int CONNECT_TIMEOUT_MS = 15000;

    private static boolean keepAliveDisabled;

    /**
     * The Authorization header is always sent.
     */
    public final <T> T request(String url, String privateKey, String publicKey,
            Map<String, String> parameters, Method method, Class<T> objClass,
            boolean containsDataField, boolean containsNonNullResponse) {
        // The outer catch rethrows anything, including the PMError from toUrl, openConnection or
        // readResponse, through sneakyThrow, so it reaches the caller unchanged even though this
        // method declares no exceptions.
        try {
            URL address = toUrl(url);

            HttpsURLConnection con = openConnection(ErrorSource.API, address, true, privateKey,
                    publicKey, parameters, method);
            String result = readResponse(con, ErrorSource.API);
            try {
                String json = result;
                // When set, the response must be an object with a "data" member; if that member is
                // missing, get throws and the catch below turns it into an API error.
                if (containsDataField) {
                    JSONObject jObj = new JSONObject(result);
                    json = jObj.get("data").toString();
                }

                // Classes are matched by exact equality, so a subclass of a listed type falls
                // through to the unknown-type exception.
                if (objClass.equals(Refund.class)) {
                    return (T) Refund.fromJson(json);
                }
                if (objClass.equals(Transaction.class)) {
                    return (T) Transaction.fromJson(json);
                }
                if (objClass.equals(Device.class)) {
                    return (T) Device.fromJson(json);
                }
                if (objClass.equals(Subscription.class)) {
                    return (T) Subscription.fromJson(json);
                }
                if (objClass.equals(Offer.class)) {
                    return (T) Offer.fromJson(json);
                }
                if (objClass.equals(Payment.class)) {
                    return (T) Payment.fromJson(json);
                }
                if (objClass.equals(Client.class)) {
                    return (T) Client.fromJson(json);
                }
                if (objClass.equals(Preauthorization.class)) {
                    return (T) Preauthorization.fromJson(json);
                }
                // This exception is caught by the catch just below, so an unsupported class
                // reaches the caller as an API PMError that carries the raw response body.
                throw new ApiErrors.UnknownResultTypeException();
            } catch (Exception jsonException) {
                // Unexpected response data
                throw new PMError(PMError.Type.API, result);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final <T> Collection<T> requestList(String url, String privateKey, String publicKey,
            Map<String, String> parameters, Method method, Class<T> objClass,
            boolean containsDataField, boolean containsNonNullResponse) throws PMError {
        URL address = toUrl(url);

        // Always authenticates with basic auth and expects a "data" envelope.
        HttpsURLConnection con = openConnection(ErrorSource.API, address, true, privateKey,
                publicKey, parameters, method);
        String result = readResponse(con, ErrorSource.API);
        try {
            JSONObject jObj = new JSONObject(result);
            // Unlike request, the "data" envelope is always unwrapped here, and its value is
            // expected to be a JSON array handed to the matching listFromJson.
            String json = jObj.get("data").toString();

            if (objClass.equals(Refund.class)) {
                return (Collection<T>) Refund.listFromJson(json);
            }
            if (objClass.equals(Transaction.class)) {
                return (Collection<T>) Transaction.listFromJson(json);
            }
            if (objClass.equals(Device.class)) {
                return (Collection<T>) Device.listFromJson(json);
            }
            if (objClass.equals(Subscription.class)) {
                return (Collection<T>) Subscription.listFromJson(json);
            }
            if (objClass.equals(Offer.class)) {
                return (Collection<T>) Offer.listFromJson(json);
            }
            if (objClass.equals(Payment.class)) {
                return (Collection<T>) Payment.listFromJson(json);
            }
            if (objClass.equals(Client.class)) {
                return (Collection<T>) Client.listFromJson(json);
            }
            if (objClass.equals(Preauthorization.class)) {
                return (Collection<T>) Preauthorization.listFromJson(json);
            }

            throw new ApiErrors.UnknownResultTypeException();
        } catch (Exception jsonException) {
            // Unexpected response data
            throw new PMError(PMError.Type.API, result);
        }
    }

    public final BridgeResponse bridgeRequest(String url, Map<String, String> parameters,
            Method method, String privateKey, Class<? extends BridgeResponse> objClass) throws PMError {
        URL address = toUrl(url);

        // Bridge requests pass false for basic auth, so the null keys are never read by
        // setBasicAuth.
        HttpsURLConnection con = openConnection(ErrorSource.BRIDGE, address, false, null, null,
                parameters, method);
        String result = readResponse(con, ErrorSource.BRIDGE);

        // Strip jsonp stuff
        result = result.substring(privateKey.length() + 1, result.length() - 1);

        Object response;
        try {

            // The chain picks the parser for the exact class asked for; anything else throws
            // UnknownBridgeTypeException, which the catch converts to an unknown bridge error.
            if (objClass.equals(TokenBridgeResponse.class)) {
                response = TokenBridgeResponse.parse(result);
            } else if (objClass.equals(ErrorBridgeResponse.class)) {
                response = ErrorBridgeResponse.parse(result);
            } else if (objClass.equals(CardBridgeResponse.class)) {
                response = CardBridgeResponse.parse(result);
            } else if (objClass.equals(DebitBridgeResponse.class)) {
                response = DebitBridgeResponse.parse(result);
            } else if (objClass.equals(ValidationBridgeResponse.class)) {
                response = ValidationBridgeResponse.parse(result);
            } else if (objClass.equals(SecureBridgeResponse.class)) {
                response = SecureBridgeResponse.parse(result);
            } else if (objClass.equals(BridgeResponse.class)) {
                response = BridgeResponse.parse(result);
            } else if (objClass.equals(ConfigBridgeResponse.class)) {
                response = ConfigBridgeResponse.parse(result);
            } else if (objClass.equals(StatusBridgeResponse.class)) {
                response = StatusBridgeResponse.parse(result);
            } else {
                throw new BridgeErrors.UnknownBridgeTypeException();
            }

            return (BridgeResponse) response;
        } catch (Exception jsonException) {
            // Unexpected response data
            throw new PMError(PMError.BridgeError.UNKNOWN, result);
        }
    }

    /**
     * Chooses whether readResponse and buildError report a failure as an API error or as a bridge
     * error.
     */
    private enum ErrorSource {
        API,
        BRIDGE
    }

    private static String readResponse(HttpURLConnection con, ErrorSource errorSource) throws PMError {
        String result;
        try {
            // The body is read before the status is checked; for status codes of 400 and above
            // HttpURLConnection throws here, and buildError then reads the error stream instead.
            InputStream is = con.getInputStream();
            result = StreamReader.read(is);

            int responseCode = con.getResponseCode();
            // Any non-200 status, including other 2xx codes such as 201 or 204, counts as a
            // failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (errorSource == ErrorSource.API) {
                    // These PMErrors are thrown inside the try, so the catch below replaces them
                    // with the result of buildError, which reads the status and error stream
                    // again.
                    throw new PMError(result, responseCode);
                }
                throw new PMError(PMError.BridgeError.UNKNOWN, result);
            }
            return result;

        } catch (Exception e) {
            // Any failure while reading, including a lost connection, ends up as one of the
            // PMError kinds chosen by buildError.
            throw buildError(con, e, errorSource);
        }
    }

    private HttpsURLConnection openConnection(ErrorSource errorSource, URL url, boolean basic,
                                              String privateKey, String publicKey, Map<String, String> parameters, Method method) throws PMError {

        // Null parameters mean no query string and no body; the same encoded string is used for
        // either place depending on the method.
        String requestBody = parameters != null ? QueryStringEncoder.encode(parameters) : null;

        // Runs on every request before the connection opens, so the keep-alive property is already
        // set for the first connection.
        disableKeepAliveOnOldApis();

        if (requestBody != null && (method == Method.GET || method == Method.DELETE)) {
            // The encoded parameters are appended after a "?", so the given url is expected to
            // have no query part of its own.
            url = toUrl(url.toString() + "?" + requestBody);
        }

        HttpsURLConnection con = null;
        try {
            con = (HttpsURLConnection) url.openConnection();
            SslConnectionConfigurer.configure(con);
            // Only the connect phase is limited to 15 seconds; no read timeout is set, so a slow
            // response body is waited for with the connection's default.
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setRequestMethod(method.name());
            if (basic) {
                setBasicAuth(con, privateKey, publicKey);
            }
            if (requestBody != null && method != Method.GET && method != Method.DELETE) {
                // setDoOutput must be called before getOutputStream, otherwise HttpURLConnection
                // refuses to give an output stream.
                con.setDoOutput(true);
                OutputStream os;
                os = con.getOutputStream();
                try {
                    os.write(requestBody.getBytes("UTF-8"));
                } finally {
                    // The stream is closed even if write fails, and the write's exception then
                    // goes to buildError.
                    os.close();
                }
            }
        } catch (Exception e) {
            // If url.openConnection itself fails, con is still null and buildError reports a
            // connection error with no HTTP details.
            throw buildError(con, e, errorSource);
        }

        return con;
    }

    private static URL toUrl(String urlString) throws PMError {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            // A bad address is reported as an internal error that includes the text that failed to
            // parse.
            throw new PMError(PMError.Type.INTERNAL, "Internal error #1: Invalid address \"" + urlString + "\"");
        }
    }

    private static void setBasicAuth(HttpURLConnection urlConnection, String privateKey, String publicKey) throws UnsupportedEncodingException {
        // With privateKey "ab" and publicKey "cd" the header becomes "Basic YWI6Y2Q=".
        String credentials = privateKey + ":" + publicKey;
        byte[] credentialsBytes;
        credentialsBytes = credentials.getBytes("UTF-8");
        // NO_WRAP keeps the encoded value on one line, since a line break would corrupt the header
        // value.
        String basicAuth = "Basic " + Base64.encodeToString(credentialsBytes, Base64.NO_WRAP);
        urlConnection.setRequestProperty("Authorization", basicAuth);
    }

    private static void disableKeepAliveOnOldApis() {

        int sdkVersion;
        try {
            // Build.VERSION.SDK is the API level as a string; if it cannot be parsed, keep-alive
            // is left as it is.
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            return;
        }

        // The system property is process-wide, so on API levels below 10 it also affects every
        // other HttpURLConnection in the app.
        if (sdkVersion < Build.VERSION_CODES.GINGERBREAD_MR1) {
            // disable keep-alive below API level 10
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Collects what is known about the failure into one message: status code and error body, each
     * skipped if reading it throws, then the exception class and stack trace.
     */
    private static PMError buildError(HttpURLConnection con, Exception e, ErrorSource errorSource) {
        StringBuffer errorDetails = new StringBuffer();
        int statusCode = 0;
        String body = null;
        if (con != null) {
            try {
                statusCode = con.getResponseCode();
                errorDetails.append("HTTP Status code:" + statusCode + ";\n");
            } catch (Exception ignore) {
                // Discard any exception and ignore this info
            }
            try {
                body = StreamReader.read(con.getErrorStream());
                errorDetails.append("HTTP Body:" + body + ";\n");
            } catch (Exception ignore) {
                // Discard any exception and ignore this info
            }
        }

        if (e != null) {
            errorDetails.append("Exception:" + e.getClass().getName() + ";\n");
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            errorDetails.append("Stacktrace" + stackTrace.toString() + ";\n");
        }

        String message = errorDetails.toString();

        // A timeout or unreachable host yields neither a status nor a body and is classed as IO; a
        // 500 with a body is classed by errorSource.
        if (statusCode <= 0 && (body == null || body.isEmpty())) {
            // The error is no HTTP related, but most probably a connection error
            return new PMError(PMError.Type.IO, message);
        }

        if (errorSource == ErrorSource.BRIDGE) {
            return new PMError(PMError.BridgeError.UNKNOWN, message);
        }

        return new PMError(PMError.Type.API, message);
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast is erased at runtime, and E is inferred as RuntimeException at the
        // call site, so checked exceptions pass through without being declared; the method never
        // returns normally.
        throw (E) thrown;
    }
}

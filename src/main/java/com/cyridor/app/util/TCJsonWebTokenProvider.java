package com.cyridor.app.util;

/**
 * Supplies json web tokens. The result of a request is passed back through a
 * TCJsonWebTokenCallback.
 *
 */
public interface TCJsonWebTokenProvider {

    /**
     * Request a json web token
     * @param audience the audience for this token
     * @param callback receives the result
     */
    void getTCJsonWebToken(String audience, TCJsonWebTokenCallback callback);

    /**
     * Callback interface to be implemented in whatever classes are requesting tokens
     *
     */
    public interface TCJsonWebTokenCallback {

        /**
         * Called once the token is available.
         * @param token     the token
         */
        public void onTokenAvailable(String token);


        /**
         * The token could not be obtained.
         */
        public void onFailedToGetToken();

    }

}

/*
 * Shared holder of an MD5 message digest and a secure random source, used through INSTANCE.
 */
package com.cyridor.devicetracker.datatypes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class Digester {
    public static Digester INSTANCE = new Digester();

    MessageDigest mMD5Digest = null;
    Random mRandom = null;

    public Digester() {
        try {
            mRandom = new SecureRandom();
            mMD5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // When the algorithm is unavailable, the error is printed and construction continues.
            System.err.println(e);
        }
    }

    /**
     * Synchronized because the single MessageDigest keeps state while hashing; digest hashes the
     * whole array and resets it for the next call.
     */
    public synchronized byte[] getMD5Digest(byte[] salt) {
        return mMD5Digest.digest(salt);
    }

    public int getRandomInt() {
        return mRandom.nextInt();
    }

    public long getRandomLong() {
        return mRandom.nextLong();
    }
}

package com.cyridor.app.payment.gateway.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor
{
    private KeyGenerator keyGen;
    private SecretKey secretKey;
    private String modulusString = "00:a9:c3:73:cf:38:47:23:4a:a1:16:57:96:91:45:d0:cb:82:d5:49:70:b8:ec:f4:20:ca:36:56:23:13:52:8d:9a:78:8b:91:2b:f2:1e:9b:b5:1e:f6:99:84:4c:2d:bb:f1:75:85:b2:5f:b3:67:05:2c:e0:55:6b:ae:15:28:2b:cc:f5:f9:de:28:aa:52:0c:57:b8:17:4f:6c:db:1b:03:41:76:1b:9d:cb:91:50:56:5b:63:3d:ea:aa:22:c4:1c:25:59:d5:12:a1:12:c6:db:a2:80:40:4c:f4:c8:90:3e:73:9d:2c:38:1c:ce:25:11:04:f1:67:9a:eb:98:54:43:f3:79:ff:17:3b:ec:28:82:8e:45:11:25:ac:75:9c:ae:17:5a:04:2a:03:9a:eb:73:c7:38:2e:b8:0a:c4:07:ea:f4:19:00:94:94:fa:c3:32:9f:8e:c1:90:a1:01:7e:09:94:37:93:2f:ce:dd:37:fe:91:03:a0:b9:3e:15:c4:0a:59:0c:41:7d:89:3a:78:cb:d3:64:26:a7:b9:d9:82:b5:4f:0c:26:02:13:b2:e4:91:05:73:3f:4f:58:36:af:e2:b0:fc:7a:63:12:38:11:3d:e8:16:81:db:50:61:15:34:4d:7d:1c:1a:a2:d7:74:d4:0a:fd:ac:3b:b1:42:1c:43:09";
    private String publicExponentString = "010001";

    public Encryptor(String modulusString, String publicExponentString)
    {
        try
        {
        	// the built-in key is written in hex, the server's in decimal
        	this.modulusString = (modulusString == null || modulusString.isEmpty()) ? new BigInteger(this.modulusString.replaceAll(":", ""), 16).toString() : modulusString;
        	this.publicExponentString = (publicExponentString == null || publicExponentString.isEmpty()) ? new BigInteger(this.publicExponentString, 16).toString() : publicExponentString;
        	this.modulusString = this.modulusString.replaceAll(":", "");
        	
            keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            secretKey = keyGen.generateKey();
        }
        catch (NoSuchAlgorithmException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Encrypt a message with the generated 128 bit AES session key and return
     * the result as a base64 string without line wrapping.
     * 
     * @param message
     *        plain message to be encrypted
     * @return base64 string, or an empty string on failure
     */
    public String encryptAES(String message)
    {
        String encryptedMsg = "";
        try
        {
            final SecretKeySpec secretKey = new SecretKeySpec(
                this.secretKey.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedData = cipher.doFinal(message.getBytes()); 
            encryptedMsg = new String(Base64.encode(encryptedData, Base64.NO_WRAP));
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return encryptedMsg;
    }

    /**
     * Encrypt a message with the RSA public key and return the result as a
     * base64 string without line wrapping.
     * 
     * @param message
     *        plain message to be encrypted
     * @return base64 string, or an empty string on failure
     */
    public String encryptRSA(String message)
    {
        String encryptedMsg = "";
        try
        {
            byte[] src = message.getBytes();
            
            BigInteger modulus = new BigInteger(modulusString, 10);
            BigInteger exponent = new BigInteger(publicExponentString, 10);

            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
            @SuppressWarnings("static-access")
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedData = cipher.doFinal(src);
            encryptedMsg = new String(Base64.encode(encryptedData,
                Base64.NO_WRAP));
        }
        catch (Exception e)
        {
            e.printStackTrace();       
        }
        return encryptedMsg;
    }

    /**
     * Get the AES session key, to be encrypted by RSA.
     * 
     * @return AES key as a base64 string without line wrapping, or null if no key was generated.
     */
    public String getSessionKey()
    {
        if (secretKey != null)
        {
            return new String(Base64.encode(secretKey.getEncoded(),
                Base64.NO_WRAP));
        }
        return null;
    }  
}

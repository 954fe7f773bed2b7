/*
 * Hashes strings with SHA-256 and renders the digest as lowercase hexadecimal text.
 */
package jp.co.belvevo.rewardsdk.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryption
{
    public final static String ALGORITHM_NAME_SHA256 = "SHA-256";

    private MessageDigest md;

    public Encryption()
    {
        md = null;
        try
        {
            md = MessageDigest.getInstance(ALGORITHM_NAME_SHA256);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
    }

    public String toHashValue(String value)
    {
        // Bytes come from the platform default charset, and digest() resets the digest, so each
        // call starts fresh.
        md.update(value.getBytes());
        return toEncryptedString(md.digest());
    }

    public String toEncryptedString(byte[] hashByte)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : hashByte)
        {
            // Formatting a byte with %02x treats it as unsigned, so -1 becomes "ff"; a 32-byte
            // digest yields 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

}

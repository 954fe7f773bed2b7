/*
 * Decrypts a server-list string in two stages: it recovers an RSA public key from the least
 * significant bits of a bundled asset PNG, then converts the input text to bytes and runs RSA
 * PKCS#1 decryption over them block by block. decrypt is the only public entry point, and it
 * chains the image reader, Base64 key parsing, two-characters-per-byte text decoding and the block
 * cipher loop. The pixelCol and pixelRow fields are a cursor shared by the image reader and
 * incrementPixel, and they are reset at the start of each read, so concurrent decrypt calls on one
 * instance would disturb each other. Failures are logged and come back as an empty string or null,
 * not as exceptions.
 */
package com.garbelix.sdk.utils.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.garbelix.util.Base64;
import com.garbelix.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

public class GPCServerListDecryptUtil {
    private static final String TAG = "ServerListDecrypt";
    /**
     * Column of the next pixel to read; wraps to 0 at the bitmap width.
     */
    private int pixelCol;
    /**
     * Row of the next pixel; goes up by one each time pixelCol wraps.
     */
    private int pixelRow;

    /**
     * Packs two base-62 digits as c1*62 + c2 and keeps only the low 8 bits. For example, "1a"
     * gives 1*62 + 10 = 72, while "zz" gives 2205, which the byte cast reduces to 157 and stores
     * as -99.
     */
    private byte convertToByte(char c1, char c2) {
        return (byte) (charToInt(c1) * 62 + charToInt(c2));
    }

    /**
     * On any parse error it logs and returns null, and decryptByRSA then turns that into a null
     * result.
     */
    private RSAPublicKey createPublicKey(String server_publicKey) {
        RSAPublicKey rsaPublicKey = null;
        try {
            byte[] keyBytes = Base64.decode(server_publicKey);
            rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return rsaPublicKey;
    }

    private String decryptByRSA(byte[] data, RSAPublicKey publicKey) throws Exception {
        if (publicKey == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Mode 2 is Cipher.DECRYPT_MODE, so the public key recovers data that was encrypted with
        // the matching private key.
        cipher.init(2, publicKey);
        // The block size comes from the modulus length, so a 2048-bit key gives 256-byte blocks;
        // the plaintext is decoded with the platform default charset.
        return new String(rsaSplitCodec(cipher, data, publicKey.getModulus().bitLength()));
    }

    // The key is hidden in the lowest bit of the red, blue and green channels of the asset image
    private String decryptRSAPKey(Context context) {
        String decryptedData = "";
        pixelCol = 0;
        pixelRow = 0;
        ByteArrayOutputStream baos = null;
        int numPassedBytes = 0;
        try {
            InputStream imageStream = context.getAssets().open("gpc_asset_transparent_bg.png");
            baos = new ByteArrayOutputStream();
            // The bitmap is copied as ARGB_8888 so each channel is 8 bits; if the asset cannot be
            // decoded, decodeStream yields null and the resulting exception is caught below.
            Bitmap stegoBitmap = BitmapFactory.decodeStream(imageStream).copy(Bitmap.Config.ARGB_8888, true);
            long numBytes = 0;
            // The header holds the payload length in bytes, read three bits per pixel in red,
            // blue, green order; the cursor advances only after the green bit.
            for (int i = 0; i < 64; i++) {
                if (i % 3 == 0) {
                    if ((Color.red(stegoBitmap.getPixel(pixelCol, pixelRow)) & 1) == 1) {
                        numBytes |= (long) (1 << (63 - i));
                    }
                } else if (i % 3 == 1) {
                    if ((Color.blue(stegoBitmap.getPixel(pixelCol, pixelRow)) & 1) == 1) {
                        numBytes |= (long) (1 << (63 - i));
                    }
                } else {
                    if ((Color.green(stegoBitmap.getPixel(pixelCol, pixelRow)) & 1) == 1) {
                        numBytes |= (long) (1 << (63 - i));
                    }
                    incrementPixel(stegoBitmap.getWidth());
                }
            }
            LogUtils.v(TAG, "numBytes:" + numBytes);
            LogUtils.v(TAG, "got number of bytes from overhead");
            // Because 64 is not a multiple of 3, the last header bit uses only the red channel of
            // pixel 21 (0-based); this step skips that pixel's blue and green so the payload
            // starts on a fresh pixel.
            incrementPixel(stegoBitmap.getWidth());
            // bitCount runs across byte boundaries, so a byte can start on any channel. The first
            // byte takes r,b,g, r,b,g, r,b, and the second byte then starts on green.
            int bitCount = 0;
            while (true) {
                if (((long) numPassedBytes) >= numBytes) {
                    break;
                }
                int thisByte = 0;
                // The first bit read lands in bit 7, so bytes are filled most significant bit
                // first.
                for (int b = 7; b >= 0; b--) {
                    if (bitCount % 3 == 0) {
                        if ((Color.red(stegoBitmap.getPixel(pixelCol, pixelRow)) & 1) == 1) {
                            thisByte |= 1 << b;
                        }
                    } else if (bitCount % 3 == 1) {
                        if ((Color.blue(stegoBitmap.getPixel(pixelCol, pixelRow)) & 1) == 1) {
                            thisByte |= 1 << b;
                        }
                    } else {
                        if ((Color.green(stegoBitmap.getPixel(pixelCol, pixelRow)) & 1) == 1) {
                            thisByte |= 1 << b;
                        }
                        incrementPixel(stegoBitmap.getWidth());
                    }
                    bitCount++;
                }
                baos.write(thisByte);
                numPassedBytes++;
            }
            decryptedData = baos.toString();
            return decryptedData;
        } catch (Exception e) {
            LogUtils.e(TAG, "exception", e);
            return decryptedData;
        }
    }

    /**
     * Every two characters become one byte, and an odd trailing character is ignored; for example,
     * "1a2" yields the single byte 72.
     */
    private byte[] encryptDataToBinary(String data) {
        byte[] binaryNumbers = new byte[(data.length() / 2)];
        for (int index = 0; index < data.length() / 2; index++) {
            binaryNumbers[index] = convertToByte(data.charAt(index * 2), data.charAt((index * 2) + 1));
        }
        return binaryNumbers;
    }

    /**
     * The height is not checked, so reading past the last row makes getPixel throw, which the
     * image reader catches.
     */
    private void incrementPixel(int width) {
        this.pixelCol++;
        if (this.pixelCol == width) {
            this.pixelCol = 0;
            this.pixelRow++;
        }
    }

    private static void printHexString(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & 255);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            hex.toUpperCase(Locale.US);
        }
    }

    /**
     * A single RSA decrypt call accepts at most one modulus-length block, so the data is decrypted
     * in chunks of keySize/8 bytes and their plaintexts are appended in order. For example, 512
     * bytes under a 2048-bit key take two doFinal calls, at offsets 0 and 256.
     */
    private byte[] rsaSplitCodec(Cipher cipher, byte[] data, int keySize) {
        int maxBlock = keySize / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        int i = 0;
        try {
            while (data.length > offSet) {
                byte[] buff;
                if (data.length - offSet > maxBlock) {
                    buff = cipher.doFinal(data, offSet, maxBlock);
                } else {
                    buff = cipher.doFinal(data, offSet, data.length - offSet);
                }
                out.write(buff, 0, buff.length);
                i++;
                // Computing the offset from the block count matches a running total, because every
                // chunk except the last is exactly maxBlock long.
                offSet = i * maxBlock;
            }
            byte[] byteArray = out.toByteArray();
            try {
                out.close();
                return byteArray;
            } catch (IOException e) {
                return byteArray;
            }
        } catch (Exception e2) {
            // Cipher failures are rethrown unchecked with the block size in the message, and
            // decrypt turns them into an empty string.
            throw new RuntimeException("加解密阀值为[" + maxBlock + "]的数据时发生异常", e2);
        }
    }

    /**
     * Returns the plaintext, or null when the key could not be built, or an empty string on any
     * exception.
     */
    public String decrypt(Context context, String data) {
        String decryptedData = "";
        try {
            return decryptByRSA(encryptDataToBinary(data), createPublicKey(decryptRSAPKey(context)));
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return decryptedData;
        }
    }

    /**
     * Characters outside the three ranges below count as 0, so malformed text still decodes
     * without throwing.
     */
    private int charToInt(char c) {
        /*
        0~9 : 0~9 ;
        a~z : 10~35 ;
        A~Z : 36~61 ;
        */
        if (c >= '0' && c <= '9') {
            return c - 48;
        } else if (c >= 'a' && c <= 'z') {
            // 87 is 'a' minus 10 and 29 is 'A' minus 36, so 'a' maps to 10 and 'A' maps to 36.
            return c - 87;
        } else if (c < 'A' || c > 'Z') {
            return 0;
        } else {
            return c - 29;
        }
    }
}

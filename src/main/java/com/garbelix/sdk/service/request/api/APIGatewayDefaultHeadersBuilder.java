/*
 * Builds the header map for each API gateway request and signs it with HMAC-SHA256. The
 * constructor reads the game id, secret key and token from the config, plus the UIID, once. build
 * then adds a Date header, an optional body Digest and the x-gpc headers, and passes that map to
 * generateAuthorization. It adds the trace id and family only after signing, so the signature does
 * not cover them. CompatProxy supplies server time, device id and family; when it is null, the
 * device clock is used and the device id header is empty.
 */
package com.garbelix.sdk.service.request.api;

import android.text.TextUtils;

import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.util.Base64;
import com.garbelix.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The default headers builder which used to build API gateway HTTP request headers.
 */
public class APIGatewayDefaultHeadersBuilder implements APIGatewayHeadersBuilder {

    private static final String TAG = "APIGatewayDefaultHeadersBuilder";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String CONTENT_CHARSET = "UTF-8";
    /**
     * Hex alphabet from which getTraceId draws each of its 16 characters.
     */
    private static final char[] RANDOM_STRING = "0123456789abcdef".toCharArray();

    private String gameId;
    private String secretKey;
    private String secretToken;
    private String UIID;
    private CompatProxy compatProxy;

    /**
     * A null config leaves gameId, secretKey and secretToken null; the signature then comes out
     * empty, and a null game id is left out of the signed headers.
     */
    public APIGatewayDefaultHeadersBuilder(APIGatewayConfig apiGatewayConfig, CompatProxy compatProxy) {
        if (apiGatewayConfig != null) {
            this.gameId = apiGatewayConfig.getGameId();
            this.secretKey = apiGatewayConfig.getSecretKey();
            this.secretToken = apiGatewayConfig.getToken();
        }
        // The UIID string is captured once here, so later changes in GPCIdsManager do not reach
        // this builder.
        this.UIID = GPCIdsManager.sharedInstance().getUIID();
        this.compatProxy = compatProxy;
    }

    @Override
    public Map<String, String> build(HTTPRequest request) {
        Map<String, String> headers = new HashMap<>();

        // Uses the proxy's server time when a proxy exists, and falls back to the device clock
        // otherwise.
        Date date;
        if (compatProxy != null) {
            date = new Date(compatProxy.getServerTime());
        } else {
            date = new Date();
        }
        // Locale.US keeps day and month names in English and the GMT zone fixes the hour; the
        // literal suffix completes a value shaped like "EEE, dd MMM yyyy HH:mm:ss GMT".
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateStr = dateFormat.format(date) + " GMT";
        headers.put("Date", dateStr);

        String digest;
        boolean isGetRequest = "GET".equals(request.getMethod());
        // GET requests never get a Digest header.
        if (isGetRequest) {
            digest = null;
        } else {
            // A non-empty flag header suppresses the Digest, and the flag is removed from the
            // request's own headers, so a later build call on the same request no longer sees it.
            if (!TextUtils.isEmpty(request.getHeaders().get("flag_ignore_apigateway_digest"))) {
                // configure ignore digest
                digest = null;
                LogUtils.d(TAG, "http config ignore body digest");
                request.getHeaders().remove("flag_ignore_apigateway_digest");
            } else if (request.getBody() == null) {
                // Null and zero-length bodies both hash the empty byte array, so such requests
                // still carry a Digest, namely the SHA-256 of no bytes.
                digest = Base64.encode(getSHA256bytes("".getBytes()));
            } else if (request.getBody().length() == 0) {
                digest = Base64.encode(getSHA256bytes("".getBytes()));
            } else {
                // The array starts empty so that a read or hash failure caught below falls into
                // the no-Digest branch; a null result from getSHA256bytes does the same.
                byte[] sha256Bytes = new byte[0];
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    request.getBody().readBytes(bos, null);
                    sha256Bytes = getSHA256bytes(bos.toByteArray());
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                }
                if (sha256Bytes == null || sha256Bytes.length == 0) {
                    digest = null;
                } else {
                    digest = Base64.encode(sha256Bytes);
                }
            }
        }
        // The header value takes the form "SHA-256=" followed by the Base64 hash.
        if (digest != null) {
            headers.put("Digest", "SHA-256=" + digest);
        }

        // Without a proxy the udid value is empty, and generateAuthorization skips empty values,
        // so it is not signed.
        if (compatProxy != null) {
            headers.put("x-gpc-udid", compatProxy.getGuestDeviceId());
        } else {
            headers.put("x-gpc-udid", "");
            LogUtils.e(TAG, "getDeviceRegisterId is null.");
        }
        headers.put("x-gpc-uiid", UIID);
        headers.put("x-gpc-game-id", getGameId());
        // Math.random() is in [0,1), so the truncated product ranges from 0 to 2147483646 and is
        // sent as a decimal string.
        headers.put("x-gpc-nonce", String.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        headers.put("x-gpc-evo", "1;gpc=s2");
        // The signature covers every header put so far; headers meant to be signed must be added
        // above this line, and trace id and family stay below it.
        String authorization = generateAuthorization(headers, request);
        headers.put("Authorization", authorization);
        headers.put("x-gpc-trace-id", getTraceId());
        if (compatProxy != null) {
            headers.put("x-gpc-family",compatProxy.getFamily());
        }
        return headers;
    }

    public String getGameId() {
        return this.gameId;
    }

    private String generateAuthorization(Map<String, String> headers, HTTPRequest request) {
        // Without a URL the Authorization header is set to an empty string.
        if (request.getUrl() == null) {
            LogUtils.e("", "Generate authorization error,url is null.");
            return "";
        }

        String requestLine, headerLine;
        String method = request.getMethod();
        String path = request.getUrl().getPath();
        String querys = request.getUrl().getQuery();

        StringBuilder headerLineBuilder = new StringBuilder();
        StringBuilder requestSignBuilder = new StringBuilder();

        // The signed text ends with the request line, method, space, path and optional "?query",
        // for example "POST /v1/login?a=1".
        requestSignBuilder.append(method).append(" ").append(path);
        if (!TextUtils.isEmpty(querys)) {
            requestSignBuilder.append("?").append(querys);
        }

        // HashMap order is unspecified, but each header is prepended to both builders at once, so
        // the name order in headerLine always matches the line order in the signed text. For
        // example, with date D then x-gpc-nonce N, the text becomes "x-gpc-nonce: N\ndate: D\nPOST
        // /p" and the list becomes "x-gpc-nonce date request-line".
        for (String key : headers.keySet()) {
            String value = headers.get(key);
            String lowerKey = key.toLowerCase(Locale.US);
            // Null or empty values are left out of both the header list and the signed text.
            if (value != null && value.length() > 0) {
                headerLineBuilder.insert(0, lowerKey + " ");
                requestSignBuilder.insert(0, lowerKey + ": " + value + "\n");
            }
        }

        // The list ends with "request-line", naming the method and path line that ends the signed
        // text.
        headerLineBuilder.append("request-line");
        headerLine = headerLineBuilder.toString();
        requestLine = requestSignBuilder.toString();

        String signature = getHmacAlgorithmResult(HMAC_ALGORITHM, requestLine);
        StringBuilder Authorization = new StringBuilder();
        // The result looks like hmac username="token", algorithm="hmac-sha256", headers="...",
        // signature="...".
        Authorization.append("hmac username=\"").append(secretToken).append("\", ");
        Authorization.append("algorithm=\"").append("hmac-sha256").append("\", ");
        Authorization.append("headers=\"").append(headerLine).append("\", ");
        Authorization.append("signature=\"").append(signature).append("\"");

        return Authorization.toString();
    }

    /**
     * 获取SHA-256签名计算
     */
    private String getHmacAlgorithmResult(String algorithm, String content) {
        String result = "";
        try {
            // A null or empty secret key yields an empty signature without computing any HMAC.
            if (this.secretKey == null || "".equals(this.secretKey)) {
                return result;
            }

            Mac mac = Mac.getInstance(algorithm);
            // Both the key and the signed content are encoded as UTF-8 bytes before the MAC runs.
            Key macKey = new SecretKeySpec(this.secretKey.getBytes(CONTENT_CHARSET), mac.getAlgorithm());
            mac.init(macKey);
            byte[] bs = mac.doFinal(content.getBytes(CONTENT_CHARSET));

            result = new String(Base64.encode(bs));
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "", e);
        } catch (InvalidKeyException e) {
            LogUtils.e(TAG, "", e);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "", e);
        }

        return result;
    }

    /**
     * Returns the 32-byte SHA-256 of the buffer, or null if the algorithm is unavailable.
     */
    private static byte[] getSHA256bytes(byte[] bytesBuffer) {
        try {
            MessageDigest mdEnc = MessageDigest.getInstance("SHA-256");
            mdEnc.reset();
            mdEnc.update(bytesBuffer);
            return mdEnc.digest();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "", e);
        }
        return null;
    }

    /**
     * Creates a new Random on each call and joins 16 characters picked from the hex alphabet.
     */
    private String getTraceId() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(RANDOM_STRING[random.nextInt(RANDOM_STRING.length)]);
        }
        return sb.toString();
    }

    /**
     * Supplies the server clock, guest device id and family that build puts into the headers.
     */
    public interface CompatProxy {

        long getServerTime();

        String getGuestDeviceId();

        String getFamily();
    }
}

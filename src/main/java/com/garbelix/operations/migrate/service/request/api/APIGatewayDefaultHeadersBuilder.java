/*
 * Builds the header map for each API gateway request: a GMT date, an optional SHA-256 body digest,
 * device, family, game and nonce headers, and an HMAC-SHA256 Authorization value. The
 * Authorization value is signed over those headers plus the request line. build drives the flow,
 * and generateAuthorization reads whatever headers are in the map at that moment, so any header
 * that must be signed has to be added before it runs. The trace id is added afterwards and is not
 * signed. Credentials and the UIID are read once in the constructor and reused for every call.
 */
package com.garbelix.operations.migrate.service.request.api;

import android.text.TextUtils;

import com.garbelix.operations.migrate.IdsManager;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.utils.Base64;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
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

public class APIGatewayDefaultHeadersBuilder implements APIGatewayHeadersBuilder {

  private static final String TAG = "APIGatewayDefaultHeadersBuilder";

  /**
   * Alphabet for getTraceId; each character is one hex digit.
   */
  private static final char[] RANDOM_STRING = "0123456789abcdef".toCharArray();

  private static final String HMAC_ALGORITHM = "HmacSHA256";

  private static final String CONTENT_CHARSET = "UTF-8";

  private String gameId;

  private String secretKey;

  private String secretToken;

  private String UIID;

  private CompatProxy compatProxy;

  /**
   * A null config leaves gameId, secretKey and secretToken null, and with no secretKey every
   * signature comes out as an empty string.
   */
  public APIGatewayDefaultHeadersBuilder(APIGatewayConfigProxy apiGatewayConfig,
      CompatProxy compatProxy) {
    if (apiGatewayConfig != null) {
      this.gameId = apiGatewayConfig.getGameId();
      secretKey = apiGatewayConfig.getSecretKey();
      secretToken = apiGatewayConfig.getToken();
    }
    UIID = IdsManager.sharedInstance().getUIID();
    this.compatProxy = compatProxy;
  }

  /**
   * Returns "" when the request has no URL. Otherwise it signs a text whose last line is the
   * request line (method, path and optional query) and whose earlier lines are "name: value"
   * pairs.
   */
  private String generateAuthorization(Map<String, String> headers, HTTPRequest request) {
    if (request.getUrl() == null) {
      LogUtils.e("", "Generate authorization error,url is null.");
      return "";
    }

    String requestMethod = request.getMethod();

    String path = request.getUrl().getPath();
    String query = request.getUrl().getQuery();

    StringBuilder pseudoHeaders = new StringBuilder();
    StringBuilder requestBuilder = new StringBuilder();

    requestBuilder.append(requestMethod).append(" ").append(path);
    if (!TextUtils.isEmpty(query)) {
      requestBuilder.append("?").append(query);
    }
    // Both builders insert at the front, so the header list and the signed lines stay in the same
    // order, the reverse of HashMap iteration. Example: headers a=1 then b=2 on GET /p give the
    // signed text "b: 2\na: 1\nGET /p" and the header list "b a request-line". Headers with null
    // or empty values are left out of both.
    for (String key : headers.keySet()) {
      String value = headers.get(key);
      // Locale.US keeps the lower-casing of header names independent of the device locale.
      String lowerName = key.toLowerCase(Locale.US);
      if (value != null && value.length() > 0) {
        pseudoHeaders.insert(0, lowerName + " ");
        requestBuilder.insert(0, lowerName + ": " + value + "\n");
      }
    }

    pseudoHeaders.append("request-line");

    String signature = getHmacAlgorithmResult(HMAC_ALGORITHM, requestBuilder.toString());

    String authorization = "hmac username=\"" + secretToken + "\", ";
    authorization += "algorithm=\"hmac-sha256\", ";
    authorization += "headers=\"" + pseudoHeaders.toString() + "\", ";
    authorization += "signature=\"" + signature + "\"";

    return authorization;
  }

  /**
   * Returns the Base64 form of the HMAC of the content's UTF-8 bytes, keyed by the UTF-8 bytes of
   * secretKey. It returns an empty string when there is no key or when the Mac cannot be set up.
   */
  private String getHmacAlgorithmResult(String algorithm, String content) {

    if (secretKey == null || "".equals(secretKey)) {
      return "";
    }

    try {

      // Get a Mac instance for the algorithm and initialize it with the signing key
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(secretKey.getBytes(CONTENT_CHARSET), mac.getAlgorithm()));

      // Compute the hmac on input data bytes
      byte[] bytes = mac.doFinal(content.getBytes(CONTENT_CHARSET));

      return new String(Base64.encode(bytes));
    } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
      LogUtils.e(TAG, "", e);
      return "";
    }
  }

  /**
   * Logs the error and returns null when SHA-256 is unavailable.
   */
  private static byte[] getSHA256bytes(byte[] bytes) {
    try {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      sha256.reset();
      sha256.update(bytes);
      return sha256.digest();
    } catch (NoSuchAlgorithmException e) {
      LogUtils.e(TAG, "", e);
    }
    return null;
  }

  /**
   * Builds a 16-character lowercase hex id from a new java.util.Random.
   */
  private String getTraceId() {
    Random rnd = new Random();
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < 16; ++i) {
      hex.append(RANDOM_STRING[rnd.nextInt(RANDOM_STRING.length)]);
    }
    return hex.toString();
  }

  @Override
  public Map<String, String> build(HTTPRequest request) {
    Map<String, String> headers = new HashMap<>();

    // Uses the proxy's server time in epoch milliseconds when there is a proxy, and the device
    // clock otherwise.
    Date now;
    if (compatProxy != null) {
      now = new Date(compatProxy.getServerTime());
    } else {
      now = new Date();
    }
    // The pattern with English names, the GMT zone and the appended " GMT" gives the RFC 1123 date
    // form.
    DateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
    String dateStr = rfc1123Format.format(now) + " GMT";
    headers.put("Date", dateStr);

    String requestMethod = request.getMethod();
    String requestDigest = null;

    // GET requests never carry a Digest. For other methods, a non-empty
    // flag_ignore_apigateway_digest header skips the digest and is removed from the request so it
    // is not sent.
    if (!"GET".equals(requestMethod)) {
      if (!TextUtils.isEmpty(request.getHeaders().get("flag_ignore_apigateway_digest"))) {
        //ignore digest
        LogUtils.d(TAG, "http config ignore body digest");
        request.getHeaders().remove("flag_ignore_apigateway_digest");
      } else {
        // A null body and a zero-length body are both digested as SHA-256 of empty bytes.
        if (request.getBody() == null) {
          requestDigest = Base64.encode(getSHA256bytes("".getBytes()));
        } else {
          if (request.getBody().length() != 0) {
            byte[] digestBytes = new byte[0];
            try {
              ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
              // The whole body is copied into memory to hash it. If reading throws, digestBytes
              // stays an empty array and no Digest header is added; a null from getSHA256bytes has
              // the same effect.
              request.getBody().readBytes(outputStream, null);

              digestBytes = getSHA256bytes(outputStream.toByteArray());
            } catch (Exception e) {
              LogUtils.e(TAG, "", e);
            }

            if (digestBytes != null && digestBytes.length != 0) {
              requestDigest = Base64.encode(digestBytes);
            }
          } else {
            requestDigest = Base64.encode(getSHA256bytes("".getBytes()));
          }
        }
      }
    }

    if (requestDigest != null) {
      headers.put("Digest", "SHA-256=" + requestDigest);
    }

    // With a proxy, x-gpc-udid is set only when its guest device id is non-empty. Without a proxy
    // it is set to "", which the signature then skips.
    if (compatProxy != null) {
      if (!TextUtils.isEmpty(compatProxy.getGuestDeviceId())) {
        headers.put("x-gpc-udid", compatProxy.getGuestDeviceId());
      }
    } else {
      headers.put("x-gpc-udid", "");
      LogUtils.e(TAG, "getDeviceRegisterId is null.");
    }

    // A non-empty UIID overrides whatever x-gpc-udid was set above.
    if (!TextUtils.isEmpty(UIID)) {
      headers.put("x-gpc-udid", UIID);
    }
    headers.put("x-gpc-family", ModulesManager.getFamilyUrlManager().getIdAlias());

    headers.put("x-gpc-game-id", getGameId());
    // Non-negative random int in [0, Integer.MAX_VALUE).
    headers.put("x-gpc-nonce", String.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
    headers.put("x-gpc-evo", "1;gpc=s2");
    // Must run after every header above is added and before the trace id, because
    // generateAuthorization signs the map's current contents.
    headers.put("Authorization", generateAuthorization(headers, request));

    headers.put("x-gpc-trace-id", getTraceId());
    return headers;
  }

  public String getGameId() {
    return gameId;
  }

  /**
   * Supplies the server time in epoch milliseconds, which is passed to Date, and a guest device
   * id.
   */
  public interface CompatProxy {

    long getServerTime();

    String getGuestDeviceId();
  }
}

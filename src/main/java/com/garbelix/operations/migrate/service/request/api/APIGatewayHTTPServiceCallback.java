/*
 * Wraps another HTTPServiceCallback and forwards connection errors and responses to it unchanged.
 * After forwarding, it inspects 401 responses from the gateway. When the JSON body has type
 * "api_gateway", a date-signature code calls the Handler's onInvalidDate, and any of three
 * credential codes logs the configured credentials with the key masked. All of this runs only when
 * there is a wrapped callback.
 */
package com.garbelix.operations.migrate.service.request.api;

import com.garbelix.operations.migrate.service.network.http.HTTPCallback;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.SensitiveUtils;

import org.json.JSONObject;

public class APIGatewayHTTPServiceCallback implements HTTPServiceCallback {

  private static final String TAG = "APIGatewayHTTPCallback";

  private static final String RESPONSE_BODY_TYP = "api_gateway";

  private static final long HTTP_SIGNATURE_DATE_ERROR_CODE = 80000001;

  private static final long HTTP_USERNAME_OR_SIGNATURE_MISSING_ERROR_CODE = 80000003;

  private static final long HTTP_SIGNATURE_NOT_SAME_ERROR_CODE = 80000007;

  private static final long HTTP_FAILED_TO_RETRIEVE_CREDENTIAL_BY_USERNAME_ERROR_CODE = 80000006;

  private HTTPServiceCallback original;

  private static final int HTTP_UNAUTHORIZED_CODE = 401;

  private Handler handler;

  private APIGatewayConfigProxy apiGatewayConfig;

  /**
   * Told when the gateway rejects the signature's date, so the caller can react.
   */
  public interface Handler {
    void onInvalidDate();
  }

  public APIGatewayHTTPServiceCallback(HTTPServiceCallback original, Handler handler,
      APIGatewayConfigProxy apiGatewayConfig) {
    this.original = original;
    this.handler = handler;
    this.apiGatewayConfig = apiGatewayConfig;
  }

  @Override
  public void onConnectionError(HTTPRequest request, HTTPException exception) {
    if (original != null) {
      original.onConnectionError(request, exception);
    }
  }

  @Override
  public void onResponse(HTTPRequest request, HTTPResponse response) {
    if (original != null) {
      // The wrapped callback gets the response first, so the 401 inspection below never changes
      // what it sees.
      original.onResponse(request, response);

      // Parse failures, such as a 401 body that is not JSON, are caught and only logged.
      try {
        if (response.getCode() == HTTP_UNAUTHORIZED_CODE && response.getBody() != null) {
          String body = response.getBody().getString();
          Log.e(TAG, "response :" + body);
          JSONObject jsonObject = new JSONObject(body);
          // isNull is true both for a missing key and for JSON null, so either case skips the
          // check.
          if (!jsonObject.isNull("type")) {
            String type = jsonObject.getString("type");
            if (RESPONSE_BODY_TYP.equals(type) && !jsonObject.isNull("code")) {
              long code = jsonObject.getLong("code");
              if (HTTP_SIGNATURE_DATE_ERROR_CODE == code) {
                if (handler != null) {
                  handler.onInvalidDate();
                }
              } else if ((HTTP_USERNAME_OR_SIGNATURE_MISSING_ERROR_CODE == code) ||
                  (HTTP_SIGNATURE_NOT_SAME_ERROR_CODE == code) ||
                  (HTTP_FAILED_TO_RETRIEVE_CREDENTIAL_BY_USERNAME_ERROR_CODE == code)) {
                if (apiGatewayConfig == null) {
                  Log.e(TAG, "API Gate Way config is null, is SDK inited?");
                } else {
                  String secretKey = SensitiveUtils.mask(apiGatewayConfig.getSecretKey());
                  Log.e(TAG,
                      "Game ID:" + apiGatewayConfig.getToken() + ", Key:" + secretKey +
                          ", Please check that they are configured correctly!");
                }
              }
            }
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "", e);
      }
    }
  }
}

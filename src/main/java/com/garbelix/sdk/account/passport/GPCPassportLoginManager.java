/*
 * Starts the passport web page for sign-in or account binding, then turns that page's activity
 * result into a listener callback. login records the listener and the request code, and picks a
 * scenario from the code. In browser mode it launches GPCPassportWebViewActivity with a params
 * proxy that carries the scenario, the compliance-review flag and headerBackground. The host
 * activity must forward its onActivityResult here. Results whose request code matches the stored
 * one are unpacked from the intent extras and reported either as a token result or as a
 * GPCException with a 1141xx code that wraps the page's own code.
 */
package com.garbelix.sdk.account.passport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.passport.bean.GPCPassportLoginBehavior;
import com.garbelix.sdk.account.passport.bean.GPCPassportTokenResult;
import com.garbelix.sdk.account.passport.bean.GPCScenario;
import com.garbelix.sdk.account.passport.listener.GPCPassportLoginManagerRequestTokenListener;
import com.garbelix.sdk.account.passport.view.GPCPassportParamsDefaultProxy;
import com.garbelix.sdk.account.passport.view.GPCPassportWebViewActivity;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.util.LogUtils;

public class GPCPassportLoginManager {

  public static final int         VERSION            = 1;
  public static final String      LOG_TAG            = "PassportLoginManager";

  /**
   * Request codes passed to login; they also choose the scenario, and any other value is logged
   * and then treated as login.
   */
  public static final int         REQUEST_CODE_LOGIN = 19002;
  public static final int         REQUEST_CODE_BIND  = 19003;

  /**
   * Result codes the web view activity sets with setResult; onActivityResult branches on these
   * three.
   */
  public static final int         RESULT_CODE_SUCEESS  = 16897;
  public static final int         RESULT_CODE_FAILED   = 16898;
  public static final int         RESULT_CODE_CANCEL   = 16899;

  /**
   * Intent extra keys shared with GPCPassportWebViewActivity.setPassportResult, which writes them,
   * while onActivityResult reads them.
   */
  public static final String      KEY_TOKEN            = "PASSPORT_TOKEN";
  public static final String      KEY_IS_NEW_USER      = "GPC_PASSPORT_IS_NEW_USER";
  public static final String      KEY_EXCEPTION_CODE   = "KEY_EXCEPTION_CODE";

  /**
   * Page codes with their own mapping: 1001 becomes 114103 and 1002 becomes 114104.
   */
  public static final int         CANCEL_CODE        = 1001;
  public static final int         AUTH_FAILED_CODE   = 1002;

  /**
   * Set by login and compared in onActivityResult, so results for any other request code are
   * ignored.
   */
  public int                      requestCode;
  public GPCPassportLoginBehavior behavior           = GPCPassportLoginBehavior.GPCPassportLoginBehaviorBrowser;
  public GPCPassportLoginManagerRequestTokenListener requestTokenListener;
  public String headerBackground = "#ff222222";

  public void login(int requestCode, Activity activity, GPCPassportLoginManagerRequestTokenListener requestTokenListener) {
    this.requestTokenListener = requestTokenListener;
    this.requestCode = requestCode;

    GPCScenario scenario = GPCScenario.PassportScenarioLogin;
    if (REQUEST_CODE_LOGIN == requestCode) {
      scenario = GPCScenario.PassportScenarioLogin;
    } else if (REQUEST_CODE_BIND == requestCode) {
      scenario = GPCScenario.PassportScenarioBinding;
    } else {
      LogUtils.e(LOG_TAG, "unknown requestCode:" + requestCode);
    }
    // Read at login time and forwarded in the proxy so the page can be styled for compliance
    // review.
    boolean isForAuditing = GPCConfigurationManager.sharedInstance().configuration().inComplianceReview();
    // Browser mode opens the web page, and the requestCode given here becomes that activity's
    // request code.
    if (this.behavior == GPCPassportLoginBehavior.GPCPassportLoginBehaviorBrowser) {
      GPCPassportWebViewActivity.startActivityForResult(activity, requestCode, new GPCPassportParamsDefaultProxy(scenario.getScenario(),
          isForAuditing, headerBackground));
    } else if (this.behavior == GPCPassportLoginBehavior.GPCPassportLoginBehaviorNative) {
      // todo 原生的login逻辑
    } else {
      LogUtils.w(LOG_TAG, "unknow behavior:" + behavior);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    LogUtils.d(LOG_TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);

    // Without extras nothing is reported and the listener stays set; the web activity puts extras
    // on each result it sets.
    if (null == data || null == data.getExtras()) {
      return;
    }

    Bundle bundle = data.getExtras();

    if (requestCode == this.requestCode) {
      if (RESULT_CODE_SUCEESS == resultCode) {
        // Success carries the token and the new-user flag; getBoolean yields false when the key is
        // absent.
        String token = bundle.getString(KEY_TOKEN);

        boolean isNewUser = bundle.getBoolean(KEY_IS_NEW_USER);

        GPCPassportTokenResult result = new GPCPassportTokenResult();
        result.setToken(token);
        result.setAccountNewlyCreated(isNewUser);

        if (null != this.requestTokenListener) {
          this.requestTokenListener.onLoginGPCPassportResult(GPCException.noneException(), result);
        }
      } else if (RESULT_CODE_FAILED == resultCode) {
        // The page's code arrives as a string; it is kept as the underlying exception and also
        // parsed to choose the reported code.
        String exceptionCodeStr = bundle.getString(KEY_EXCEPTION_CODE);

        GPCException gpcException = GPCException.exception(exceptionCodeStr);
        int exceptionCode = parseIntSafety(exceptionCodeStr);

        // Zero means the code was missing, non-numeric or literally "0"; all of these are reported
        // as 114101.
        if (0 == exceptionCode) {
          if (null != this.requestTokenListener) {
            this.requestTokenListener.onLoginGPCPassportResult(GPCException.exception("114101").underlyingException(gpcException), null);
          }
          return;
        } else if (900 < exceptionCode && exceptionCode < 1000) {
          if (null != this.requestTokenListener) {
            this.requestTokenListener.onLoginGPCPassportResult(GPCException.exception("114102").underlyingException(gpcException), null);
          }
        } else if (exceptionCode > 1000) {
          if (CANCEL_CODE == exceptionCode) {
            if (null != this.requestTokenListener) {
              this.requestTokenListener.onLoginGPCPassportResult(GPCException.exception("114103").underlyingException(gpcException), null);
            }
            return;
          } else {
            String desCode = "114105";
            if (AUTH_FAILED_CODE == exceptionCode) {
              desCode = "114104";
            }
            if (null != this.requestTokenListener) {
              this.requestTokenListener.onLoginGPCPassportResult(GPCException.exception(desCode).underlyingException(gpcException), null);
            }
          }
        } else {
          if (null != this.requestTokenListener) {
            this.requestTokenListener.onLoginGPCPassportResult(GPCException.exception("114105").underlyingException(gpcException), null);
          }
        }
      } else if (RESULT_CODE_CANCEL == resultCode) {
        // A cancel result is reported as 114103 without reading the extras.
        if (null != this.requestTokenListener) {
          this.requestTokenListener.onLoginGPCPassportResult(GPCException.exception("114103").underlyingException(GPCException.exception("114103")), null);
        }
      } else {
        // Any other result code is reported as 114101.
        if (null != this.requestTokenListener) {
          this.requestTokenListener.onLoginGPCPassportResult(GPCException.exception("114101").underlyingException(GPCException.exception("114101")), null);
        }
      }

      // Drops the listener after reporting; the early returns for codes 0 and 1001 do not reach
      // this line.
      this.requestTokenListener = null;
    }
  }

  /**
   * 设置Login行为
   * @param behavior
   */
  public void setBehavior(GPCPassportLoginBehavior behavior) {
    this.behavior = behavior;
  }

  /**
   * 设置头部背景颜色，登录时传给账号页面
   * @param color
   */
  public void setHeaderBackground(String color) {
    this.headerBackground = color;
  }

  /**
   * Parses a decimal int and returns 0 after logging when the string is null or not a number;
   * "abc" gives 0 and "1002" gives 1002.
   */
  public static int parseIntSafety(String intStr){
    try {
      return Integer.parseInt(intStr);
    } catch (Exception e) {
      LogUtils.e(LOG_TAG, "", e);
    }
    return 0;
  }
}

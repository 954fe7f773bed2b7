/*
 * Keeps small facts about the app in a LocalStorage named "app_profile", with times stored as
 * "yyyy-MM-dd HH:mm:ss" text in the US locale. initialize() records the creation time once and
 * posts FIRST_START_UP only on the run that writes it. updateLastLoginTime() overwrites the login
 * time and posts FIRST_LOGIN only when none was stored before. The getters parse the stored text
 * back into Dates.
 */
package com.garbelix.sdk.utils.common;

import android.content.Context;

import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is the Profile for holding tiny information of the App, e.g. first installed time, recent
 * logged in time ...
 */
public class GPCAppProfile {

  private static final String TAG = "GPCAppProfile";

  private LocalStorage storage;

  /**
   * Construct a AppProfile object from the specified context.
   *
   * @param context the context
   */
  public GPCAppProfile(Context context) {
    this.storage = new LocalStorage(context, "app_profile");
  }

  /**
   * True only when initialize() wrote created_at on this instance; false if the key already
   * existed, and also false until initialize() runs.
   */
  private boolean initializedJustNow;

  public Date getCreateAtTime() {
    try {
      SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      // Text that the pattern cannot parse is logged, and null is returned.
      return out.parse(storage.readString("created_at"));
    } catch (ParseException e) {
      LogUtils.e(TAG, "", e);
    }
    return null;
  }

  public Date getLastLoginTime() {
    try {
      SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      return out.parse(storage.readString("last_logined_time"));
    } catch (ParseException e) {
      LogUtils.e(TAG, "", e);
    }
    return null;
  }

  public void initialize() {
    initializeCreatedAtField();

    LogUtils.i(TAG, "Finish initializing");
  }

  public boolean isInitializedJustNow() {
    return initializedJustNow;
  }

  public interface FieldListener {
    void onFieldSet(String newValue);

    void onFieldUpdated(String oldValue, String newValue);
  }

  /**
   * The callback is chosen by whether the key existed before this write, so writing the same field
   * twice gives onFieldSet and then onFieldUpdated.
   */
  public void setFieldWithEvents(String field, String newValue, FieldListener listener) {
    if (storage.keyExists(field)) {
      // Read before the write, because after it the previous value is gone.
      String oldValue = storage.readString(field);
      storage.writeString(field, newValue);
      listener.onFieldUpdated(oldValue, newValue);
    } else {
      storage.writeString(field, newValue);
      listener.onFieldSet(newValue);
    }
  }

  /**
   * Stores the current time as the last login time. Posts a FIRST_LOGIN notification when no
   * login time was stored before.
   */
  public void updateLastLoginTime() {
    LogUtils.i(TAG, "The last start time is updated");
    setFieldWithEvents(
        "last_logined_time",
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
        new FieldListener() {
          @Override
          public void onFieldSet(String newValue) {
            // Here this is the anonymous FieldListener, so the listener, not the profile, is
            // passed to the notification.
            GPCNotification firstLoginEvent = new GPCNotification("FIRST_LOGIN", this);
            ModulesManager.notificationCenter().postNotification(firstLoginEvent);
          }

          @Override
          public void onFieldUpdated(String oldValue, String newValue) {}
        });
  }

  private void initializeCreatedAtField() {
    // An existing created_at means an earlier start already recorded it, so nothing is written and
    // nothing is posted.
    if (storage.keyExists("created_at")) {
      initializedJustNow = false;
      return;
    }
    String newValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    storage.writeString("created_at", newValue);
    // The flag is set before the notification is posted.
    initializedJustNow = true;
    GPCNotification firstStartUp = new GPCNotification("FIRST_START_UP", this);
    ModulesManager.notificationCenter().postNotification(firstStartUp);
  }
}

// Stand-in for RuStore core's RuStoreUtils: only the members this project calls. The sign-in screen is the RuStore
// app's, opened by its link.
package ru.rustore.sdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class RuStoreUtils {
    public static final RuStoreUtils INSTANCE = new RuStoreUtils();

    private RuStoreUtils() {
    }

    public void openRuStoreAuthorization(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("rustore://auth"));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;

import com.garbelix.sdk.push.GPCADMIntentService;

/**
 * The app's receiver of Amazon Device Messaging pushes (declared in the manifest): the SDK shows
 * them with the game's small icon and name.
 */
public class ADMIntentService extends GPCADMIntentService {

    public ADMIntentService() {
        super("ADMIntentService");
    }

    @Override
    public int notificationIcon(Context context) {
        return com.fantasyplus.android.newdeckheroes.R.drawable.ic_stat;
    }

    @Override
    public String notificationTitle(Context context) {
        return context.getString(com.fantasyplus.android.newdeckheroes.R.string.app_name);
    }
}

/*
 * Robolectric tests of EmailUtils.sendEmailWithAllApps. The normal path opens a chooser around an
 * email send intent. When starting that chooser throws ActivityNotFoundException, a second start
 * follows with a chooser around a mailto intent.
 */
package com.garbelix.sdk.utils.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailUtilsTest {

    @Test
    public void opensTheChooserOfMailApps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        EmailUtils.sendEmailWithAllApps(activity, "Hi", "a@b.c", "body");

        // The started intent is the chooser, and the mail intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // Recipients are passed as a one-element array.
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fallsBackToMailtoWhenTheChooserCannotStart() {
        final List<Intent> started = new ArrayList<>();
        // The activity is only created, not set up, and serves as the base context.
        ContextWrapper context = new ContextWrapper(Robolectric.buildActivity(Activity.class).get()) {
            @Override
            public void startActivity(Intent intent) {
                // The first start is recorded and then refused, so the second entry shows what the
                // fallback started.
                if (started.isEmpty()) {
                    started.add(intent);
                    throw new ActivityNotFoundException();
                }
                started.add(intent);
            }
        };

        EmailUtils.sendEmailWithAllApps(context, "", "a@b.c", "");

        assertEquals(2, started.size());
        // The fallback is also a chooser, this time around an ACTION_SENDTO intent.
        Intent mail = started.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getData().toString());
        // An empty subject adds no subject extra.
        assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));
    }
}

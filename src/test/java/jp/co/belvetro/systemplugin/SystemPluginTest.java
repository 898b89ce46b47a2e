/*
 * Checks SystemPlugin, which reads the default Locale and draws its loading overlay on the
 * CompanionActivity built in the test without being handed it.
 */
package jp.co.belvetro.systemplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.Locale;

import jp.co.belvetro.companionplugin.CompanionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginTest {
    @Test
    public void languageCodeTriesRegionThenLanguageThenUS() {
        // The default locale is process-wide, so it is put back in finally for other tests.
        Locale before = Locale.getDefault();
        try {
            // pt-BR has its own code BP; pt-AO has none, so the language alone gives PT; an
            // unknown language falls back to US.
            assertEquals("BP", languageOf(new Locale("pt", "BR")));
            assertEquals("PT", languageOf(new Locale("pt", "AO")));
            assertEquals("US", languageOf(new Locale("xx")));
        } finally {
            Locale.setDefault(before);
        }
    }

    private static String languageOf(Locale locale) {
        Locale.setDefault(locale);
        return new SystemPlugin().GetSystemLanguage();
    }

    @Test
    public void loadingOverlayOpensOnceAndCloses() {
        Activity activity = Robolectric.buildActivity(CompanionActivity.class).setup().get();
        int loadingId = activity.getResources().getIdentifier("loading", "id", activity.getPackageName());
        SystemPlugin plugin = new SystemPlugin();

        // Closing before any open must neither fail nor add the view.
        plugin.CloseLoadingView();
        assertNull(activity.findViewById(loadingId));

        plugin.OpenLoadingView();
        View loading = activity.findViewById(loadingId);
        assertNotNull(loading);
        View overlay = (View) loading.getParent();
        // Alpha 128 of 255: black at about half opacity.
        assertEquals(Color.argb(128, 0, 0, 0), ((ColorDrawable) overlay.getBackground()).getColor());
        Animation turning = loading.getAnimation();
        assertNotNull(turning);
        // The interpolator steps in eighteenths: just under 1/18 it still gives 0, just over it
        // gives 1/18, and 0.5 = 9/18 lands exactly on a step, so the spinner turns in 18 jumps.
        assertEquals(0f, turning.getInterpolator().getInterpolation(1f / 18 - 0.001f), 0f);
        assertEquals(1f / 18, turning.getInterpolator().getInterpolation(1f / 18 + 0.001f), 1e-6f);
        assertEquals(0.5f, turning.getInterpolator().getInterpolation(0.5f), 0f);

        plugin.CloseLoadingView();
        // Closing hides the overlay and clears the animation but leaves the views attached.
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(loading.getAnimation());

        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // Reopening reuses the same views and animation instead of adding children.
        plugin.OpenLoadingView();
        assertSame(loading, activity.findViewById(loadingId));
        assertEquals(children, content.getChildCount());
        assertTrue(overlay.isShown());
        assertSame(turning, loading.getAnimation());
    }
}

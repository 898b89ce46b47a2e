/*
 * Gives Unity callers a region code for the device locale and a full-screen spinning loading
 * overlay. The open and close methods post their work to the current activity's UI thread and
 * share the static layout, imageView and animation fields. The first open inflates, animates and
 * attaches the overlay; later opens only restart the spin and show it again. Closing before any
 * open does nothing.
 */
package jp.co.belvetro.systemplugin;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * システムプラグイン
 */
public class SystemPlugin
{
    /**
     * システムの言語を取得する。
     *
     * @return 言語
     */
    public String GetSystemLanguage()
    {
        String lang = Locale.getDefault().getLanguage();
        String region = Locale.getDefault().getCountry();
        // The lookup tries language plus region first, then the language alone, then falls back to
        // "US": "en_GB" gives "GB", while "en_AU" misses, then "en" gives "US".
        String key = map.get(String.format("%s_%s", lang, region));
        if (key == null)
            key = map.get(String.format("%s", lang));
        if (key == null)
            key = "US"; // デフォルトは米国
        return key;
    }

    /**
     * Keys have the same form as the lookup strings built above, either "ll" or "ll_RR"; values
     * are returned exactly as stored.
     */
    private static Map<String, String> map = new HashMap<String, String>(){{
        put("cs", "CZ");
        put("de", "DE");
        put("el", "EL");
        put("en", "US");
        put("en_GB", "GB");
        put("en_US", "US");
        put("es", "ES");
        put("es_ES", "ES");
        put("es_MX", "MS");
        put("fr", "FR");
        put("hu", "HU");
        put("it", "IT");
        put("ja", "JP");
        put("ko", "KR");
        put("nl", "NL");
        put("pl", "PL");
        put("pt", "PT");
        put("pt_BR", "BP");
        put("pt_PT", "PT");
        put("ru", "RU");
        put("tr", "TR");
        put("zh", "TW");
    }};

    /**
     * ローディング画面を表示する
     */
    public void OpenLoadingView()
    {
        Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-null layout means the overlay was inflated and attached by an earlier
                // call, so it is reused instead of being added a second time.
                if (layout != null) {
                    imageView.startAnimation(animation);
                    layout.setVisibility(View.VISIBLE);
                }
                else {
                    int layoutId = activity.getResources().getIdentifier("jp_co_belvetro_systemplugin_layout_loading_view",
                            "layout", activity.getPackageName());
                    layout= activity.getLayoutInflater().inflate(layoutId, null, false);
                    // An alpha of 128 gives a half-transparent black veil over the screen.
                    layout.setBackgroundColor(Color.argb(128, 0, 0, 0));

                    // The image turns around its own centre, one turn every 2000 ms, repeating
                    // until it is cleared.
                    animation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(2000);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setInterpolator(new Interpolator() {
                        public float getInterpolation(float x) {
                            // This rounds progress down to eighteen steps, so the image jumps 20
                            // degrees about every 111 ms. For example, x = 0.5 gives 9/18, which
                            // is 180 degrees.
                            return (float)Math.floor(x * 18)/18;
                        }
                    });
                    int loadingId = activity.getResources().getIdentifier("loading", "id", activity.getPackageName());
                    imageView = layout.findViewById(loadingId);
                    imageView.startAnimation(animation);

                    activity.addContentView(layout, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.NO_GRAVITY));
                }
            }
        });
    }

    /**
     * ローディング画面を非表示にする
     */
    public void CloseLoadingView()
    {
        Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layout != null) {
                    // The view stays attached while hidden, so the next open can show it again.
                    layout.setVisibility(View.GONE);
                    imageView.clearAnimation();
                }
            }
        });
    }

    private static View layout = null;
    private static ImageView imageView = null;
    private static Animation animation = null;
}

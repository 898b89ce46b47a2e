/*
 * Drives the plug-in in the order a game would: launch, the SystemPlugin calls, sign-in, picking
 * an image, the static helpers, then shutdown, printing each call and its result. Each request the
 * activity starts for a result is answered right after the call that starts it, so every callback
 * runs before the next step.
 */
package jp.co.belvetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import jp.co.belvetro.companionplugin.CompanionActivity;
import jp.co.belvetro.systemplugin.SystemPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android launches CompanionActivity, then the game's C# scripts call the plug-in.
 * Robolectric is the device; this class answers the started requests as the sign-in service and
 * the document picker would. Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // setup runs create, start and resume; creating starts the sign-in service bind, which the
        // next line answers with OK.
        ActivityController<CompanionActivity> controller = Robolectric.buildActivity(CompanionActivity.class).setup();
        CompanionActivity activity = controller.get();
        ShadowActivity device = shadowOf(activity);
        answer(device, Activity.RESULT_OK, null);

        SystemPlugin plugin = new SystemPlugin();
        print("GetSystemLanguage", plugin.GetSystemLanguage());
        plugin.OpenLoadingView();
        // The view id is looked up by its name, "loading", in the app's resources.
        View loading = activity.findViewById(activity.getResources().getIdentifier("loading", "id", activity.getPackageName()));
        // Shown and carrying an animation means the overlay is up and its spinner turning.
        print("OpenLoadingView", "overlay shown: " + loading.isShown() + ", turning: " + (loading.getAnimation() != null));
        plugin.CloseLoadingView();
        print("CloseLoadingView", "overlay shown: " + loading.isShown());

        activity.SigninRequest();
        // The extras onlineId and accessToken name the account that the two getters below return.
        answer(device, Activity.RESULT_OK, new Intent().putExtra("onlineId", "player-one").putExtra("accessToken", "token-1234"));
        print("SigninGetOnlineID", activity.SigninGetOnlineID());
        print("SigninGetAccessToken", activity.SigninGetAccessToken());

        // Registered under the authority "media", DeviceRows receives the look-up the activity
        // makes for a media document.
        DeviceRows mediaStore = Robolectric.setupContentProvider(DeviceRows.class, "media");
        mediaStore.paths.put("42", "/storage/emulated/0/DCIM/Camera/course.jpg");
        activity.OpenImageView();
        // Document id image:42 points at row 42 in the images table; course.jpg is an image, so
        // the row is found and its path goes to Unity.
        Uri picked = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        answer(device, Activity.RESULT_OK, new Intent().setData(picked));

        print("GetDcimPath", CompanionActivity.GetDcimPath());
        CompanionActivity.ShowToast();
        print("ShowToast", ShadowToast.getTextOfLatestToast());
        print("GetTedKey", activity.GetTedKey());

        // Destroying starts the service unbind request, which is left unanswered.
        controller.pause().stop().destroy();
        // UnityPlayer.UnitySendMessage logs under the tag Unity, so these lines are the callbacks
        // the game's scripts would receive.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            print("UnitySendMessage", item.msg);
        }
    }

    private static void answer(ShadowActivity device, int resultCode, Intent data) {
        // Takes a pending request; the caller must have started one first, or request is null.
        ShadowActivity.IntentForResult request = device.getNextStartedActivityForResult();
        // The code is printed in hex to match the codes asserted in the tests, for example 0x206
        // for a transparent sign-in.
        System.out.println("  (answering " + request.intent + ", request code 0x" + Integer.toHexString(request.requestCode) + ")");
        device.receiveResult(request.intent, resultCode, data);
    }

    private static void print(String call, String result) {
        System.out.println(call + " -> " + result);
    }
}

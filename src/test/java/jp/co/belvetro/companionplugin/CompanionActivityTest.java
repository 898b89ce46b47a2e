/*
 * Checks CompanionActivity's calls from Unity under Robolectric: each test launches the activity,
 * answers the requests it starts as the sign-in service or document picker would, then reads the
 * outcome from the getters or from the last message logged under the Unity tag. Request codes
 * follow CompanionUtilManager, offset plus 0x103 for bind and so on; the codes asserted here,
 * 0x202 to 0x206, give an offset of 0xFF.
 */
package jp.co.belvetro.companionplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.util.List;

import jp.co.belvetro.DeviceRows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompanionActivityTest {
    private ActivityController<CompanionActivity> controller;
    private CompanionActivity activity;
    private ShadowActivity device;

    @Before
    public void launch() {
        // Creating the activity starts the service bind; each test answers it first so that later
        // answers reach the requests under test.
        controller = Robolectric.buildActivity(CompanionActivity.class).setup();
        activity = controller.get();
        device = shadowOf(activity);
    }

    /** Answers the request started last, as the service or picker would; returns its code. */
    private int answer(int resultCode, Intent data) {
        // getNext removes the request from the queue, unlike peek used below, which leaves it for
        // this method.
        ShadowActivity.IntentForResult request = device.getNextStartedActivityForResult();
        device.receiveResult(request.intent, resultCode, data);
        return request.requestCode;
    }

    private static Intent account(String onlineId, String accessToken) {
        return new Intent().putExtra("onlineId", onlineId).putExtra("accessToken", accessToken);
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        // null when nothing was sent yet, so an assertion on it fails rather than throws.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).msg;
    }

    @Test
    public void launchBindsAndDestroyUnbinds() {
        // 0x202 is 0xFF + 0x103, the bind code.
        assertEquals(0x202, answer(Activity.RESULT_OK, null));
        // The activity logs the bind result; 0 is the error CompanionUtilManager gives for
        // RESULT_OK.
        assertTrue(ShadowLog.getLogsForTag("CompanionActivity").stream()
                .anyMatch(item -> item.msg.equals("REQUEST_BIND_SERVICE:0")));
        controller.pause().stop().destroy();
        // 0x203 is 0xFF + 0x104, the unbind started by destroying the activity.
        assertEquals(0x203, device.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signinReportsAccountAndCancelLeavesNobody() {
        answer(Activity.RESULT_OK, null);
        // Before any sign-in the getter gives an empty string, not null.
        assertEquals("", activity.SigninGetOnlineID());

        activity.SigninRequest();
        // SigninRequest starts the transparent sign-in, 0xFF + 0x107 = 0x206.
        assertEquals(0x206, answer(Activity.RESULT_OK, account("player-one", "token-1")));
        assertEquals("/Companion Plugin.SigninRequestCallback()", lastUnityMessage());
        assertEquals("player-one", activity.SigninGetOnlineID());
        assertEquals("token-1", activity.SigninGetAccessToken());

        // Cleared so lastUnityMessage can only see the callback of the cancelled attempt.
        ShadowLog.clear();
        activity.SigninRequest();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("/Companion Plugin.SigninRequestCallback()", lastUnityMessage());
        // A cancelled sign-in still sends the callback and clears the previous account, so both
        // getters fall back to empty strings.
        assertEquals("", activity.SigninGetOnlineID());
        assertEquals("", activity.SigninGetAccessToken());
    }

    @Test
    public void signinAsAnotherUser() {
        answer(Activity.RESULT_OK, null);
        activity.SigninAsAnotherUserRequest();
        // 0x205 is 0xFF + 0x106; it reports through the same callback as a transparent sign-in.
        assertEquals(0x205, answer(Activity.RESULT_OK, account("player-two", "token-2")));
        assertEquals("/Companion Plugin.SigninRequestCallback()", lastUnityMessage());
        assertEquals("player-two", activity.SigninGetOnlineID());
        assertEquals("token-2", activity.SigninGetAccessToken());
    }

    private Intent picked(String authority, String documentId) {
        return new Intent().setData(DocumentsContract.buildDocumentUri(authority, documentId));
    }

    @Test
    public void pickImageSendsThePathOrClose() {
        answer(Activity.RESULT_OK, null);
        // Two providers under the authorities media and downloads hold the rows that media and
        // downloads documents resolve to.
        DeviceRows media = Robolectric.setupContentProvider(DeviceRows.class, "media");
        media.paths.put("42", "/storage/emulated/0/Pictures/a.jpg");
        DeviceRows downloads = Robolectric.setupContentProvider(DeviceRows.class, "downloads");
        downloads.paths.put("7", "/storage/emulated/0/Download/b.jpg");

        activity.OpenImageView();
        Intent request = device.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        // On this SDK the picker request has code 0; an external storage id such as
        // primary:DCIM/c.jpg needs no provider and becomes the external storage directory plus
        // /DCIM/c.jpg.
        assertEquals(0, answer(Activity.RESULT_OK, picked("com.android.externalstorage.documents", "primary:DCIM/c.jpg")));
        assertEquals("/Companion Plugin.OnImageCallback(" + Environment.getExternalStorageDirectory() + "/DCIM/c.jpg)",
                lastUnityMessage());

        activity.OpenImageView();
        // image:42 is looked up in the media provider's images table, row 42.
        answer(Activity.RESULT_OK, picked("com.android.providers.media.documents", "image:42"));
        assertEquals("/Companion Plugin.OnImageCallback(/storage/emulated/0/Pictures/a.jpg)", lastUnityMessage());

        activity.OpenImageView();
        // A downloads document id that is a bare number, 7, goes to the downloads provider.
        answer(Activity.RESULT_OK, picked("com.android.providers.downloads.documents", "7"));
        assertEquals("/Companion Plugin.OnImageCallback(/storage/emulated/0/Download/b.jpg)", lastUnityMessage());

        activity.OpenImageView();
        // Cancelling the picker sends OnGalleryCloseCallback instead of a path.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("/Companion Plugin.OnGalleryCloseCallback()", lastUnityMessage());

        // Below KitKat the activity starts a different request, code 1; SDK_INT is forced only
        // around the call and set in finally even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            activity.OpenImageView();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // A file uri's own path is sent unchanged.
        assertEquals(1, answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///storage/emulated/0/DCIM/d.jpg"))));
        assertEquals("/Companion Plugin.OnImageCallback(/storage/emulated/0/DCIM/d.jpg)", lastUnityMessage());
    }

    @Test
    public void pickDataFileSendsThePath() {
        answer(Activity.RESULT_OK, null);
        // Only the media provider is set up here, and course.dat is not an image, so document:9
        // has to be found outside the images table.
        Robolectric.setupContentProvider(DeviceRows.class, "media").paths.put("9", "/storage/emulated/0/Download/course.dat");
        activity.OpenDataView();
        Intent request = device.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("application/*", request.getType());
        answer(Activity.RESULT_OK, picked("com.android.providers.media.documents", "document:9"));
        assertEquals("/Companion Plugin.OnImageCallback(/storage/emulated/0/Download/course.dat)", lastUnityMessage());

        ShadowLog.clear();
        activity.OpenDataView();
        // An msf: id from downloads documents resolves through the media provider's row 9, as no
        // downloads provider exists in this test.
        answer(Activity.RESULT_OK, picked("com.android.providers.downloads.documents", "msf:9"));
        assertEquals("/Companion Plugin.OnImageCallback(/storage/emulated/0/Download/course.dat)", lastUnityMessage());
        activity.OpenDataView();
        // A raw: id carries the path itself after the prefix.
        answer(Activity.RESULT_OK, picked("com.android.providers.downloads.documents", "raw:/storage/emulated/0/Download/old.dat"));
        assertEquals("/Companion Plugin.OnImageCallback(/storage/emulated/0/Download/old.dat)", lastUnityMessage());
    }

    @Test
    public void dcimPathIsThePublicDcimFolder() {
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(),
                CompanionActivity.GetDcimPath());
    }

    @Test
    public void toastShowsTheExitHint() {
        CompanionActivity.ShowToast();
        assertEquals("\u3082\u3046\u4e00\u5ea6\u62bc\u3059\u3068\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void tedKeyComesFromTheNativeKeyStore() {
        // The expected key comes from the environment variable COMPANION_TED_KEY; the test fails
        // when it is unset or empty, before GetTedKey is compared.
        String setting = System.getenv("COMPANION_TED_KEY");
        assertFalse(setting == null || setting.isEmpty());
        assertEquals(setting, activity.GetTedKey());
    }
}

/*
 * Connects a Unity game to a companion sign-in library and to the system file pickers. onCreate
 * builds the manager and binds its service, handing it MyHandler. Unity calls the public methods
 * to start sign-in or a picker. Their results come back through onActivityResult, keyed by request
 * code, and outcomes reach Unity through UnitySendMessage to the "/Companion Plugin" object. The
 * online ID and access token are read only after isSignin reports true, and the service is unbound
 * in onDestroy.
 */
package jp.co.belvetro.companionplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

/**
 * The activity that Unity runs. Its public methods are entry points for the game, and its private
 * helpers report back through named Unity callbacks.
 */
public class CompanionActivity extends UnityPlayerActivity {
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	// Request codes returned by the companion library (REQUEST_CODE_OFFSET based)
	private static final int REQUEST_BIND_SERVICE				=  0x202;
	/**
	 * Each of these library codes has its own case in onActivityResult, which reads the outcome
	 * through mCompanionManager.getResult.
	 */
	private static final int REQUEST_UNBIND_SERVICE				=  0x203;
	private static final int REQUEST_SIGNIN_AS_ANOTHER_USER		=  0x205;
	private static final int REQUEST_SIGNIN_TRANSPARENT			=  0x206;
	
	/**
	 * The picker launchers choose between these codes by SDK level, and both the image picker and
	 * the data picker share them. They do not equal any of the library codes, so the switch in
	 * onActivityResult keeps the two apart.
	 */
	private static final int REQUEST_GALLERY_KITKAT_ABOVE		  = 0;
	private static final int REQUEST_GALLERY_JELLYBEAN_BELOW	  = 1;
	
	private static final int SDKVER_KITKAT						=	Build.VERSION_CODES.KITKAT;

	private static final String TAG							= "CompanionActivity";
	private static final int MSG_ACCESS_TOKEN_EXPIRED		=  1;
	/**
	 * Passed to the CompanionUtilManager constructor in onCreate.
	 */
	private static final int REQUEST_CODE_OFFSET = 0xFF;

	/**
	 * InternalHandler is touched only in onPause, where pending MSG_ACCESS_TOKEN_EXPIRED messages
	 * are removed from it. MyHandler is the handler the manager receives in bindService.
	 */
	private InternalHandler mInternalHandler;
	private MyHandler mLibHandler;
	private CompanionUtilManager mCompanionManager;

	static {
		// Runs when the class loads, before any instance exists. The native methods getSecretKey
		// and getTedKey below need a loaded library to resolve against.
		System.loadLibrary("scecompanionutil");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must exist before bindService is called on it. Every later sign-in and
		// result call goes through this instance.
		mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		mLibHandler = new MyHandler(this);
		mCompanionManager.bindService(this, mLibHandler);
		mInternalHandler = new InternalHandler(this);
		Log.d(TAG, "onCreate----");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending token-expiry messages are cleared only when the activity is finishing, so none
		// is delivered after it goes away. An ordinary pause keeps them.
		if (this.isFinishing()) {
			mInternalHandler.removeMessages(MSG_ACCESS_TOKEN_EXPIRED);
			dismissProgressDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		terminate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "### CompanionActivity onActivityResult:");
		// One switch handles both the library's request codes and the picker codes 0 and 1.
		switch (requestCode) {
			case REQUEST_SIGNIN_TRANSPARENT: {
				CompanionUtilSigninData signinData =
					(CompanionUtilSigninData) mCompanionManager.getResult(requestCode, resultCode, data);
				Log.d(TAG, "REQUEST_SIGNIN_TRANSPARENT:" + signinData.getError());
				// Unity's sign-in callback is sent whatever the error value. An error of -1
				// additionally leads to getFriendList.
				SigninDone();
				if(signinData.getError() == -1) {
					getFriendList();
				}else if(signinData.getError() == 0){
				}
				break;
			}
			case REQUEST_BIND_SERVICE: {
				Integer error = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
				Log.d(TAG, "REQUEST_BIND_SERVICE:" + error.intValue());
				break;
			}
			case REQUEST_UNBIND_SERVICE:{
				Integer error = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
				Log.d(TAG, "REQUEST_UNBIND_SERVICE:" + error.intValue());
				break;
			}
			case REQUEST_SIGNIN_AS_ANOTHER_USER: {
				CompanionUtilSigninData signinData =
					(CompanionUtilSigninData) mCompanionManager.getResult(requestCode, resultCode, data);
				Log.d(TAG, "REQUEST_SIGNIN_AS_ANOTHER_USER:" + signinData.getError());
				if (signinData.getError() == 0) {
				}
				// As with transparent sign-in, Unity is notified for every error value.
				SigninDone();
				break;
			}

			case REQUEST_GALLERY_KITKAT_ABOVE: {
				// API 19 and later: the picked document URI is resolved to a file path in
				// GetSelectedItemPath.
				GetSelectedItemPath(data);
				break;
			}
			case REQUEST_GALLERY_JELLYBEAN_BELOW: {
				// Null data means the picker returned no selection, so Unity gets
				// OnGalleryCloseCallback instead of a path.
				if (null == data) {
					closeGallery();
				} else {
					// Asks the content provider for its DATA column. The first row's value is the
					// file path sent to Unity.
					String strColumns[] = new String[] { MediaStore.Images.Media.DATA };
					Cursor crsCursor = getContentResolver().query(data.getData(), strColumns, null, null, null);
					// A file URI has no provider to query and yields no cursor; its path is the file's.
					if (null == crsCursor) {
						if (ContentResolver.SCHEME_FILE.equals(data.getData().getScheme())) {
							sendImagePath(data.getData().getPath());
						}
						// A null cursor on a non-file URI ends the case without sending Unity
						// either callback.
						break;
					}
					if (crsCursor.moveToFirst()) {
						sendImagePath(crsCursor.getString(0));
					}
					crsCursor.close();
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Called from onDestroy. A CompanionUtilException is printed and not rethrown, so destruction
	 * continues.
	 */
	private void terminate() {
		try {
			mCompanionManager.unbindService();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs before every sign-in so the manager has the client ID, the native secret and server 0.
	 * A CompanionUtilInitialInfoException is logged with its error code, other
	 * CompanionUtilExceptions are swallowed, and SigninMain goes on to sign in either way.
	 */
	private void setup() {
		Log.d(TAG, "PSN setup");
		try {
			CompanionUtilInitialInfo initialInfo = 
				new CompanionUtilInitialInfo();
			initialInfo.setClientId(CLIENT_ID);
			initialInfo.setClientSecret(getSecretKey());
			initialInfo.setServer(0);
			mCompanionManager.setInitialInfo(initialInfo);
		} catch (CompanionUtilInitialInfoException e) {
			Log.d(TAG, e.getMessage() + ":" + e.getError());
		} catch (CompanionUtilException e) {
		}
	}
	
	/**
	 * Any exception from the manager is reported as not signed in, which makes the getters below
	 * return an empty string.
	 */
	private boolean isSignin() {
		boolean ret = false;
		try {
			ret = mCompanionManager.isSignin();
		} catch (Exception e) {
		}
		return ret;
	}
	
	private void dismissProgressDialog() {
	}

	private void getFriendList() {
	}
	
	public void SigninRequest() {
		SigninMain(false);
	}
	
	public void SigninAsAnotherUserRequest() {
		SigninMain(true);
	}

	/**
	 * setup must come first so the manager holds its initial info before signing in. isAnotherUser
	 * chooses signinAsAnotherUser over signinTransparent(0). Their outcomes are handled in the
	 * matching onActivityResult cases.
	 */
	private void SigninMain(boolean isAnotherUser) {
		setup();
		try {
			if (isAnotherUser) {
				Log.d(TAG, "PSN signinAsAnotherUser");
				mCompanionManager.signinAsAnotherUser();
			} else {
				Log.d(TAG, "PSN signin");
				mCompanionManager.signinTransparent(0);
			}
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
	}

	private void SigninDone() {
		Log.d(TAG, "SigninDone");
		// Sends an empty message. Unity is only told that sign-in finished and must query
		// SigninGetOnlineID or SigninGetAccessToken for details.
		UnityPlayer.UnitySendMessage("/Companion Plugin", "SigninRequestCallback", "");
	}

	/**
	 * Returns "" when not signed in, or when isSignin caught an exception.
	 */
	public String SigninGetOnlineID() {
		String strOnlineId = "";
		if (isSignin() == true) {
			strOnlineId = mCompanionManager.getOnlineId();
		}
		return strOnlineId;
	}
	
	public String SigninGetAccessToken() {
		String strToken = "";
		if (isSignin() == true) {
			strToken = mCompanionManager.getAccessToken();
		}
		return strToken;
	}

	/**
	 * Starting the picker is posted to the UI thread. Below API 19 it uses ACTION_GET_CONTENT with
	 * code 1; from API 19 on it uses ACTION_OPEN_DOCUMENT, limited to openable items, with code 0.
	 */
	public void OpenImageView() {
		Log.d("IntentActivity", "## CompanionActivity OpenImageView start");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent ntnImage = new Intent();
				ntnImage.setType("image/*");
				if (Build.VERSION.SDK_INT < SDKVER_KITKAT) {
					Log.d("IntentActivity", "## CompanionActivity OpenImageView SDK_INT < SDKVER_KITKAT");
					ntnImage.setAction(Intent.ACTION_GET_CONTENT);
					UnityPlayer.currentActivity.startActivityForResult(ntnImage, REQUEST_GALLERY_JELLYBEAN_BELOW);
				} else {
					Log.d("IntentActivity", "## CompanionActivity OpenImageView SDK_INT > SDKVER_KITKAT");
					ntnImage.setAction(Intent.ACTION_OPEN_DOCUMENT);
					ntnImage.addCategory(Intent.CATEGORY_OPENABLE);
					UnityPlayer.currentActivity.startActivityForResult(ntnImage, REQUEST_GALLERY_KITKAT_ABOVE);
				}
			}
		});
	}

	/**
	 * This reuses the image request codes, so picked files are resolved through the MediaStore
	 * files DATA column and reported via OnImageCallback.
	 */
	public void OpenDataView() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				// Differs from OpenImageView only in this MIME type and in logging nothing.
				intent.setType("application/*");
				if (Build.VERSION.SDK_INT < SDKVER_KITKAT) {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_GALLERY_JELLYBEAN_BELOW);
				} else {
					intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_GALLERY_KITKAT_ABOVE);
				}
			}
		});
	}

	/**
	 * Splits the document ID on ':' and keeps the last part as strId. "primary:DCIM/a.jpg" gives
	 * "DCIM/a.jpg", sent as the external storage directory plus "/DCIM/a.jpg". "image:42" gives
	 * "42", which the MediaStore query at the end looks up.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	private void GetSelectedItemPath(Intent data) {
		Log.d(TAG, "## CompanionActivity GetSelectedItemPath start");
		if (null == data) {
			closeGallery();
		} else {
			String strDocId = DocumentsContract.getDocumentId(data.getData());
			String strSplittedDocId[] = strDocId.split(":");
			// An ID with no colon yields itself, so "1234" keeps strId equal to strDocId.
			String strId = strSplittedDocId[strSplittedDocId.length - 1];
			// Only the primary volume yields a path here, and returns before the MediaStore query.
			if (isExternalStorageDocument(data.getData())) {
				// A non-primary volume skips this return and reaches the MediaStore query with its
				// path part as the _ID argument.
				if ("primary".equalsIgnoreCase(strSplittedDocId[0])) {
					sendImagePath(Environment.getExternalStorageDirectory() + "/" + strId);
					return;
				}
			} else if (isDownloadsDocument(data.getData()) && strDocId.startsWith("raw:")) {
				// A "raw:" document ID holds the file's path after its prefix.
				sendImagePath(strDocId.substring("raw:".length()));
				return;
			} else if (isDownloadsDocument(data.getData()) && strSplittedDocId.length == 1) {
				// A purely numeric document ID is a row of the downloads table; a prefixed one such
				// as "msf:12" is a MediaStore id and takes the query below. This branch returns
				// before the MediaStore query.
				Uri docUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), 
						Long.valueOf(strDocId));
				Cursor cursor = getContentResolver().query(docUri, 
						new String[]{MediaStore.Images.Media.DATA}, 
						null, null, null);
				if (cursor.moveToFirst()) {
					sendImagePath(cursor.getString(0));
				}
				cursor.close();
				return;
			} 
			// Fallback for every other document: looks up the row whose _ID equals strId in the
			// external files table and sends its DATA path. If no row matches, Unity gets no
			// callback.
			Cursor crsCursor = getContentResolver().query(
					MediaStore.Files.getContentUri("external"),
					new String[]{MediaStore.Images.Media.DATA}, 
					MediaStore.Images.Media._ID + "=?",
					new String[]{strId}, null);
			if (crsCursor.moveToFirst()) {
				sendImagePath(crsCursor.getString(0));
			}
			crsCursor.close();
		}
	}

	/**
	 * Identifies the document provider by URI authority.
	 */
	private boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	private boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * Every resolved path reaches Unity through this one callback, whether an image or a data file
	 * was picked.
	 */
	private void sendImagePath(String strSendPath) {
		UnityPlayer.UnitySendMessage("/Companion Plugin", "OnImageCallback", strSendPath);
	}

	private void closeGallery() {
		UnityPlayer.UnitySendMessage("/Companion Plugin", "OnGalleryCloseCallback", "");
	}

	/**
	 * Static, so Unity can call it without an activity instance. Returns the public DCIM directory
	 * path whether or not it exists.
	 */
	public static String GetDcimPath() {
		File filDcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return filDcimDir.getPath();
	}
	
	/**
	 * Posted to the UI thread because Unity may call it from another thread. Shows a fixed message
	 * for Toast.LENGTH_SHORT.
	 */
	public static void ShowToast()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity,
						"\u3082\u3046\u4e00\u5ea6\u62bc\u3059\u3068\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * getSecretKey supplies the client secret in setup. getTedKey is exposed to Unity through
	 * GetTedKey.
	 */
	public native String getSecretKey();
	public native String getTedKey();

	public String GetTedKey() {
		return getTedKey();
	}

	/**
	 * Passed to bindService. It acts only when mActivity.get() returns an activity, and every
	 * message then takes the default case.
	 */
	private static class MyHandler extends ReceiveHandler {
		public MyHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionActivity activity = (CompanionActivity) mActivity.get();
			if (activity != null) {
				switch (msg.what) {
					default:
					break;
				}
			}
		}
	}

	/**
	 * Same structure as MyHandler. Its only use is the message removal in onPause.
	 */
	private static class InternalHandler extends ReceiveHandler {
		public InternalHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionActivity activity = (CompanionActivity) mActivity.get();
			if (activity != null) {
				switch (msg.what) {
					default:
					break;
				}
			}
		}
	}
}

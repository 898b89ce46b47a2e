// Stand-in for the companion sign-in library (a sign-in service, not served). Each operation is
// started as a request for result with code requestCodeOffset + 0x103 (bind), + 0x104 (unbind),
// + 0x106 (sign in as another user) or + 0x107 (transparent sign-in); whoever answers the sign-in
// request names the account with the extras "onlineId" and "accessToken".
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class CompanionUtilManager {
    private static final int BIND_SERVICE = 0x103;
    private static final int UNBIND_SERVICE = 0x104;
    private static final int SIGNIN_AS_ANOTHER_USER = 0x106;
    private static final int SIGNIN_TRANSPARENT = 0x107;

    private final int requestCodeOffset;
    private Activity activity;
    private Handler handler;
    private CompanionUtilInitialInfo initialInfo;
    private String onlineId;
    private String accessToken;

    public CompanionUtilManager(int requestCodeOffset) {
        this.requestCodeOffset = requestCodeOffset;
    }

    public void bindService(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        start("BIND_SERVICE", BIND_SERVICE);
    }

    public void unbindService() throws CompanionUtilException {
        checkBound();
        start("UNBIND_SERVICE", UNBIND_SERVICE);
        activity = null;
        handler = null;
        signOut();
    }

    public void setInitialInfo(CompanionUtilInitialInfo info)
            throws CompanionUtilInitialInfoException, CompanionUtilException {
        if (info.clientId == null || info.clientId.isEmpty()) {
            throw new CompanionUtilInitialInfoException(-1, "no client id");
        }
        initialInfo = info;
    }

    public void signinTransparent(int flags) throws CompanionUtilException {
        checkReady();
        start("SIGNIN_TRANSPARENT", SIGNIN_TRANSPARENT);
    }

    public void signinAsAnotherUser() throws CompanionUtilException {
        checkReady();
        start("SIGNIN_AS_ANOTHER_USER", SIGNIN_AS_ANOTHER_USER);
    }

    public Object getResult(int requestCode, int resultCode, Intent data) {
        int error = resultCode == Activity.RESULT_OK ? 0 : -1;
        switch (requestCode - requestCodeOffset) {
            case BIND_SERVICE:
            case UNBIND_SERVICE:
                return error;
            case SIGNIN_AS_ANOTHER_USER:
            case SIGNIN_TRANSPARENT:
                signOut();
                if (error == 0 && data != null && data.getStringExtra("onlineId") != null) {
                    onlineId = data.getStringExtra("onlineId");
                    accessToken = data.getStringExtra("accessToken");
                    return new CompanionUtilSigninData(0);
                }
                return new CompanionUtilSigninData(-1);
            default:
                return null;
        }
    }

    public boolean isSignin() throws CompanionUtilException {
        checkBound();
        return onlineId != null;
    }

    public String getOnlineId() {
        return onlineId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    private void start(String operation, int code) {
        activity.startActivityForResult(
                new Intent("com.ralverio.companionutil." + operation), requestCodeOffset + code);
    }

    private void signOut() {
        onlineId = null;
        accessToken = null;
    }

    private void checkBound() throws CompanionUtilException {
        if (activity == null) {
            throw new CompanionUtilException("service not bound");
        }
    }

    private void checkReady() throws CompanionUtilException {
        checkBound();
        if (initialInfo == null) {
            throw new CompanionUtilException("no initial info");
        }
    }
}

// Stand-in for the companion sign-in library (a sign-in service, not served): a sign-in's outcome,
// error 0 when an account signed in, -1 otherwise.
package com.ralverio.companionutil;

public class CompanionUtilSigninData {
    private final int error;

    CompanionUtilSigninData(int error) {
        this.error = error;
    }

    public int getError() {
        return error;
    }
}

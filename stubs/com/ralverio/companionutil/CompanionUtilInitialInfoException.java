// Stand-in for the companion sign-in library (a sign-in service, not served): the error of
// initial info that it refuses.
package com.ralverio.companionutil;

public class CompanionUtilInitialInfoException extends CompanionUtilException {
    private final int error;

    public CompanionUtilInitialInfoException(int error, String message) {
        super(message);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}

// Stand-in for the companion sign-in library (a sign-in service, not served): its error.
package com.ralverio.companionutil;

public class CompanionUtilException extends Exception {
    public CompanionUtilException(String message) {
        super(message);
    }
}

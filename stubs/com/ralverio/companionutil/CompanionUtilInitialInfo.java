// Stand-in for the companion sign-in library (a sign-in service, not served): the client's
// details that a sign-in needs.
package com.ralverio.companionutil;

public class CompanionUtilInitialInfo {
    String clientId;
    String clientSecret;
    int server;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setServer(int server) {
        this.server = server;
    }
}

// Stand-in for the Firebase Instance ID result, written for this app: the real one isn't served
// for the support-library era. It holds this install's token.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

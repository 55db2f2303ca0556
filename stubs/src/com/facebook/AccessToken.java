// Stand-in for the Facebook SDK (com.facebook:facebook-core, not served by Maven Central): the
// access token a Facebook login gives.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

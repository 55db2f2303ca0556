// Stand-in for the Facebook SDK (facebook-core, a sign-in and share service not rebuilt here): the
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

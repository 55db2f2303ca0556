// Stand-in for the Facebook SDK (facebook-core, a sign-in and share service not rebuilt here): the SDK's error type.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

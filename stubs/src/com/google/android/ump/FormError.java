// Stand-in for Google's ad consent SDK (User Messaging Platform), not rebuilt here.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

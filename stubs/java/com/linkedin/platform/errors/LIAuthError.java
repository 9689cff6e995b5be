// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.errors.LIAuthError: why a sign-in
// failed.
package com.linkedin.platform.errors;

public class LIAuthError {

    private final String messaggio;

    public LIAuthError(String messaggio) {
        this.messaggio = messaggio;
    }

    @Override
    public String toString() {
        return "LIAuthError: " + messaggio;
    }
}

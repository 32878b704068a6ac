/*
 * Holds the email and public name that every sign-up variant shares. The constructor sets both
 * once, and they never change.
 */
package com.obmeza.android.models;

public abstract class SignUpUserInfo {

    private final String userEmail;
    private final String userNamePublic;

    public SignUpUserInfo(String userEmail, String userNamePublic) {
        this.userEmail = userEmail;
        this.userNamePublic = userNamePublic;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserNamePublic() {
        return userNamePublic;
    }
}

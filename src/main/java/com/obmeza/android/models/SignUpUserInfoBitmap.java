/*
 * Sign-up data for an account created with a password and an avatar image. It adds both to the
 * email and public name kept by the base class.
 */
package com.obmeza.android.models;

import android.graphics.Bitmap;

public class SignUpUserInfoBitmap extends SignUpUserInfo{


    public Bitmap getUserAvatar() {
        return userAvatar;
    }

    private final Bitmap userAvatar;
    private final String userPassword;


    public SignUpUserInfoBitmap(String userEmail, String userPassword, String userNamePublic, Bitmap userAvatar) {
        super(userEmail, userNamePublic);
        this.userPassword = userPassword;
        this.userAvatar = userAvatar;
    }


    public String getUserPassword() {
        return userPassword;
    }
}

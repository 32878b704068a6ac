/*
 * Supplies the user currently signed in through the Parse SDK.
 */
package com.obmeza.android.models;

import com.parse.ParseUser;

public class ParseLetgoUser extends AbstractLetgoUser {
    public ParseUser getAppCurrentUser() {
        return ParseUser.getCurrentUser();
    }
}

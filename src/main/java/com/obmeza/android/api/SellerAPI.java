package com.obmeza.android.api;

import com.obmeza.android.models.api.UserWallet;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Retrofit builds the implementation from the annotations; the path segment is filled from userId.
 */
public interface SellerAPI {

    /**
     * Loads the wallet of the given user
     * @param userId
     * @param callback receives the wallet
     */
    @GET("/wallet/{userId}")
    public void loadWallet(@Path("userId") String userId, Callback<UserWallet> callback);

}

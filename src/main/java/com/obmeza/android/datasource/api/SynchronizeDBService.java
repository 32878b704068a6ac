package com.obmeza.android.datasource.api;

/**
 * Retrofit service of the product database synchronisation API
 * (http://api.marketplace.example/v1/api). The product sync itself is requested by
 * SynchronizeDBInteractor, so no call is declared here yet.
 */
public interface SynchronizeDBService {
}

/*
 * Copies an address kept in the on-disk cache under the keys "address", "city", "state" and
 * "postalCode" onto a UserWallet. The two overloads differ only in where the postal code comes
 * from: the caller, or the cache. Each call opens the cache through DiskCache.get with the given
 * context and writes straight into the wallet passed in, so the caller keeps ownership of that
 * object.
 */
package com.obmeza.android.ui.activities.util;

import android.content.Context;
import android.util.Log;

import com.obmeza.android.interfaces.Keys;
import com.obmeza.android.models.Estados;
import com.obmeza.android.models.api.UserWallet;
import com.obmeza.android.utils.DiskCache;

public class PaymentsUtil implements Keys {


    /**
     * The postal code comes from the postal_code argument; the "postalCode" entry read from the
     * cache only goes into the debug log.
     */
    public static void setUserAddress(UserWallet wallet,Context ctx,String postal_code){
        DiskCache mCache = DiskCache.get(ctx);
        String address = mCache.getAsString("address");
        String city = mCache.getAsString("city");
        String state =  mCache.getAsString("state");
        String country = mCache.getAsString("country");
        String postalCode = mCache.getAsString("postalCode");
        String knownName =  mCache.getAsString("knowName");
        Log.d("LOGADRESS",postalCode+city+state+country+postalCode+knownName);
        wallet.setCity(city);
        wallet.setDistrict(state);
        wallet.setStreet(address);
        // Country is always the fixed "BRA", whatever the cache holds under "country".
        wallet.setCountry("BRA");
        wallet.setPostalCode(postal_code);
        // District gets the raw cached state value, while State gets the abbreviation
        // Estados.getSigla derives from that same value.
        wallet.setState(Estados.getSigla(state));

    }

    public static void setUserAddress(UserWallet wallet,Context ctx){
        DiskCache mCache = DiskCache.get(ctx);
        String address = mCache.getAsString("address");
        String city = mCache.getAsString("city");
        String state =  mCache.getAsString("state");
        String country = mCache.getAsString("country");
        String postalCode = mCache.getAsString("postalCode");
        String knownName =  mCache.getAsString("knowName");
        Log.d("LOGADRESS",postalCode+city+state+country+postalCode+knownName);
        wallet.setCity(city);
        wallet.setDistrict(state);
        wallet.setStreet(address);
        wallet.setCountry("BRA");
        // Unlike the other overload, the postal code here comes from the cache entry "postalCode".
        wallet.setPostalCode(postalCode);
        wallet.setState(Estados.getSigla(state));
    }
}

/*
 * Returns a device identifier, cached on disk under "imei". The first call reads the telephony
 * device id and uses the DeviceUuidFactory value instead when the id contains a run of seven
 * zeros. A non-null result is stored, and later calls return the cached string. A null id is not
 * stored, so the next call queries the device again.
 */
package com.obmeza.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceInfoUtil {

	
	public static String getIMEI(Context ctx)
	{
		DiskCache mCache = DiskCache.get(ctx);
		String imei = new String();
		if(mCache.getAsString("imei") == null)
		{
			TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			imei =  tManager.getDeviceId();
			Log.d("DeviceUserInfo", "IMEI : " + imei);
			DeviceUuidFactory df = new DeviceUuidFactory(ctx);
			Log.d("DeviceUUUIFAc", "" + df.getDeviceUuid());
			if(imei != null && imei.contains("0000000")){
				imei = "" + df.getDeviceUuid();
			}
			if(mCache != null && imei != null){
				mCache.put("imei", imei);
			}
		}else
		{
			imei = mCache.getAsString("imei");
		}
		return imei;
	}
	
}

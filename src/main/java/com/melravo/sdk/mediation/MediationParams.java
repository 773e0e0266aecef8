package com.melravo.sdk.mediation;

import android.content.Context;
import android.os.Build;

import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.common.MainThread;
import com.melravo.sdk.common.SdkInitializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Builds the key/value map that instruction rules are matched against.
 */
class MediationParams {

    // merged into every targeting params map
    private static Map<String,Object> sharedParams = new HashMap<>();

    // params added via putGlobalParam, merged into every targeting params map after sharedParams
    private static Map<String,Object> globalParams = new HashMap<>();

    /**
     * Puts a global param that is added to every targeting params map.
     */
    public static void putGlobalParam(String key, Object val) {
        globalParams.put(key, val);
    }

    public static class TargetingParams extends HashMap<String, Object> {
    }

    /**
     * Defaults go in first, then sharedParams, then globalParams. For a shared key, a global param
     * therefore overrides both.
     */
    public static TargetingParams createDefaultParams(Context context) {
        TargetingParams targetingParams = new TargetingParams();

        targetingParams.put("appVersion", MainThread.getAppVersionCode(context));
        targetingParams.put("sdkVersion", Pam.getPamSdkVersion());


        targetingParams.put("platform", "Android");
        targetingParams.put("deviceModel", Build.MODEL);
        targetingParams.put("deviceManufacturer", Build.MANUFACTURER);
        targetingParams.put("apiLevel", Build.VERSION.SDK_INT);

        // Both come from this install's own user id, so each user keeps one id and one bucket.
        String userId = SdkInitializer.getUserId();
        targetingParams.put("userAdvertisingId", userId);

        if (userId != null) {
            // The same string always gives the same bucket, because String.hashCode is
            // deterministic. Example: a hashCode of 1234567 gives 34567.
            int bucket = Math.abs(userId.hashCode()) % 100000;
            targetingParams.put("userBucket", bucket);
        }

        targetingParams.put("connectionType", NetworkUtils.getConnectionType(context));

        targetingParams.put("installTimeMs", SdkPreferences.getInstance(context).getInstallTime());
        // Integer division drops the remainder. Example: 90500 ms since install gives 90.
        targetingParams.put("secondsSinceInstall", (System.currentTimeMillis() - SdkPreferences.getInstance(context).getInstallTime()) / 1000);

        // A new value in [0, 1) on every call, so rules on it can give different results between
        // loads.
        targetingParams.put("random", new Random().nextFloat());

        targetingParams.put("country", SdkPreferences.getInstance(context).getUserCountryCode());

        targetingParams.putAll(sharedParams);
        targetingParams.putAll(globalParams);

        return targetingParams;
    }
}

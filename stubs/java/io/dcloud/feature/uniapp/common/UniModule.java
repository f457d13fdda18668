package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class: the host sets the SDK instance in both
 * fields and forwards the Activity's permission results here.
 */
public class UniModule {
    public AbsSDKInstance mUniSDKInstance;
    public AbsSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

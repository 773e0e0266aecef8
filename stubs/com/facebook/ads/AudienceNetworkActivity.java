// Stand-in for the Audience Network SDK's AudienceNetworkActivity, which shows full-screen ads.
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}

// Stand-in for the AdMob adapter class: only the key that network extras are filed under.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

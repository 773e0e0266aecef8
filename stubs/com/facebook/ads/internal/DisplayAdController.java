// Stand-in for the Audience Network SDK's internal DisplayAdController; only its type is used.
package com.facebook.ads.internal;

public class DisplayAdController {
}

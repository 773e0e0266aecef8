/*
 * Plays a game session in one Robolectric test. It reads the instructions file, adds its Unity
 * placements to UnityMonetization.placements, and starts a MediationServer on the same file. It
 * stores what start() returns under CustomServer.PROPERTY and only then initialises PamUnityPlugin
 * with a listener that prints every callback. Each space-separated command then calls the plugin
 * or Pam. The main looper is run after every command, so work posted to the main thread and the
 * callbacks it raises are printed in the order they happen.
 */
package com.melravo.sdk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ironsource.mediationsdk.IronSource;
import com.melravo.server.MediationServer;
import com.melravo.sdk.common.CustomServer;
import com.melravo.sdk.mediation.Pam;
import com.unity3d.services.monetization.UnityMonetization;
import com.vungle.warren.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The Unity game's part, played under Robolectric against the mediation server stand-in: it
 * initialises the plugin with a listener that prints every callback, then carries out the
 * commands it is given, pumping the main looper between them as a game loop would.
 *
 * Inputs (system properties): instructions (file), appId, country, commands (space-separated):
 * load:interstitial|rewarded:PLACEMENT, show:interstitial|rewarded:PLACEMENT,
 * ready:interstitial|rewarded:PLACEMENT, property:NAME=VALUE, consent:PERSONALIZED|NON_PERSONALIZED,
 * underage:true|false, nofill:NETWORK, wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        String appId = System.getProperty("appId", "demo-app");
        File instructions = new File(System.getProperty("instructions", "example/instructions.json"));
        registerUnityPlacements(instructions);
        MediationServer server = new MediationServer(instructions, appId, System.getProperty("country", "US"), 600);
        // Set before PamUnityPlugin.init, so the value is already in place for anything init
        // reads.
        System.setProperty(CustomServer.PROPERTY, server.start());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PamUnityPlugin.init(activity, appId, new PrintingListener());
        System.out.println("init: appId=" + Pam.getAppId() + " deviceHash=" + Pam.getDeviceHash()
                + " sdkVersion=" + PamUnityPlugin.getPamSdkVersion());
        // Two seconds of looper work let whatever init posted to the main thread finish before the
        // first command.
        pump(2);

        // Without a commands property the run is a single wait:10, which is ten seconds of
        // pumping. trim() stops a leading space from producing an empty first command.
        for (String command : System.getProperty("commands", "wait:10").trim().split("\\s+")) {
            System.out.println("> " + command);
            // The limit of 3 keeps further colons in the placement, so show:rewarded:a:b shows
            // placement "a:b". A command with too few parts throws ArrayIndexOutOfBoundsException
            // and ends the test.
            String[] parts = command.split(":", 3);
            switch (parts[0]) {
                case "load":
                    // Any kind other than "interstitial", including a misspelt one, loads a
                    // rewarded video.
                    if (parts[1].equals("interstitial")) {
                        PamUnityPlugin.loadInterstitial(activity, parts[2]);
                    } else {
                        PamUnityPlugin.loadRewardedVideo(activity, parts[2]);
                    }
                    break;
                case "show":
                    // The call PamUnityPlugin posts to the main thread, made here so that its
                    // answer can be printed.
                    System.out.println("shown: " + (parts[1].equals("interstitial")
                            ? Pam.showInterstitial(parts[2]) : Pam.showRewardedVideo(parts[2])));
                    break;
                case "ready":
                    System.out.println("ready: " + (parts[1].equals("interstitial")
                            ? PamUnityPlugin.isInterstitialReady(parts[2]) : PamUnityPlugin.isRewardedVideoReady(parts[2])));
                    break;
                case "property":
                    // The limit of 2 keeps later '=' signs in the value: property:k=a=b sets k to
                    // "a=b". With no '=' at all, property[1] is out of range.
                    String[] property = parts[1].split("=", 2);
                    PamUnityPlugin.setCustomProperty(property[0], property[1]);
                    break;
                case "consent":
                    // valueOf needs the exact constant name, so consent:personalized throws
                    // IllegalArgumentException.
                    Pam.setUserConsent(activity, Pam.GdprConsent.valueOf(parts[1]));
                    break;
                case "underage":
                    // parseBoolean gives true only for "true" in any case; any other text sets
                    // false.
                    Pam.setUserUnderAgeOfConsent(activity, Boolean.parseBoolean(parts[1]));
                    break;
                case "nofill":
                    switchFillOff(parts[1]);
                    break;
                case "wait":
                    pump(Double.parseDouble(parts[1]));
                    break;
                default:
                    System.out.println("unknown command: " + command);
            }
            // Half a second after every command lets its callbacks print before the next "> "
            // line.
            pump(0.5);
        }
        server.stop();
    }

    /**
     * Unity's service knows the game's placements from its own set-up; here they are the Unity
     * units (NAME:PLACEMENT) that the instructions name.
     */
    private static void registerUnityPlacements(File instructions) throws IOException {
        // Reads the file as UTF-8 JSON. Both the interstitial and rewarded objects, and their
        // sources, must be present, or getAsJsonObject returns null and the loop throws.
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(instructions.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String kind : new String[]{"interstitial", "rewarded"}) {
            for (Map.Entry<String, JsonElement> source : root.getAsJsonObject(kind).getAsJsonObject("sources").entrySet()) {
                JsonObject unit = source.getValue().getAsJsonObject();
                if (unit.get("network").getAsString().equals("UNITY")) {
                    // Keeps only the text after the first colon: unitId "NAME:PLACEMENT" adds
                    // "PLACEMENT". A unitId without a colon throws ArrayIndexOutOfBoundsException.
                    UnityMonetization.placements.add(unit.get("unitId").getAsString().split(":")[1]);
                }
            }
        }
    }

    /**
     * Makes one network's stand-in answer no fill from now on, so the waterfall falls through.
     */
    private static void switchFillOff(String network) {
        // The flags are static and nothing here sets them back to true, so nofill lasts for the
        // rest of the run.
        switch (network) {
            case "ADMOB": MobileAds.fill = false; break;
            case "FAN": AudienceNetworkAds.fill = false; break;
            case "UNITY": UnityMonetization.fill = false; break;
            case "VUNGLE": Vungle.fill = false; break;
            case "APPLOVIN": AppLovinSdk.fill = false; break;
            case "IRONSOURCE": IronSource.fill = false; break;
            default: System.out.println("unknown network: " + network);
        }
    }

    /**
     * Runs the main looper's due work for the given time, as a game loop would between frames.
     */
    private static void pump(double seconds) throws InterruptedException {
        // Fractions are truncated to whole milliseconds: 0.5 gives 500 and 0.0005 gives 0.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // do-while runs the looper at least once, even for zero seconds. The 20 ms sleep keeps the
        // loop from spinning, so a pump can run up to one sleep past end.
        do {
            // Runs the tasks the main looper has queued and due at this point.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Prints one "callback:" line per call, with every argument, so the output shows callbacks in
     * the order they arrive.
     */
    private static class PrintingListener implements PamUnityPluginListener {
        @Override
        public void onClosed(String slotId, String adType) {
            System.out.println("callback: onClosed " + slotId + " " + adType);
        }

        @Override
        public void onFailedToLoad(String slotId, String adType, String error) {
            System.out.println("callback: onFailedToLoad " + slotId + " " + adType + " " + error);
        }

        @Override
        public void onImpression(String slotId, String adType) {
            System.out.println("callback: onImpression " + slotId + " " + adType);
        }

        @Override
        public void onInterstitialClicked(String slotId) {
            System.out.println("callback: onInterstitialClicked " + slotId);
        }

        @Override
        public void onLoaded(String slotId, String adType, String mediationProvider) {
            System.out.println("callback: onLoaded " + slotId + " " + adType + " " + mediationProvider);
        }

        @Override
        public void onOpened(String slotId, String adType) {
            System.out.println("callback: onOpened " + slotId + " " + adType);
        }

        @Override
        public void onRewardedVideoCompleted(String slotId, String rewardName, String rewardAmount) {
            System.out.println("callback: onRewardedVideoCompleted " + slotId + " " + rewardName + " " + rewardAmount);
        }

        @Override
        public void onStatusChange(String slotId, String adType, String state) {
            System.out.println("callback: onStatusChange " + slotId + " " + adType + " " + state);
        }
    }
}

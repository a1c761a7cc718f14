/*
 * Static lookup tables and patterns for Android device work: permission, component, bounds and
 * resource-id regexes, shell metacharacters, activity and installer names, permission group
 * aliases, runtime permissions and their app-op names. Each table is a static field built once
 * during class initialization. Each getter on the singleton returns that same shared object. The
 * only computed values are coerceLimit's clamp and runtimePermissions, which is derived from the
 * group table.
 */
package app.input;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

public final class PermissionRules {

    /**
     * Single shared instance reached through the getters; the private constructor blocks outside
     * construction.
     */
    public static final PermissionRules INSTANCE = new PermissionRules();

    private PermissionRules() {}

    // When capped, limits the value to at most 100.
    public final long coerceLimit(boolean capped, long intervalMs) {
        // Example: capped with 250 gives 100, capped with 40 stays 40, and uncapped 250 stays 250.
        // There is no lower bound, so a negative value passes through.
        return capped ? RangesKt.coerceAtMost(intervalMs, 100L) : intervalMs;
    }

    /**
     * The last part must be uppercase letters, digits and underscores, as in
     * android.permission.CAMERA, so a lowercase suffix does not match.
     */
    public static final Regex permissionRegex = new Regex("android\\.permission\\.[A-Z0-9_]+");

    public final Regex getPermissionRegex() {
        return permissionRegex;
    }

    /**
     * Captures a package and a class around a slash. The class may start with a dot and may
     * contain $, as in pkg.app/.Main$Inner.
     */
    public static final Regex componentRegex = new Regex("([A-Za-z0-9_.]+)/([.]?[A-Za-z0-9_.$]+)");

    public final Regex getComponentRegex() {
        return componentRegex;
    }

    /**
     * Captures four signed integers laid out as x1,y1-x2,y2, so " 0,48-1080,1920" yields 0, 48,
     * 1080 and 1920. Leading whitespace is required, and the match must end at whitespace or end
     * of input.
     */
    public static final Regex boundsRegex = new Regex("\\s(-?\\d+),(-?\\d+)-(-?\\d+),(-?\\d+)(?:\\s|$)");

    public final Regex getBoundsRegex() {
        return boundsRegex;
    }

    /**
     * A non-space prefix, then :id/ and a name of letters, digits and underscores, e.g.
     * pkg.app:id/submit_button.
     */
    public static final Regex resourceIdRegex = new Regex("\\S+:id/[A-Za-z0-9_]+");

    public final Regex getResourceIdRegex() {
        return resourceIdRegex;
    }

    // Characters with special meaning to the shell.
    public static final Set<Character> shellMetaChars = SetsKt.setOf(
            '&', ';', '(', ')', '|', '<', '>', '`', '\u0021', '$', '\\', '{', '}', '[', ']', '#', '~');

    public final Set<Character> getShellMetaChars() {
        return shellMetaChars;
    }

    // Names identifying LeakCanary activities.
    public static final List<String> leakActivityNames = CollectionsKt.listOf(
            "LeakLauncherActivity", "leakcanary", "LeakActivity", "InternalLeakActivity");

    public final List<String> getLeakActivityNames() {
        return leakActivityNames;
    }

    // Platform packages that own the runtime-permission prompt.
    public static final List<String> packageInstallerNames = CollectionsKt.listOf(
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller"
    );

    /**
     * Both com.android and com.google variants of the permission controller and of the package
     * installer.
     */
    public final List<String> getPackageInstallerNames() {
        return packageInstallerNames;
    }

    // Short group names mapped to the Android permissions they stand for.
    public static final Map<String, List<String>> permissionGroups = MapsKt.mapOf(
            TuplesKt.to("camera", CollectionsKt.listOf("android.permission.CAMERA")),
            TuplesKt.to("microphone", CollectionsKt.listOf("android.permission.RECORD_AUDIO")),
            TuplesKt.to("mic", CollectionsKt.listOf("android.permission.RECORD_AUDIO")),
            TuplesKt.to("recordaudio", CollectionsKt.listOf("android.permission.RECORD_AUDIO")),
            TuplesKt.to("location", CollectionsKt.listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")),
            TuplesKt.to("finelocation", CollectionsKt.listOf("android.permission.ACCESS_FINE_LOCATION")),
            TuplesKt.to("coarselocation", CollectionsKt.listOf("android.permission.ACCESS_COARSE_LOCATION")),
            TuplesKt.to("notifications", CollectionsKt.listOf("android.permission.POST_NOTIFICATIONS")),
            TuplesKt.to("notification", CollectionsKt.listOf("android.permission.POST_NOTIFICATIONS")),
            TuplesKt.to("postnotifications", CollectionsKt.listOf("android.permission.POST_NOTIFICATIONS")),
            TuplesKt.to("contacts", CollectionsKt.listOf("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS")),
            TuplesKt.to("calendar", CollectionsKt.listOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")),
            TuplesKt.to("phone", CollectionsKt.listOf("android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE")),
            TuplesKt.to("sms", CollectionsKt.listOf("android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS")),
            TuplesKt.to("storage", CollectionsKt.listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")),
            TuplesKt.to("photos", CollectionsKt.listOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")),
            TuplesKt.to("media", CollectionsKt.listOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"))
    );

    /**
     * Keys are lowercase with no separators. Several aliases share one list, so mic, microphone
     * and recordaudio all give RECORD_AUDIO. Map.get is case-sensitive, so "Camera" finds nothing.
     */
    public final Map<String, List<String>> getPermissionGroups() {
        return permissionGroups;
    }

    // Every permission from the groups plus further runtime permissions.
    public static final Set<String> runtimePermissions = SetsKt.plus(
            CollectionsKt.toSet(CollectionsKt.flatten(permissionGroups.values())),
            SetsKt.setOf(
                    "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.BODY_SENSORS",
                    "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
                    "android.permission.NEARBY_WIFI_DEVICES", "android.permission.READ_PHONE_NUMBERS",
                    "android.permission.UWB_RANGING"));

    /**
     * Static initialization runs in source order, so permissionGroups has to stay declared above
     * runtimePermissions or it is still null when the set is built. toSet collapses repeats from
     * the aliases, so RECORD_AUDIO appears once.
     */
    public final Set<String> getRuntimePermissions() {
        return runtimePermissions;
    }

    // The app-op name of each permission, for `cmd appops set`.
    public static final Map<String, String> permissionAppOps = MapsKt.mapOf(
            TuplesKt.to("android.permission.CAMERA", "CAMERA"),
            TuplesKt.to("android.permission.RECORD_AUDIO", "RECORD_AUDIO"),
            TuplesKt.to("android.permission.ACCESS_FINE_LOCATION", "FINE_LOCATION"),
            TuplesKt.to("android.permission.ACCESS_COARSE_LOCATION", "COARSE_LOCATION"),
            TuplesKt.to("android.permission.ACCESS_BACKGROUND_LOCATION", "FINE_LOCATION"),
            TuplesKt.to("android.permission.POST_NOTIFICATIONS", "POST_NOTIFICATION"),
            TuplesKt.to("android.permission.READ_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE"),
            TuplesKt.to("android.permission.WRITE_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"),
            TuplesKt.to("android.permission.READ_MEDIA_IMAGES", "READ_MEDIA_IMAGES"),
            TuplesKt.to("android.permission.READ_MEDIA_VIDEO", "READ_MEDIA_VIDEO"),
            TuplesKt.to("android.permission.READ_MEDIA_AUDIO", "READ_MEDIA_AUDIO"));

    /**
     * Only eleven permissions have an entry, so get returns null for others such as READ_CONTACTS.
     * Fine and background location both map to FINE_LOCATION, so the map cannot be reversed.
     */
    public final Map<String, String> getPermissionAppOps() {
        return permissionAppOps;
    }
}

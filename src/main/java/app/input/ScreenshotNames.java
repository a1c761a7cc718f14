package app.input;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ScreenshotNames {

    // Drop a .png suffix, replace characters outside [A-Za-z0-9._-] with '_'
    // and cap the length at 80. Blank input falls back to "screenshot_<ts>",
    // a blank result to "screenshot".
    public static final String sanitizeFileName(String name) {
        // ".png" alone strips to an empty stem, so the result falls back to "screenshot".
        String base = name != null && !StringsKt.isBlank(name) ? name : "screenshot_" + System.currentTimeMillis();
        // The suffix is removed before the 80-character cap. Only a lowercase ".png" is stripped,
        // so "a.PNG" keeps its suffix.
        String stem = StringsKt.removeSuffix(base, ".png");
        String clean = StringsKt.take(new Regex("[^A-Za-z0-9._-]").replace(stem, "_"), 80);
        return StringsKt.isBlank(clean) ? "screenshot" : clean;
    }
}

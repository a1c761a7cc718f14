package app.input;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class Timeouts {

    /**
     * Holds an encoded Kotlin Duration as a raw long, not a count of seconds or milliseconds.
     */
    private static final long DEFAULT_TIMEOUT =
            DurationKt.toDuration(30, DurationUnit.SECONDS);

    public static final long getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }
}

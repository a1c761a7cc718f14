package app.input

import java.util.UUID

/**
 * An advisory lock on a dir, taken with an atomic `mkdir` through [exec].
 *
 * Acquire: `mkdir`, then the token is written into `owner`. [touchIfOwnedCommand] checks
 * ownership and `touch`es the dir; cleanup checks ownership and removes it. A dir whose
 * mtime is [STALE_SECONDS] or more old is moved aside, then the `mkdir` race decides
 * the next owner.
 */
class DirLock(
    private val dir: String,
    tokenPrefix: String,
    private val exec: (String) -> String,
    private val sleepMs: (Long) -> Unit,
    private val nowMs: () -> Long,
    private val acquireTimeoutMs: Long,
) {
    /** Unique per lock instance: the prefix plus 8 chars of a random UUID. */
    val token: String = "$tokenPrefix-${UUID.randomUUID().toString().take(8)}"

    /**
     * -x matches the whole line, so a token that prefixes another never matches. -- keeps a token
     * starting with '-' from being read as an option.
     */
    val checkOwnerCommand get() = "grep -qx -- $token $dir/owner 2>/dev/null"

    /**
     * Touching refreshes the mtime, so a lock in use is not judged stale.
     */
    val touchIfOwnedCommand get() = "$checkOwnerCommand && touch $dir"

    private fun cleanup() {
        runCatching { exec("[ \"\$(cat $dir/owner 2>/dev/null)\" = \"$token\" ] && rm -rf $dir") }
    }

    fun <T> withLock(block: () -> T): T {
        // Acquire sits outside the try, so a failed acquire never runs cleanup.
        acquire()
        return try {
            block()
        } catch (e: Throwable) {
            // Cleanup only removes the dir while `owner` still holds our token, so a lock broken
            // and retaken by someone else is left alone.
            cleanup()
            throw e
        }.also { cleanup() }
    }

    /** Spins until we own the dir, breaking a stale lock, and fails once [acquireTimeoutMs] has passed. */
    private fun acquire() {
        val deadline = nowMs() + acquireTimeoutMs
        while (true) {
            val verdict = exec(
                "if e=\$(mkdir $dir 2>&1); then echo $token > $dir/owner && echo acquired; " +
                    "elif m=\$(stat -c %Y $dir 2>/dev/null); then echo held \$(( \$(date +%s) - m )); " +
                    // mkdir failed and stat found nothing: either the holder released in
                    // between (gone) or mkdir really failed.
                    "elif [ -e $dir ]; then echo error: no stat for $dir; " +
                    "else case \"\$e\" in *[Ee]xists*) echo gone;; *) echo error: mkdir $dir failed: \$e;; esac; fi"
            ).trim()
            if (verdict == "acquired") return
            // "gone" counts as 0 seconds held: never stale, so it waits and retries.
            val heldSeconds = when (verdict) {
                "gone" -> 0L
                else -> verdict.takeIf { it.startsWith("held") }
                    ?.removePrefix("held")?.trim()?.toLongOrNull()
                    ?: error("port map lock $dir: $verdict")
            }
            // E.g. mtime 1000 and now 1030 gives 30, which is stale.
            if (heldSeconds >= STALE_SECONDS) {
                // Only one taker wins the mv; then everyone retries the mkdir.
                val moved = exec(
                    "m=\$(stat -c %Y $dir 2>/dev/null) && [ \$(( \$(date +%s) - m )) -ge $STALE_SECONDS ] && " +
                        "mv $dir $dir.stale.$token && rm -rf $dir.stale.$token && echo moved"
                ).trim() == "moved"
                // Skips the deadline check, so breaking a stale lock never times out this pass. A
                // lock that could not be moved aside waits and times out like a held one.
                if (moved) continue
            }
            // Fail loudly rather than proceed unlocked.
            check(nowMs() < deadline) { "port map lock $dir still held after ${acquireTimeoutMs}ms ($verdict)" }
            sleepMs(100)
        }
    }

    companion object {
        private const val STALE_SECONDS = 30L
    }
}

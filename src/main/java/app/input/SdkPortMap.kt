package app.input

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A port map: `ports` (session -> port) plus `owners` (session -> {session, at}).
 * `at` is when the owner last published.
 */
data class SdkPortMap(val ports: Map<String, Int>, val owners: Map<String, PortMapOwner>) {

    /** Keeps entries of [sessions] whose owner is at most [maxAgeMs] old; the first session per port wins. */
    fun retainFresh(sessions: Set<String>, nowMs: Long, maxAgeMs: Long): SdkPortMap {
        // An insertion-ordered map keeps the kept entries in the same order as `ports`.
        val keptPorts = linkedMapOf<String, Int>()
        val seen = mutableSetOf<Int>()
        ports.forEach { (session, port) ->
            val owner = owners[session]
            // seen.add runs last, so only a session that passed the other checks claims a port. A
            // stale duplicate cannot block a fresh one. The age bound is inclusive: now 10_000, at
            // 5_000, max 5_000 is kept.
            if (session in sessions && owner != null && nowMs - owner.atMs <= maxAgeMs && seen.add(port)) {
                keptPorts[session] = port
            }
        }
        // Owners whose session lost its port entry are dropped with it.
        val keptOwners = owners.filterKeys { it in keptPorts }
        return SdkPortMap(keptPorts, keptOwners)
    }

    /**
     * Replaces any entries for the session; two sessions may then share a port until retainFresh
     * drops the later one.
     */
    fun with(session: String, port: Int, owner: PortMapOwner): SdkPortMap =
        SdkPortMap(ports + (session to port), owners + (session to owner))

    /** Ports of every session except [session]. */
    fun portsExcept(session: String): Set<Int> = ports.filterKeys { it != session }.values.toSet()

    /** Bumps `at` of every owner whose session is [session]. */
    fun touch(session: String, nowMs: Long): SdkPortMap = copy(
        owners = owners.mapValues { (_, o) -> if (o.session == session) o.copy(atMs = nowMs) else o },
    )

    /** `ports` serialized as a JSON object (session -> port). */
    fun portsJson(): String = JsonObject(ports.mapValues { JsonPrimitive(it.value) }).toString()

    /** `owners` serialized as a JSON object (session -> {session, at}). */
    fun ownersJson(): String = JsonObject(
        owners.mapValues { (_, o) ->
            buildJsonObject {
                put("session", JsonPrimitive(o.session))
                put("at", JsonPrimitive(o.atMs))
            }
        },
    ).toString()

    companion object {
        val EMPTY = SdkPortMap(emptyMap(), emptyMap())

        /**
         * Parses the ports and owners JSON; best-effort — anything malformed is
         * skipped rather than thrown. Unknown keys are ignored.
         */
        fun parse(portsJson: String?, ownersJson: String?): SdkPortMap {
            // Null, blank, unparsable or non-object input all become an empty map.
            fun obj(s: String?): Map<String, JsonElement> =
                if (s.isNullOrBlank()) emptyMap()
                else runCatching { Json.parseToJsonElement(s).jsonObject }.getOrDefault(emptyMap())

            // jsonPrimitive throws on arrays and objects, and intOrNull is null for text or
            // out-of-range numbers; either way the entry is dropped.
            val ports = obj(portsJson).mapNotNull { (session, value) ->
                runCatching { value.jsonPrimitive.intOrNull }.getOrNull()?.let { session to it }
            }.toMap()

            val owners = obj(ownersJson).mapNotNull { (session, value) ->
                runCatching {
                    val o = value.jsonObject
                    val ownerSession = o["session"]?.jsonPrimitive?.content
                    val atMs = o["at"]?.jsonPrimitive?.longOrNull
                    // An owner lacking `session` or a whole-number `at` is dropped, not defaulted.
                    if (ownerSession != null && atMs != null) session to PortMapOwner(ownerSession, atMs) else null
                }.getOrNull()
            }.toMap()

            return SdkPortMap(ports, owners)
        }
    }
}

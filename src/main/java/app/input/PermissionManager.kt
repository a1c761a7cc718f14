/*
 * Grants, revokes and reads an app's runtime permissions by running pm, cmd appops and dumpsys
 * package through the shell and parsing the dump text. applyPermissionActions turns each requested
 * name into concrete permissions: "all", a full android.permission name, or a group key checked
 * against the runtime permissions listed in the dump. It then grants or revokes each one, and sets
 * an app op when PermissionRules maps one. queryPermissionState reads a fresh dump and folds the
 * granted= flags into a single answer.
 */
package app.input

/** Grants, revokes and reads an app's Android runtime permissions through the device shell. */
internal class PermissionManager(
    private val shell: AdbExecutor,
) {
    fun applyPermissionActions(appId: String, actions: Map<String, PermissionAction>) {
        shell.requireAppId(appId)
        require(actions.isNotEmpty()) { "permissions command requires at least one permission action" }
        // The lazy delegate runs dumpsys at most once per call, and only after the argument checks
        // pass; every action in the map shares the same dump.
        val dump by lazy { dumpPackageInfo(appId) }
        actions.forEach { (permission, action) ->
            val resolved = resolvePermissions(permission, dump)
            // An unknown group, or a group none of whose members appear in the dump, fails here;
            // actions earlier in the map have already been applied by then.
            require(resolved.isNotEmpty()) { "No Android permissions resolved for '${permission}'" }
            resolved.forEach { androidPermission ->
                when (action) {
                    PermissionAction.ALLOW -> shell.run("pm", "grant", appId, androidPermission)
                    PermissionAction.DENY -> shell.run("pm", "revoke", appId, androidPermission)
                }
                // runCatching swallows app op failures, but pm grant or revoke failures are not
                // caught here.
                lookupAppOp(androidPermission)?.let { appOp ->
                    runCatching {
                        shell.run("cmd", "appops", "set", appId, appOp, actionToAppOpMode(action))
                    }
                }
            }
        }
    }

    /**
     * Unlike applyPermissionActions, "all" is not handled here, and group members are not filtered
     * against the dump; members with no granted= flag are skipped.
     */
    fun queryPermissionState(appId: String, permission: String): PermissionAction? {
        shell.requireAppId(appId)
        val dump = shell.run("dumpsys", "package", appId)
        val normalized = permission.trim()
        val perms = if (normalized.startsWith("android.permission.")) {
            listOf(normalized)
        } else {
            PermissionRules.permissionGroups[normalizeKey(normalized)].orEmpty()
        }
        if (perms.isEmpty()) return null
        var anyGranted = false
        perms.forEach { perm ->
            val granted = parseGrantState(dump, perm) ?: return@forEach
            // Non-local return from the inline forEach, so one denied member makes the whole query
            // DENY.
            if (granted == PermissionAction.DENY) return PermissionAction.DENY
            anyGranted = true
        }
        return if (anyGranted) PermissionAction.ALLOW else null
    }

    /**
     * Only the first occurrence counts, and at most five characters are read;
     * "android.permission.CAMERA: granted=true, ..." gives the segment "true," and therefore
     * ALLOW.
     */
    private fun parseGrantState(dump: String, permission: String): PermissionAction? {
        val marker = "$permission: granted="
        val idx = dump.indexOf(marker)
        if (idx < 0) return null
        val start = idx + marker.length
        val segment = dump.substring(start, minOf(start + 5, dump.length))
        return when {
            segment.startsWith("true", ignoreCase = true) -> PermissionAction.ALLOW
            segment.startsWith("false", ignoreCase = true) -> PermissionAction.DENY
            else -> null
        }
    }

    private fun resolvePermissions(requested: String, dump: String): List<String> {
        val normalized = requested.trim()
        val availablePermissions = findPermissionNames(dump)
        return when {
            // "all" expands to every runtime permission found in the dump.
            normalized.equals("all", ignoreCase = true) -> availablePermissions
            normalized.startsWith("android.permission.") -> listOf(normalized)
            else -> {
                val key = normalizeKey(normalized)
                PermissionRules.permissionGroups[key].orEmpty().filter { it in availablePermissions }
            }
        }
    }

    /**
     * Keeps only regex matches listed as runtime permissions, with each name kept once even if the
     * dump repeats it.
     */
    private fun findPermissionNames(dump: String): List<String> =
        PermissionRules.permissionRegex.findAll(dump)
            .map { it.value }
            .filter { it in PermissionRules.runtimePermissions }
            .distinct()
            .toList()

    /**
     * For example, "Phone-State" becomes "phonestate".
     */
    private fun normalizeKey(value: String): String =
        value.filter { it.isLetterOrDigit() }.lowercase()

    private fun actionToAppOpMode(action: PermissionAction): String = when (action) {
        PermissionAction.ALLOW -> "allow"
        PermissionAction.DENY -> "deny"
    }

    private fun lookupAppOp(permission: String): String? =
        PermissionRules.permissionAppOps[permission]

    private fun dumpPackageInfo(appId: String): String = shell.run("dumpsys", "package", appId)
}

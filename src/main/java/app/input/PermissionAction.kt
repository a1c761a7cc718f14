/*
 * The two permission actions: ALLOW grants, DENY revokes.
 */
package app.input

/** What to do with an app's runtime permission: grant it or revoke it. */
enum class PermissionAction {
    ALLOW,
    DENY,
}

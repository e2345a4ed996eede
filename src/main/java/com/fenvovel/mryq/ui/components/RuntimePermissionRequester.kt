package com.fenvovel.mryq.ui.components

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class RuntimePermissionRequester(
    private val context: Context,
    private val enqueue: (PendingPermissionRequest) -> Unit,
) {
    fun isGranted(permission: String): Boolean = ContextCompat.checkSelfPermission(
        context,
        permission,
    ) == PackageManager.PERMISSION_GRANTED

    fun request(permission: String, onResult: (Boolean) -> Unit = {}) {
        // Already granted: onResult runs synchronously and nothing is enqueued.
        if (isGranted(permission)) {
            onResult(true)
        } else {
            enqueue(
                PendingPermissionRequest(
                    permissions = listOf(permission),
                    rationale = permissionRationaleFor(permission),
                    onSingleResult = onResult,
                ),
            )
        }
    }

    fun requestMultiple(
        permissions: Array<String>,
        onResult: (Map<String, Boolean>) -> Unit = {},
    ) {
        // Only ungranted permissions are queued. An empty array reports an empty map at once.
        val missingPermissions = permissions.filterNot(::isGranted)
        if (missingPermissions.isEmpty()) {
            onResult(permissions.associateWith { true })
        } else {
            // The callback covers every requested permission, not just the prompted ones:
            // permissions granted earlier are absent from results, so isGranted is rechecked when
            // results arrive.
            enqueue(
                PendingPermissionRequest(
                    permissions = missingPermissions,
                    rationale = permissionRationaleForMultiple(missingPermissions),
                    onMultipleResult = { results ->
                        onResult(
                            permissions.associateWith { permission ->
                                isGranted(permission) || results[permission] == true
                            },
                        )
                    },
                ),
            )
        }
    }
}

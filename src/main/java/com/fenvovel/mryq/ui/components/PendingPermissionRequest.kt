/*
 * Bundles the permissions to request, the rationale text to show, and optional callbacks for a
 * single result or per-permission results.
 */
package com.fenvovel.mryq.ui.components

data class PendingPermissionRequest(
    val permissions: List<String>,
    val content: PermissionRationaleContent,
    val onSingleResult: ((Boolean) -> Unit)? = null,
    val onMultipleResult: ((Map<String, Boolean>) -> Unit)? = null,
)

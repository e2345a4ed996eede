/*
 * Wraps SnackbarHost in a composable lambda object, so the given host state can be passed wherever
 * a composable slot is expected.
 */
package com.fenvovel.mryq

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

private class SnackbarContent(
    private val snackbarHostState: SnackbarHostState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SnackbarHost(snackbarHostState)
    }
}

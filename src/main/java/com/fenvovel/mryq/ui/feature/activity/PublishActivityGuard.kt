/*
 * Gates the publish-activity flow on the user's real-name verification status, read as a flow of
 * Resource values from UserRepository.getRealNameStatus, where Loading emissions are ignored.
 * rememberPublishActivityAction returns a click handler that checks the status on every invocation
 * and then publishes, shows RealNameRequiredDialog, or shows an error toast.
 * PublishActivityRouteGate checks once when it enters composition. It shows a spinner while
 * checking and renders its content only when the user is verified. Otherwise it blocks the route
 * and leaves through onBack.
 */
package com.fenvovel.mryq.ui.feature.activity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.fenvovel.mryq.api.user.UserRepository
import com.fenvovel.mryq.network.Resource
import com.fenvovel.mryq.ui.feature.profile.components.RealNameRequiredDialog
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * The dialog is drawn by this composable itself, so it must stay in composition for the returned
 * handler's dialog to appear.
 */
@Composable
fun rememberPublishActivityAction(
    onNavigate: (String) -> Unit,
    onPublish: () -> Unit = { onNavigate("publish_activity") }
): () -> Unit {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // remember keeps one repository across recompositions instead of creating a new one each time.
    val userRepository = remember { UserRepository() }
    // Set from inside the coroutine, and flipping it recomposes this function so the dialog is
    // drawn.
    var showRealNameDialog by remember { mutableStateOf(false) }

    if (showRealNameDialog) {
        val onDismiss = remember { { showRealNameDialog = false } }
        // Keyed on onNavigate so the verify handler uses the latest navigation callback.
        val onVerify = remember(onNavigate) {
            {
                showRealNameDialog = false
                onNavigate("real_name_verify")
            }
        }
        RealNameRequiredDialog(
            onDismiss = onDismiss,
            onVerify = onVerify
        )
    }

    // Only publishes after the real-name status has been confirmed as verified
    return remember(onPublish) {
        {
            // Launched in the composition-bound scope, so a pending check is cancelled if this
            // composable leaves composition.
            coroutineScope.launch {
                userRepository.getRealNameStatus().collect { resource ->
                    when (resource) {
                        is Resource.Loading -> Unit
                        is Resource.Success -> {
                            if (resource.data.verified) {
                                onPublish()
                            } else {
                                showRealNameDialog = true
                            }
                        }
                        is Resource.Error -> {
                            // A blank error message falls back to a fixed failure text.
                            CustomToast.failure(
                                context,
                                resource.message.ifBlank { "获取认证状态失败" }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps the publish route so that content appears only after a verified status arrives.
 */
@Composable
fun PublishActivityRouteGate(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    content: @Composable () -> Unit
) {
    val userRepository = remember { UserRepository() }
    var gateState by remember { mutableStateOf(GateState.Checking) }
    var showRequiredDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the check runs once per entry into composition and not on recomposition.
    LaunchedEffect(Unit) {
        userRepository.getRealNameStatus().collect { resource ->
            when (resource) {
                is Resource.Loading -> Unit
                is Resource.Success -> {
                    if (resource.data.verified) {
                        gateState = GateState.Allowed
                    } else {
                        gateState = GateState.Blocked
                        showRequiredDialog = true
                    }
                }
                is Resource.Error -> {
                    // On error the gate leaves the screen without showing a dialog.
                    gateState = GateState.Blocked
                    onBack()
                }
            }
        }
    }

    if (showRequiredDialog) {
        // Both handlers call onBack because the Blocked state renders nothing behind the dialog.
        val onDismiss = remember(onBack) { { showRequiredDialog = false; onBack() } }
        val onVerify = remember(onBack, onNavigate) {
            {
                showRequiredDialog = false
                onBack()
                onNavigate("real_name_verify")
            }
        }
        RealNameRequiredDialog(
            onDismiss = onDismiss,
            onVerify = onVerify
        )
    }

    when (gateState) {
        GateState.Checking -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }

        GateState.Allowed -> content()
        // Nothing is drawn here, so the dialog or onBack determines what the user sees next.
        GateState.Blocked -> Unit
    }
}

/** Where the real-name check stands: content shows only once it is Allowed. */
private enum class GateState { Checking, Allowed, Blocked }

/*
 * Renders the quick-publish screen as one scrolling column holding a draft-entry hero card with
 * voice and generate actions, a supported-activity-types section and a gala entry link. The draft
 * text lives in draftTextState, and every edit goes through updateDraftText with the persist
 * callback. Generating reads that same state. The transcribing and voice-dialog states are handed
 * to openVoiceDialog, while the pending-draft and redirect flags are set here, and the caller owns
 * them all.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.components.RuntimePermissionRequester
import com.fenvovel.mryq.utils.CustomToast

/**
 * All states and callbacks come in through the constructor, so invoke only reads and writes what
 * the caller supplies and keeps no state of its own.
 */
internal class QuickPublishActivityContent(
    private val draftTextState: MutableState<String>,
    private val onDraftTextPersist: (String) -> Unit,
    private val context: Context,
    private val permissionRequester: RuntimePermissionRequester,
    private val onGenerateDraft: (String) -> Unit,
    private val onNavigate: (String) -> Unit,
    private val isTranscribingState: MutableState<Boolean>,
    private val showVoiceDialogState: MutableState<Boolean>,
    private val pendingDraftForGenerateState: MutableState<String>,
    private val showGalaRedirectDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold padding is applied before verticalScroll, so content scrolls inside those
        // insets, while the inner 12dp padding scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 12.dp),
        ) {
            val onDraftTextChange = remember(draftTextState, onDraftTextPersist) {
                { text: String ->
                    updateDraftText(onDraftTextPersist, draftTextState, text)
                }
            }
            val onVoiceClick = remember(context, permissionRequester) {
                {
                    openVoiceDialog(context, permissionRequester, isTranscribingState, showVoiceDialogState)
                }
            }
            val onGenerateClick = remember(draftTextState, context, onGenerateDraft) {
                {
                    // The trimmed text is both validated and passed on, so a draft of "  abc  "
                    // generates from "abc".
                    val text = draftTextState.value.trim()
                    // A whitespace-only draft trims to empty and only shows a failure toast,
                    // leaving every state unchanged.
                    if (text.isBlank()) {
                        CustomToast.failure(context, "\u8bf7\u5148\u8f93\u5165\u6216\u7c98\u8d34\u6d3b\u52a8\u5185\u5bb9")
                    } else if (containsCommunityGalaKeyword(text)) {
                        // Gala content is held back and the redirect dialog is shown instead of generating.
                        pendingDraftForGenerateState.value = text
                        showGalaRedirectDialogState.value = true
                    } else {
                        // Reached only for non-blank text that has no gala keyword.
                        onGenerateDraft(text)
                    }
                }
            }
            // The card receives the current value, so it recomposes whenever draftTextState
            // changes.
            QuickPublishHeroCard(draftTextState.value, onDraftTextChange, onVoiceClick, onGenerateClick)
            Spacer(Modifier.height(12.dp))
            SupportedActivityTypesSection()
            Spacer(Modifier.height(16.dp))
            QuickPublishGalaEntryLink(onNavigate)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/*
 * Shows a modal confirmation dialog: a dimmed full-screen backdrop with a centered white card
 * holding an optional icon, a title, an optional message, an optional caller-supplied slot and a
 * row of cancel and confirm buttons. ConfirmDialog first folds its many alias parameters into one
 * set of local values. It then derives the confirm button's colour and enabled state and whether
 * the backdrop dismisses, and passes those to the private ConfirmDialogActionButton, which draws
 * each button. While a confirm is in progress, dismissal by back press, backdrop tap or cancel
 * button is blocked and the confirm button shows a spinner.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val ConfirmOrange = Color(0xFFFD6D03)
/**
 * Internal rather than private, so other files in the module can match the dialog's title and
 * message colours.
 */
internal val ConfirmTitleColor = Color(0xFF1A1A1A)
internal val ConfirmMessageColor = Color(0xFF999999)

/**
 * Each alias parameter defaults to the one before it in its chain, so a caller may set any of the
 * names. For the busy flag the chain runs isConfirming, loading, isBusy, isLoading, isOperating,
 * and only isOperating is read. Passing only loading = true therefore makes isOperating true.
 * Passing isConfirming = true together with isOperating = false leaves the dialog idle, because
 * the last name in a chain wins.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit = {},
    onConfirm: () -> Unit,
    cancelText: String = "取消",
    confirmLabel: String = "确认",
    icon: ConfirmDialogIcon = ConfirmDialogIcon.Warning,
    isConfirming: Boolean = false,
    processingText: String? = null,
    canConfirm: Boolean = true,
    isDanger: Boolean = false,
    showCancel: Boolean = true,
    dismissOnBackdropClick: Boolean = true,
    content: (@Composable () -> Unit)? = null,
    // Names used by other callers for the parameters above; each defaults to its original.
    confirmText: String = confirmLabel,
    iconType: ConfirmDialogIcon = icon,
    loading: Boolean = isConfirming,
    isBusy: Boolean = loading,
    isLoading: Boolean = isBusy,
    busyText: String? = processingText,
    loadingText: String? = busyText,
    isDestructive: Boolean = isDanger,
    confirmEnabled: Boolean = canConfirm,
    onCancel: () -> Unit = onDismiss,
    dismissOnCancel: Boolean = dismissOnBackdropClick,
    isOperating: Boolean = isLoading,
    dismissible: Boolean = dismissOnCancel,
) {
    // These locals shadow the parameters of the same name, so everything below reads the resolved
    // alias values rather than the first-declared parameters.
    val confirmLabel = confirmText
    val icon = iconType
    val isConfirming = isOperating
    val processingText = loadingText
    val isDanger = isDestructive
    val canConfirm = confirmEnabled
    val onDismiss = onCancel
    val dismissOnBackdropClick = dismissible
    // Danger mode only swaps the confirm background to red; the cancel button keeps its colours.
    val confirmBg = if (isDanger) Color(0xFFFF5A4F) else ConfirmOrange
    val confirmText = when {
        isConfirming && !processingText.isNullOrBlank() -> processingText!!
        isConfirming -> "处理中..."
        else -> confirmLabel
    }
    // Confirm stays disabled while busy even if the caller allows confirming, which blocks a
    // second onConfirm during an in-flight action.
    val confirmEnabled = canConfirm && !isConfirming
    val clickableBackdrop = !isConfirming && dismissOnBackdropClick

    // onDismissRequest handles requests such as the system back press and applies the same busy
    // and dismissible gate as the backdrop, so neither path closes the dialog mid-operation.
    Dialog(
        onDismissRequest = { if (!isConfirming && dismissOnBackdropClick) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // indication = null means backdrop taps show no ripple; when clickableBackdrop is false
        // the tap is simply ignored.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = clickableBackdrop,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Padding is applied before widthIn, so the card keeps at least 52dp from each side
            // and is capped at 270dp wide. On a 360dp screen that leaves 256dp, so the cap does
            // not apply; on a 400dp screen the 296dp left is capped to 270dp.
            Column(
                modifier = Modifier
                    .padding(horizontal = 52.dp)
                    .widthIn(max = 270.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    // Swallows taps so they don't reach the backdrop
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { },
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(24.dp))

                // A resId of 0 also hides the icon, so an entry without a drawable renders neither
                // an image nor the gap below it.
                if (icon != ConfirmDialogIcon.None && icon.resId != 0) {
                    Image(
                        painter = painterResource(icon.resId),
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.height(16.dp))
                }

                Text(
                    text = title,
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = ConfirmTitleColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                // A blank message drops both the text and its 10dp spacer.
                if (message.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = ConfirmMessageColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                    )
                }

                // The slot goes below the message, top-start aligned, inside the same 20dp side
                // padding as the text.
                if (content != null) {
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        content()
                    }
                }

                Spacer(Modifier.height(24.dp))

                // Both buttons carry weight 1f, so with cancel shown they split the row minus the
                // 12dp gap; without cancel the confirm button takes the full width.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (showCancel) {
                        // Cancel is disabled while busy, so onDismiss cannot run in the middle of
                        // an operation.
                        ConfirmDialogActionButton(
                            text = cancelText,
                            bgColor = Color.White,
                            textColor = Color(0xFF666666),
                            enabled = !isConfirming,
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            borderColor = Color(0xFFE6E6E6),
                        )
                    }
                    // isLoading = isConfirming makes this button render a spinner in place of its
                    // label while busy.
                    ConfirmDialogActionButton(
                        text = confirmText,
                        bgColor = confirmBg,
                        textColor = Color.White,
                        enabled = confirmEnabled,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        isLoading = isConfirming,
                    )
                }

                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Draws one 40dp button with 12dp rounded corners. When disabled the background drops to 55% alpha
 * and the label to 70%. Clicks fire only when enabled is true and isLoading is false.
 */
@Composable
private fun ConfirmDialogActionButton(
    text: String,
    bgColor: Color,
    textColor: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    borderColor: Color? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(shape)
            .then(borderColor?.let { Modifier.border(1.dp, it, shape) } ?: Modifier)
            .background(if (enabled) bgColor else bgColor.copy(alpha = 0.55f), shape)
            .clickable(enabled = enabled && !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            // The spinner uses textColor so it contrasts with the background the same way the
            // label would.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = textColor,
                strokeWidth = 2.dp,
            )
        } else {
            // maxLines = 1 keeps a long label to a single line inside the fixed 40dp height.
            Text(
                text = text,
                color = if (enabled) textColor else textColor.copy(alpha = 0.7f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

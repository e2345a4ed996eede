/*
 * Turns chat text with double-asterisk or double-underscore bold markers into an AnnotatedString
 * with bold spans, then renders it in a Material 3 Text. Markers without a matching partner stay
 * as literal characters.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import kotlin.text.Regex

/**
 * The lazy quantifier stops each match at the nearest closing marker, so two bold runs on one line
 * stay separate; a pair with nothing between them is not matched.
 */
private val boldPattern = Regex("""\*\*(.+?)\*\*|__(.+?)__""")

/** 将 `**加粗**` / `__加粗__` 转为 [AnnotatedString]，避免聊天里显示原星号。 */
fun buildChatMarkdownText(raw: String): AnnotatedString {
    // With no marker present, the regex scan is skipped.
    if (!raw.contains("**") && !raw.contains("__")) {
        return AnnotatedString(raw)
    }
    val builder = AnnotatedString.Builder()
    var last = 0
    boldPattern.findAll(raw).forEach { m ->
        if (m.range.first > last) {
            builder.append(raw.substring(last, m.range.first))
        }
        // Only one alternative matches, so the other group is empty; group 2 holds underscore
        // content.
        val inner = m.groupValues[1].ifEmpty { m.groupValues[2] }
        builder.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inner) }
        // The match range is inclusive, so adding one steps past the closing marker.
        last = m.range.last + 1
    }
    if (last < raw.length) {
        builder.append(raw.substring(last))
    }
    return builder.toAnnotatedString()
}

@Composable
fun ChatMarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // Keyed on the text, so parsing reruns only when the string changes.
    val annotated = remember(text) { buildChatMarkdownText(text) }
    Text(
        text = annotated,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight
    )
}

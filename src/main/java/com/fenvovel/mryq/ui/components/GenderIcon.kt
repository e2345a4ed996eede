/*
 * Maps a free-form gender string to a woman or man drawable and shows it. Nothing is drawn when
 * the value is blank, in the hidden set, or not recognised.
 */
package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.fenvovel.mryq.R

private val FEMALE_GENDERS = setOf("female", "woman", "\u5973", "2", "f")
private val MALE_GENDERS = setOf("male", "man", "\u7537", "1", "m")
/**
 * These values are checked before the female and male sets, so each one always hides the icon.
 */
private val HIDDEN_GENDERS = setOf("unknown", "\u4fdd\u5bc6", "secret", "private", "none", "null", "0")

fun resolveGenderIconResId(gender: String?): Int? {
    // Trimming and lowercasing let " Female " match "female". A null input becomes an empty string
    // and returns null.
    val normalized = gender?.trim()?.lowercase().orEmpty()
    if (normalized.isBlank() || normalized in HIDDEN_GENDERS) return null
    if (normalized in FEMALE_GENDERS) return R.drawable.woman
    if (normalized in MALE_GENDERS) return R.drawable.man
    // Any value not in the sets, such as "other", falls through to no icon.
    return null
}

@Composable
fun GenderIcon(
    gender: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null
) {
    // The early return emits no UI at all, so callers can pass any gender without checking it
    // first.
    val iconResId = resolveGenderIconResId(gender) ?: return
    Image(
        painter = painterResource(iconResId),
        contentDescription = contentDescription,
        modifier = modifier
    )
}

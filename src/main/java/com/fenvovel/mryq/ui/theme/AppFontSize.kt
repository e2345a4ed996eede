/*
 * Shared text sizes in sp, from 14 to 24.
 */
package com.fenvovel.mryq.ui.theme

import androidx.compose.ui.unit.sp

object AppFontSize {
    val Small = 14.sp
    val Normal = 16.sp
    val Large = 18.sp
    val ExtraLarge = 20.sp
    val Huge = 24.sp
}

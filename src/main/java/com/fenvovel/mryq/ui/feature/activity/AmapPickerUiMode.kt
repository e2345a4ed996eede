/*
 * Two UI modes for the AMap picker, Activity and Moment.
 */
package com.fenvovel.mryq.ui.feature.activity

enum class AmapPickerUiMode {
    Activity,
    Moment
}

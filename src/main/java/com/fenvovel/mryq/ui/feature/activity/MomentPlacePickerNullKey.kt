/*
 * A function that returns null for any argument, for places that need a function yielding no key.
 */
package com.fenvovel.mryq.ui.feature.activity

internal object MomentPlacePickerNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}

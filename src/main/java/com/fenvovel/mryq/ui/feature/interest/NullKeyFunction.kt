package com.fenvovel.mryq.ui.feature.interest

/**
 * Item lambda that returns null for every item it is given.
 */
object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/*
 * A key function that returns null for every item.
 */
package com.fenvovel.mryq.ui.feature.profile

internal object NoFavoriteItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

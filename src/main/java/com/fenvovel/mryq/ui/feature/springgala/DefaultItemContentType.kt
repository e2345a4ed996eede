/*
 * A content-type function that gives every item the same type, null.
 */
package com.fenvovel.mryq.ui.feature.springgala

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

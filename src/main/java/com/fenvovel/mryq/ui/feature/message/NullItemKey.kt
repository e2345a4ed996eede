/*
 * A key function that returns null for any item it is given.
 */
package com.fenvovel.mryq.ui.feature.message

val NullItemKey = { _: Any -> null }

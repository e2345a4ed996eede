/*
 * A function visible only in this file that ignores its argument and always returns null.
 */
package com.fenvovel.mryq.ui.feature.activity

private val NullItemLambda: (Any?) -> Nothing? = { null }

/*
 * Key function that ignores its argument and always returns null.
 */
package com.fenvovel.mryq.ui.feature.search

object SearchResultsNullKey: Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? {
    return null
  }
}

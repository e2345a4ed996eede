package com.fenvovel.mryq.ui.feature.profile

/** Default key for lazy list items: no explicit key. */
object NullKeyProvider : Function1<Any?, Nothing?> {
  /**
   * A null key lets the lazy list fall back to position-based keys.
   */
  override fun invoke(it: Any?): Nothing? = null
}

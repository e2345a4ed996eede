/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.fenvovel.mryq.ui.feature.home

public object NullContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(i: Any?): Nothing? = null
}

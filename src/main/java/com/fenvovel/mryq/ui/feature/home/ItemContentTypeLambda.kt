/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.fenvovel.mryq.ui.feature.home

public class ItemContentTypeLambda(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  public override operator fun invoke(i: Int): Any? = contentType(items.get(i))
}

/*
 * Turns a per-item key function into an index-based lookup; an out-of-range index makes List.get
 * throw.
 */
package com.fenvovel.mryq.ui.feature.home

public class ItemKeyLambda(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  public override operator fun invoke(i: Int): Any = key(items.get(i))
}

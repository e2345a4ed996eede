package com.fenvovel.mryq.ui.feature.profile

/**
 * Adapts a per-item key function to the index form lazy lists take; index must be within items.
 */
class ItemKeyAt(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}

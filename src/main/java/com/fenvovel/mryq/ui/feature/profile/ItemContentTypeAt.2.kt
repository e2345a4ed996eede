package com.fenvovel.mryq.ui.feature.profile

/**
 * Adapts a per-item content type function to the index form; index must be within items.
 */
class ItemContentTypeAt(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

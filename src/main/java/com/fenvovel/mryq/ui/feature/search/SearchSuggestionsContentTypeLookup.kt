/*
 * Turns a content-type function on items into one on indexes by looking up items[index] first.
 */
package com.fenvovel.mryq.ui.feature.search

public class SearchSuggestionsContentTypeLookup(
  public val contentType: (Any) -> Any?,
  public val items: List<Any>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType(item)
  }
}

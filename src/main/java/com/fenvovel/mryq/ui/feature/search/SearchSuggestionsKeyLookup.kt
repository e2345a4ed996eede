/*
 * Turns a key function on items into one on indexes by looking up items[index] first.
 */
package com.fenvovel.mryq.ui.feature.search

public class SearchSuggestionsKeyLookup(
  public val key: (Any) -> Any,
  public val items: List<Any>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any {
    val item = items[index]
    return key(item)
  }
}

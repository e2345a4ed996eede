/*
 * Maps a grid index to a content type by applying contentType to the item at that index.
 */
package com.fenvovel.mryq.ui.feature.springgala

/** Content-type provider for a [com.fenvovel.mryq.api.content.ProgramItem] list. */
class CommunitySpringGalaContentTypeItems<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Models square news cards as a closed, file-private hierarchy of three variants: a video card, a
 * text card and an image card.
 */
package com.fenvovel.mryq.ui.feature.activity

import com.fenvovel.mryq.model.SquareVideoItem

private sealed interface SquareNewsBlock {
    /**
     * Every variant must supply this route, but it may be null, so code that opens a card has to
     * handle cards with no target.
     */
    val navigateRoute: String?

    data class Video(val video: SquareVideoItem, override val navigateRoute: String?) : SquareNewsBlock

    data class Text(
        val title: String,
        val subtitle: String,
        val author: String,
        val date: String,
        override val navigateRoute: String?
    ) : SquareNewsBlock

    data class Image(
        val title: String,
        val subtitle: String,
        val author: String,
        val date: String,
        val likes: String,
        val imageUrl: String,
        override val navigateRoute: String?
    ) : SquareNewsBlock
}

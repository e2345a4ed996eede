/*
 * Holds the drawable resource ids used as fallback avatar and cover images.
 */
package com.fenvovel.mryq.ui.components

import com.fenvovel.mryq.R

object DefaultImagePlaceholders {
    val avatar = R.drawable.default_preson
    val cover = R.drawable.default_cover
}

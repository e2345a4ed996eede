/*
 * Distinguishes whether a moment's media is an image or a video.
 */
package com.fenvovel.mryq.ui.feature.publish

internal enum class MomentMediaType {
    Image,
    Video,
}

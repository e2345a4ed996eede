/*
 * Holds the data needed to publish a moment: text, images, a video, visibility, a location and an
 * AI-generated flag. The secondary constructor takes the publish screen's parameter names and maps
 * them onto the snake_case properties. It has no video cover or video duration parameters, so
 * those two stay null when a request is built through it.
 */
package com.fenvovel.mryq.api.content

/**
 * Every property is optional and defaults to null, so a text-only moment needs only content.
 */
data class CreateMomentRequest(
    val content: String? = null,
    val images: List<String>? = null,
    val video_url: String? = null,
    val video_cover: String? = null,
    val video_duration: Int? = null,
    val visibility: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val location_name: String? = null,
    val location_address: String? = null,
    val is_ai_generated: Boolean? = null
) {
    /** The publish screen's names; imageUrls are the images and privacy is the visibility. */
    constructor(
        content: String?,
        imageUrls: List<String>?,
        videoUrl: String?,
        privacy: String?,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        locationAddress: String?,
        isAiGenerated: Boolean?
    ) : this(
        content = content,
        images = imageUrls,
        video_url = videoUrl,
        visibility = privacy,
        latitude = latitude,
        longitude = longitude,
        location_name = locationName,
        location_address = locationAddress,
        is_ai_generated = isAiGenerated
    )
}

/*
 * Carries a program submission in which title, description, category and video_url are required
 * and the rest default to null. The companion `invoke` lets callers build it with the submit
 * form's names. Two cover fields are kept apart: coverUrl fills cover_image and cover fills cover,
 * each passed through unchanged.
 */
package com.fenvovel.mryq.api.content

data class CreateSpringFestivalProgramRequest(
    val title: String,
    val description: String,
    val category: String,
    val video_url: String,
    val performer: String? = null,
    val province: String? = null,
    val city: String? = null,
    val cover: String? = null,
    val cover_image: String? = null
) {
    /**
     * Calling `invoke` looks like a constructor call, so the named arguments alone decide which
     * one runs, for example programName (this factory) or title (the primary constructor).
     */
    companion object {
        /** The submit form's names; coverUrl is the cover image and starringCast the performers. */
        operator fun invoke(
            programName: String,
            content: String,
            categoryCode: String,
            contentUrl: String,
            starringCast: String? = null,
            province: String? = null,
            city: String? = null,
            coverUrl: String? = null,
            cover: String? = null
        ): CreateSpringFestivalProgramRequest = CreateSpringFestivalProgramRequest(
            title = programName,
            description = content,
            category = categoryCode,
            video_url = contentUrl,
            performer = starringCast,
            province = province,
            city = city,
            cover = cover,
            cover_image = coverUrl
        )
    }
}

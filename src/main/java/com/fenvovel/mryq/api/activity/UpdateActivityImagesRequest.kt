/*
 * Wraps a non-null list of image strings for updating an activity's images.
 */
package com.fenvovel.mryq.api.activity

data class UpdateActivityImagesRequest(
    val images: List<String>
)

/*
 * Chooses the media a topic carries, and publishTopic branches on it.
 */
package com.fenvovel.mryq.ui.feature.publish

enum class TopicMediaType { Image, Video }

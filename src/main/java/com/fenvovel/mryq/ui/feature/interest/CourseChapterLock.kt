package com.fenvovel.mryq.ui.feature.interest

import com.fenvovel.mryq.model.InterestCourseItem

/** 章节解锁：已购买、课程价格不大于 0，或该章节免费（与学习页 MyCourseStudyScreen 的规则相同）。 */
internal fun isChapterUnlocked(course: InterestCourseItem, isPurchased: Boolean, chapterIsFree: Boolean): Boolean =
    isPurchased || course.price <= 0.0 || chapterIsFree

/*
 * Names backend business codes as constants and groups them into checks: either the
 * activity-started-or-ended code or the registration-ended code blocks enrollment, and only one
 * code requires real-name verification.
 */
package com.fenvovel.mryq.network

/** 与后端约定的业务码。 */
object ApiBusinessCodes {
    const val ACTIVITY_STARTED_OR_ENDED = 400111
    const val REAL_NAME_REQUIRED = 403021
    const val REGISTRATION_ENDED = 400117
    const val NO_PERMISSION = 403001
    const val NOT_FOUND = 404001
    /** 字段长度校验错误。 */
    const val FIELD_TOO_LONG = 400005

    fun isEnrollmentBlocked(code: Int): Boolean =
        code == ACTIVITY_STARTED_OR_ENDED || code == REGISTRATION_ENDED

    fun needsRealNameVerify(code: Int): Boolean = code == REAL_NAME_REQUIRED
}

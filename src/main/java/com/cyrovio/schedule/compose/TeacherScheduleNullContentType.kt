/*
 * A function that ignores its argument and always returns null.
 */
package com.cyrovio.schedule.compose

import kotlin.jvm.functions.Function1

object TeacherScheduleNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

/*
 * Seven constants, each holding a fixed Chinese text in label.
 */
package com.cyrovio.schedule.core.data.social

enum class ShareField(val label: String) {
    REAL_NAME("真实姓名"),
    STUDENT_ID("学号"),
    CLASS_NAME("班级"),
    COURSE_LIST("本学期课程"),
    CONTACT("联系方式"),
    SCHEDULE("课表空闲"),
    BIO("个人简介"),
}

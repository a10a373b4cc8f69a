package com.cyrovio.schedule.core.data.remote

/**
 * 端点来源。
 */
enum class EndpointSource(val label: String) {
    /** 构建期内置的端点。 */
    Baked("构建期"),
    /** 服务器下发的端点。 */
    Remote("服务器下发"),
    /** 用户手动填写的端点。 */
    Manual("手动填写"),
    /** 来自环境变量的端点。 */
    Env("环境变量"),
    /** 内置默认端点。 */
    Default("内置默认"),
}

package com.cyrovio.schedule.core.data.social

/** 写操作统一返回 */
data class BoardMutation(
  val board: BoardEngine,
  val ok: Boolean,
  val message: String,
  val postId: String? = null,
  val commentId: String? = null,
  val scan: SensitiveScan? = null,
)

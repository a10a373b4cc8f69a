package com.cyrovio.schedule.core.data.social

/** 论坛列表筛选条件 */
data class BoardFilter(
  val topicId: String? = null,
  val tag: String? = null,
  val keyword: String = "",
  val onlyEssence: Boolean = false,
  val onlyPinned: Boolean = false,
  /** 仅看本人帖子 */
  val onlyMine: Boolean = false,
  val includeFolded: Boolean = false,
  val authorAnonymous: Boolean? = null,
)

package com.cyrovio.schedule.compose

// 市场子页：列表 / 详情 / 创建 / 编辑。
// Market sub-pages: feed / detail / create / edit.
private enum class MarketSubPage { Feed, Detail, Create, Edit }

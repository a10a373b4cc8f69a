/*
 * Adds one lazy-list entry per textbook order, each drawn as an AhutCard on the given backdrop.
 * Each card holds a bold name line and three smaller detail lines in helper colour.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

// 教材订单列表:每条订单渲染为一张卡片,空字段显示为 "--"

internal fun LazyListScope.textbookOrderItems(
    items: List<JwApi.TextbookOrderItem>,
    backdrop: Backdrop,
) {
    // No key is passed, so entries are tracked by their position in the list.
    items(items) { item ->
        AhutCard(backdrop) {
            // The name has no "--" fallback, unlike the detail fields.
            AhutText(item.textbookName, palTextPrimary, 14, FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            AhutText(
                "ISBN: ${item.isbn.ifEmpty { "--" }}   作者: ${item.author.ifEmpty { "--" }}",
                palTextHelper, 11,
            )
            AhutText(
                "出版社: ${item.publisher.ifEmpty { "--" }}   版次: ${item.edition.ifEmpty { "--" }}",
                palTextHelper, 11,
            )
            Spacer(Modifier.height(4.dp))
            // Each field falls back on its own, so an order missing only its discount shows "折扣:
            // --" beside the real price, count and total.
            AhutText(
                "定价: ${item.unitPrice.ifEmpty { "--" }}   折扣: ${item.discount.ifEmpty { "--" }}   册数: ${item.quantity.ifEmpty { "--" }}   实洋: ${item.totalPrice.ifEmpty { "--" }}",
                palTextHelper, 11,
            )
        }
    }
}

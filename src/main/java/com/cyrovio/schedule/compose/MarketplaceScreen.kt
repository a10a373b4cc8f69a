package com.cyrovio.schedule.compose

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.MarketplaceApi
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val MarketCategories = listOf("all" to "全部", "book" to "书籍", "digital" to "数码", "daily" to "日用", "tutoring" to "家教", "other" to "其他")

@Composable
fun MarketplaceScreen(vm: AppViewModel) {
    val api = vm.core.marketplaceApi
    // Feed / detail / create / edit, as MarketSubPage names them.
    val page = remember { mutableStateOf("feed") }
    val openId = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<MarketplaceApi.MarketplacePost?>(null) }
    val feedRevision = remember { mutableIntStateOf(0) }
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            when (page.value) {
                "detail" -> MarketDetail(vm, api, backdrop, openId.value,
                    onBack = { page.value = "feed" },
                    onChanged = { feedRevision.intValue++ },
                    onEdit = { editing.value = it; page.value = "edit" })
                "create", "edit" -> MarketForm(api, backdrop, editing.value.takeIf { page.value == "edit" },
                    onSaved = { id, _ -> feedRevision.intValue++; if (id != null) { openId.value = id; page.value = "detail" } else page.value = "feed" },
                    onCancel = { page.value = if (page.value == "edit") "detail" else "feed" })
                else -> MarketFeed(api, backdrop, feedRevision.intValue,
                    onOpen = { openId.value = it; page.value = "detail" },
                    onCreate = { editing.value = null; page.value = "create" })
            }
        }
    }
}

@Composable
private fun MarketFeed(api: MarketplaceApi, backdrop: com.kyant.backdrop.Backdrop, revision: Int, onOpen: (String) -> Unit, onCreate: () -> Unit) {
    val category = remember { mutableStateOf("all") }
    val query = remember { mutableStateOf("") }
    val searchKey = remember { mutableIntStateOf(0) }
    val feed = produceState<MarketplaceApi.FeedResult?>(null, category.value, searchKey.intValue, revision) {
        value = api.listPosts(category = category.value, query = query.value)
    }.value
    AhutSectionTitle("校内二手市场")
    AhutCard(backdrop) {
        AhutTextField(query.value, { query.value = it }, "搜索标题或描述", Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MarketCategories.forEach { (id, label) -> ActionChip(label, category.value == id, onClick = { category.value = id }) }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AhutButton("搜索", { searchKey.intValue++ }, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
            AhutButton("发布闲置", onCreate, Modifier.weight(1f), small = true)
        }
    }
    when {
        feed == null -> LoadingCard("正在加载校内二手市场…")
        !feed.success -> ErrorCard("加载失败", feed.message, onRetry = { searchKey.intValue++ })
        feed.posts.isEmpty() -> EmptyHintCard("还没有帖子", "点「发布闲置」发第一条吧")
        else -> feed.posts.forEach { p ->
            AhutCard(backdrop, Modifier.clickable { onOpen(p.id) }) {
                AhutText(p.title, palTextPrimary, 15, FontWeight.Bold)
                AhutText(priceText(p) + " · " + p.campus + statusSuffix(p.status), palAccent, 13, FontWeight.Bold)
                AhutText("${p.sellerMaskedName} ${p.sellerGrade} · 想要 ${p.wantCount} · 留言 ${p.commentCount}", palTextHelper, 11)
            }
        }
    }
}

private fun priceText(p: MarketplaceApi.MarketplacePost) = if (p.free) "免费" else "￥" + p.price.toString().removeSuffix(".0")
private fun statusSuffix(s: String) = when (s) { "sold" -> " · 已售出"; "reserved" -> " · 已预订"; "offline" -> " · 已下架"; else -> "" }

@Composable
private fun MarketDetail(
    vm: AppViewModel, api: MarketplaceApi, backdrop: com.kyant.backdrop.Backdrop, postId: String,
    onBack: () -> Unit, onChanged: () -> Unit, onEdit: (MarketplaceApi.MarketplacePost) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val post = remember { mutableStateOf<MarketplaceApi.MarketplacePost?>(null) }
    val revealed = remember { mutableStateOf<String?>(null) }
    val wantedContact = remember { mutableStateOf("") }
    val wantCount = remember { mutableIntStateOf(0) }
    val favorited = remember { mutableStateOf(false) }
    val favoriteCount = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val comment = remember { mutableStateOf("") }
    val reportReason = remember { mutableStateOf("") }
    val showReport = remember { mutableStateOf(false) }
    fun load() = reload(scope, loading, api, postId, post, revealed, wantCount, favorited, favoriteCount, error)
    LaunchedEffect(postId) { load() }
    AhutSectionTitle("帖子详情")
    ActionChip("返回列表", onClick = onBack)
    val p = post.value
    if (p == null) {
        if (error.value != null) ErrorCard("加载失败", error.value.orEmpty(), onRetry = { load() }) else LoadingCard("加载详情中…")
        return
    }
    val current = remember(p) { mutableStateOf(p) }
    AhutCard(backdrop) {
        AhutText(p.title, palTextPrimary, 17, FontWeight.ExtraBold)
        AhutText(priceText(p) + (if (p.negotiable) " · 可议价" else "") + statusSuffix(p.status), palAccent, 14, FontWeight.Bold)
        AhutText("${p.sellerMaskedName} ${p.sellerGrade} · ${p.campus} ${p.location} · 浏览 ${p.viewCount}", palTextHelper, 11)
        Spacer(Modifier.height(6.dp))
        AhutText(p.description, palTextBody, 13)
        p.images.forEach { path ->
            val img = produceState<ImageBitmap?>(null, path) { value = api.fetchBytes(path)?.let { decodeSampledBytes(it, 960) } }.value
            if (img != null) Image(img, "商品图片", Modifier.fillMaxWidth().height(200.dp).padding(vertical = 4.dp), contentScale = ContentScale.Crop)
        }
        val contact = wantedContact.value.ifEmpty { revealed.value.orEmpty() }
        AhutText(if (contact.isNotEmpty()) "联系方式：$contact" else "点「想要」后可查看联系方式", palTextHelper, 12)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!p.isMine) AhutButton("想要（${wantCount.intValue}）", {
                busy.value = true; scope.launch { markPostWanted(api, p, context, wantedContact, wantCount, busy) }
            }, Modifier.weight(1f), enabled = !busy.value, small = true)
            AhutButton((if (favorited.value) "已收藏" else "收藏") + "（${favoriteCount.intValue}）", {
                busy.value = true; scope.launch { togglePostFavorite(api, p, onChanged, context, favorited, favoriteCount, busy) }
            }, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = !busy.value, small = true)
            if (!p.isMine) AhutButton("举报", { showReport.value = !showReport.value }, Modifier.weight(1f), AhutButtonVariant.Danger, small = true)
        }
        if (showReport.value) {
            AhutTextField(reportReason.value, { reportReason.value = it }, "举报原因", Modifier.fillMaxWidth())
            AhutButton("提交举报", { scope.launch { submitPostReport(api, p, context, reportReason, showReport) } }, variant = AhutButtonVariant.Danger, small = true)
        }
    }
    if (p.isMine) {
        AhutCard(backdrop) {
            AhutText("我的帖子", palTextPrimary, 14, FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AhutButton("编辑", { onEdit(p) }, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
                AhutButton("擦亮", { busy.value = true; scope.launch { bumpOwnPostAndNotify(api, p, context, { onChanged(); load() }, current, busy) } },
                    Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = !busy.value, small = true)
                val next = if (p.status == "sold") "active" else "sold"
                AhutButton(if (next == "sold") "标记售出" else "重新上架", {
                    busy.value = true; scope.launch { updatePostStatus(api, p, next, context, { onChanged(); load() }, current, busy) }
                }, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = !busy.value, small = true)
                AhutButton("删除", { busy.value = true; scope.launch { deletePost(api, p, context, onChanged, onBack, busy) } },
                    Modifier.weight(1f), AhutButtonVariant.Danger, enabled = !busy.value, small = true)
            }
        }
    }
    AhutSectionTitle("留言（${p.comments.size}）")
    AhutCard(backdrop) {
        p.comments.forEach { c ->
            Row(Modifier.fillMaxWidth()) {
                AhutText("${c.maskedName}${if (c.isSeller) "（卖家）" else ""}：${c.content}", palTextPrimary, 13, modifier = Modifier.weight(1f))
                if (c.isMine || p.isMine) AhutText("删除", palDanger, 12, modifier = Modifier.clickable {
                    scope.launch {
                        val r = api.deleteComment(p.id, c.id)
                        if (r.success) load() else error.value = r.message.ifBlank { "删除失败" }
                    }
                })
            }
        }
        AhutTextField(comment.value, { comment.value = it }, "说点什么…", Modifier.fillMaxWidth())
        AhutButton("发表留言", {
            if (comment.value.isBlank()) { error.value = "留言内容不能为空"; return@AhutButton }
            busy.value = true
            scope.launch {
                val r = api.addComment(p.id, comment.value)
                if (r.success) { comment.value = ""; load() } else error.value = r.message.ifBlank { "留言失败" }
                busy.value = false
            }
        }, enabled = !busy.value, small = true)
        error.value?.let { AhutText(it, palDanger, 12) }
    }
}

@Composable
private fun MarketForm(
    api: MarketplaceApi, backdrop: com.kyant.backdrop.Backdrop, editing: MarketplaceApi.MarketplacePost?,
    onSaved: (String?, Int) -> Unit, onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(editing?.title.orEmpty()) }
    val description = remember { mutableStateOf(editing?.description.orEmpty()) }
    val category = remember { mutableStateOf(editing?.category ?: "book") }
    val price = remember { mutableStateOf(editing?.price?.toString()?.removeSuffix(".0").orEmpty()) }
    val free = remember { mutableStateOf(editing?.free ?: false) }
    val negotiable = remember { mutableStateOf(editing?.negotiable ?: false) }
    val condition = remember { mutableStateOf(editing?.condition ?: "good") }
    val campus = remember { mutableStateOf(editing?.campus ?: "秀山校区") }
    val location = remember { mutableStateOf(editing?.location.orEmpty()) }
    val contact = remember { mutableStateOf(editing?.contact.orEmpty()) }
    val isAd = remember { mutableStateOf(false) }
    val adLabel = remember { mutableStateOf("") }
    val uris = remember { mutableStateListOf<Uri>() }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris.addAll(it.take(6 - uris.size)) }
    AhutSectionTitle(if (editing != null) "修改帖子" else "发布闲置")
    AhutCard(backdrop) {
        AhutTextField(title.value, { title.value = it }, "标题", Modifier.fillMaxWidth(), label = "标题")
        AhutTextField(description.value, { description.value = it }, "成色、用途、交易方式…", Modifier.fillMaxWidth(), label = "描述", singleLine = false, minLines = 3)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MarketCategories.drop(1).forEach { (id, label) -> ActionChip(label, category.value == id, onClick = { category.value = id }) }
        }
        AhutTextField(price.value, { price.value = it }, "价格（元）", Modifier.fillMaxWidth(), label = "价格", enabled = !free.value)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ActionChip("免费送", free.value, onClick = { free.value = !free.value })
            ActionChip("可议价", negotiable.value, onClick = { negotiable.value = !negotiable.value })
        }
        AhutTextField(location.value, { location.value = it }, "交易地点", Modifier.fillMaxWidth(), label = "地点")
        AhutTextField(contact.value, { contact.value = it }, "QQ / 微信 / 手机", Modifier.fillMaxWidth(), label = "联系方式")
        if (editing == null) ActionChip(if (uris.isEmpty()) "添加图片" else "已选 ${uris.size} 张", onClick = { picker.launch("image/*") })
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AhutButton("取消", onCancel, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
            AhutButton(if (submitting.value) "提交中…" else if (editing != null) "保存修改" else "发布", {
                if (title.value.isBlank()) { error.value = "请填写标题"; return@AhutButton }
                submitting.value = true; error.value = ""
                scope.launch {
                    submitMarketplacePost(editing != null, editing, api, context, onSaved, title, description, category, price, free,
                        negotiable, condition, campus, location, contact, isAd, adLabel, uris, submitting, error)
                }
            }, Modifier.weight(1f), enabled = !submitting.value, small = true)
        }
        if (error.value.isNotEmpty()) AhutText(error.value, palDanger, 12, FontWeight.Bold)
    }
}

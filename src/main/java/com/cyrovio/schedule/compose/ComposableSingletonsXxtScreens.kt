package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop

/** Shared, state-free composable lambdas used by the Xuexitong screens. */
object `ComposableSingletons$XxtScreensKt` {
  internal val `lambda$1220659021`: @Composable LazyItemScope.() -> Unit = {
    T(
      "正在刷新作业数据…",
      xxtTextHelper,
      11,
      modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
    )
  }

  internal val `lambda$-904819243`: @Composable LazyItemScope.() -> Unit = {
    T(
      "作业列表每 30 分钟自动刷新，截止时间来自学习通官方数据，如有出入请以学习通 App 为准。",
      xxtTextHelper,
      11,
      modifier = Modifier.padding(4.dp)
    )
  }

  internal val `lambda$-1131738695`: @Composable LazyItemScope.() -> Unit = {
    T(
      "题目与答案来自学习通作业报告页的实时抓取，仅已提交的作业可查看。附件需在学习通 App 内打开。",
      xxtTextHelper,
      11,
      modifier = Modifier.padding(4.dp)
    )
  }

  internal val `lambda$365961337`: @Composable LazyItemScope.() -> Unit = {
    T(
      "试卷题目来自学习通试卷详情页的逐题抓取，首次打开约需数秒。附件需在学习通 App 内打开。",
      xxtTextHelper,
      11,
      modifier = Modifier.padding(4.dp)
    )
  }

  internal val `lambda$557564187`: @Composable LazyItemScope.() -> Unit = {
    T(
      "代签说明：好友列表中的「会话过期」表示对方长时间未登录学习通，代签时会自动跳过该好友，需对方重新登录后才能继续代签。",
      xxtTextHelper,
      11,
      modifier = Modifier.padding(4.dp)
    )
  }

  internal val `lambda$-2074006017`: @Composable LazyItemScope.() -> Unit = {
    XxtSectionTitle(
      "位置预设",
      modifier = Modifier.padding(start = 4.dp, top = 8.dp)
    )
  }

  internal val `lambda$563955038`: @Composable LazyItemScope.() -> Unit = {
    XxtSectionTitle(
      "图片预设",
      modifier = Modifier.padding(start = 4.dp, top = 8.dp)
    )
  }

  internal val `lambda$916523965`: @Composable () -> Unit = {
    T("未选择活动", xxtWarn, 13)
  }

  internal val `lambda$1331998373`: @Composable (Backdrop) -> Unit = { bd: Backdrop ->
    XxtCard(bd, `lambda$916523965`)
  }

  internal val `lambda$1741469679`: @Composable () -> Unit = {
    XxtSectionTitle("签到池怎么用")
    T(
      "同班同学之间可以互相帮签到。",
      xxtTextBody,
      11
    )
    Spacer(Modifier.height(6.dp))
    T("同学 A / 同学 B 举例", xxtTextPrimary, 12, FontWeight.Bold)
    T(
      "· 同学 A 和同学 B 在同一个班级。同学 A 没来上课，同学 B 来上课了。",
      xxtTextBody,
      11
    )
    T(
      "· 这时老师发了一个签到（比如手势密码），同学 B 只需要在本软件里完成这次签到。",
      xxtTextBody,
      11
    )
    T(
      "· 同学 A 也会被一起签掉。",
      xxtTextBody,
      11
    )
    T(
      "· 扫码签到也一样：同学 B 扫一下那个码，同学 A 也就一起签上了。",
      xxtTextBody,
      11
    )
    Spacer(Modifier.height(6.dp))
    T("用之前要知道", xxtTextPrimary, 12, FontWeight.Bold)
    T(
      "· 同班同学才能互相帮 —— 签到是按班级算的，不在一个班就帮不上。",
      xxtTextBody,
      11
    )
    T(
      "· 池子要有人先签成功过一次才会有内容；还没人签成功过就是空的。",
      xxtTextBody,
      11
    )
    T(
      "· 池子里的码有有效期，过期了要重新找同学补一次。",
      xxtTextBody,
      11
    )
    T(
      "· 码填错会触发学习通风控，把那次签到锁 1 小时，所以没有「乱试码」这个选项。",
      xxtTextBody,
      11
    )
  }

  internal val `lambda$1132667803`: @Composable () -> Unit = {
    BusyRow("加载配置中…")
  }

  internal val `lambda$-605512312`: @Composable () -> Unit = {
    XxtSectionTitle("签到池怎么用")
    XxtHint("· 同学 A 和同学 B 在同一个班级。同学 A 没来上课，同学 B 来上课了。")
    XxtHint("· 这时老师发了一个签到（比如手势密码），同学 B 只需要在本软件里完成这次签到。")
    XxtHint("· 同学 A 也会被一起签掉。")
    XxtHint("· 扫码签到也一样：同学 B 扫一下那个码，同学 A 也就一起签上了。")
    Spacer(Modifier.height(6.dp))
    T("用之前要知道", xxtTextPrimary, 12, FontWeight.Bold)
    XxtHint("· 同班同学才能互相帮 —— 签到是按班级算的，不在一个班就帮不上。")
    XxtHint("· 池子要有人先签成功过一次才会有内容；还没人签成功过就是空的。")
    XxtHint("· 池子里的码有有效期，过期了要重新找同学补一次。")
  }
}

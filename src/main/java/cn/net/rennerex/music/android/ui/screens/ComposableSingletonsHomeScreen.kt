/*
 * Shared, stateless composable lambdas for the home screen: tip card content, lazy-list items and
 * a search icon. Lambdas with a ColumnScope receiver fill a Card's content slot, and those with a
 * LazyItemScope receiver serve as list item bodies. tipCardItem links the two by passing
 * cardRowContent as its Card content. Colors come from the theme's primary and textSecondary
 * values.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary

/**
 * The ColumnScope receiver lets this be passed as Card content; the inner Column centers a title,
 * a message and a sign-off inside 16dp padding.
 */
internal val tipCardContent: @Composable (ColumnScope.() -> Unit) = {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "💡 小提示", color = primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The gaps are 8dp after the title but only 4dp before the sign-off, which keeps the
        // signature close to the message.
        Spacer(Modifier.height(8.dp))
        Text(
            "兄弟等有网络的时候记得再下载歌曲吧", color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "—— 来自开发者的提醒 😊", color = textSecondary,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * List header item for the downloaded-playlists section, drawn through SectionTitle.
 */
internal val downloadedSectionTitle: @Composable (LazyItemScope.() -> Unit) = {
    SectionTitle("已下载歌单")
}

/**
 * A fixed 8dp vertical gap used as a list item of its own between entries.
 */
internal val spacerItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(8.dp))
}

/**
 * A compact one-row form of the tip: an emoji, an 8dp gap, then small secondary text, all
 * vertically centered within 12dp padding.
 */
internal val cardRowContent: @Composable (ColumnScope.() -> Unit) = {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "💡", style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "有网络时别忘了刷新获取最新内容哦~ —— 开发者", color = textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The 16dp Spacer is inside the same item, so the gap above the card counts toward this item's
 * height. The card is tinted with primary at 8% alpha.
 */
internal val tipCardItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(16.dp))
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = primary.copy(alpha = 0.08f)),
        content = cardRowContent
    )
}

/**
 * The second argument is the icon's content description, which screen readers use.
 */
internal val searchIcon: @Composable (() -> Unit) = {
    Icon(Icons.Default.Search, "搜索", tint = primary)
}

package cn.net.rennerex.music.android.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * One pie slice; private, so it is visible only in this file.
 */
private data class PieChartSegment(
    val label: String,
    val value: Long,
    val color: Color
)

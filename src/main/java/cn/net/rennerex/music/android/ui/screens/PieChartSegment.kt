package cn.net.rennerex.music.android.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * One pie slice of the storage management screen's chart.
 */
internal data class PieChartSegment(
    val label: String,
    val value: Long,
    val color: Color
)

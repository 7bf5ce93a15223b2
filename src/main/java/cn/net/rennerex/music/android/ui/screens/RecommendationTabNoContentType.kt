/*
 * Returns a function that ignores its argument and always yields null.
 */
package cn.net.rennerex.music.android.ui.screens

@Suppress("unused")
internal fun RecommendationTabNoContentType(): (Any?) -> Any? = { null }

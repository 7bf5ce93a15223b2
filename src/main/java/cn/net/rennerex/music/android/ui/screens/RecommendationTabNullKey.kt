/*
 * A key function that returns null for whatever item it receives.
 */
package cn.net.rennerex.music.android.ui.screens

internal object RecommendationTabNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

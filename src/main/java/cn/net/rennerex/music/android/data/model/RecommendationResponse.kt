/*
 * Recommendation envelope whose message is non-null and whose data defaults to null.
 */
package cn.net.rennerex.music.android.data.model

data class RecommendationResponse(
    val code: Int,
    val message: String,
    val data: DailyRecommendationData? = null
)

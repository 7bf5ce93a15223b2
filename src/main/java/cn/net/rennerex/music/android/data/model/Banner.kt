/*
 * Describes one banner: its title, its image and a link given as a type and a value.
 */
package cn.net.rennerex.music.android.data.model

data class Banner(
    val id: Int,
    val title: String,
    val image: String,
    val link_type: String,
    val link_value: String
)

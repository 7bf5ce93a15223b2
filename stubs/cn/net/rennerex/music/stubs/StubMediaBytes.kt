// 替身：代替音乐后端的媒体文件——音频、封面和更新 APK 都由代码生成，不用现成文件。
package cn.net.rennerex.music.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin

object StubMediaBytes {
    private const val RATE = 8000

    /** [seconds] 秒的单声道 8 位 WAV 正弦音，音高随 [id] 变化。 */
    fun wav(seconds: Int, id: Int): ByteArray {
        val samples = RATE * seconds
        val freq = 220.0 + 40 * (id % 10)
        val out = ByteArrayOutputStream(44 + samples)
        fun le(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + samples, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(RATE, 4); le(RATE, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(samples, 4)
        for (i in 0 until samples) out.write(128 + (60 * sin(2 * PI * freq * i / RATE)).toInt())
        return out.toByteArray()
    }

    /** 64×64 纯色 PNG，颜色由 [key] 决定。 */
    fun png(key: String, size: Int = 64): ByteArray {
        val rgb = key.hashCode() and 0xFFFFFF or 0x404040
        val raw = ByteArrayOutputStream()
        repeat(size) {
            raw.write(0)
            repeat(size) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        val idat = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { b ->
            DataOutputStream(b).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }.toByteArray())
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** 一个小 zip 充当更新 APK（只用来下载和校验大小，不能安装）。 */
    fun apk(versionCode: Int, versionName: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/stub-version.txt"))
            zip.write("versionCode=$versionCode\nversionName=$versionName\n".toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }
}

/*
 * A launcher run with the test runner, not part of the suite. It starts MainActivity in
 * Robolectric against the stub server and prints the first screen's texts once the home data stops
 * arriving. The custom runner keeps only one of the two entry points, chosen by CPU architecture.
 * The NATIVE-graphics entry point also renders the window to a PNG.
 */
package cn.net.rennerex.music.android.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.testing.StubEnvRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * 启动运行（不属于测试套件，见 README「启动」）：启动替身服务器，在 Robolectric 中
 * 以替身为后端启动 MainActivity，打印首屏的文字；x86 上另用 NATIVE 图形把首屏画成
 * target/screenshots/start.png（NATIVE 图形库没有 Arm Linux 版本，Arm 上只打印文字）。
 */
@RunWith(StartApp.Runner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    /** 按机器架构只留下一个入口：x86 用 NATIVE 图形，其余用默认的 LEGACY 图形 */
    class Runner(klass: Class<*>) : RobolectricTestRunner(klass) {
        /**
         * Only amd64 and x86_64 report as native.
         */
        private val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        /**
         * Keeps startWithScreenshot only when native, and keeps start only when not, because a
         * name mismatch gives false, which equals native only off x86.
         */
        override fun getChildren(): List<FrameworkMethod> =
            super.getChildren().filter { (it.name == "startWithScreenshot") == native }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubEnvRule()).around(compose)

    @Test
    fun start() {
        printFirstScreen()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startWithScreenshot() {
        printFirstScreen()
        val view = compose.activity.window.decorView
        // The bitmap matches the decor view's laid-out size. At the configured w360dp-h760dp xhdpi
        // (2 px per dp), a full-screen window is 720×1520 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Coil 的交叉淡入从第一次绘制开始：把主线程时钟推过淡入，再画一次
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory; mkdirs creates target/screenshots if it
        // is missing.
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("首屏截图：${out.absolutePath}")
    }

    private fun printFirstScreen() {
        println("替身服务器：${StubEnvRule.server.baseUrl}")
        // 等首页的数据从替身服务器到达（文字不再增加）
        var last = -1
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            val count = texts().size
            if (count == last && count > 3) break
            last = count
            Thread.sleep(500)
        }
        println("首屏文字：")
        texts().forEach { println("  $it") }
    }

    /**
     * Walks the unmerged semantics tree depth first and collects every Text entry in tree order; a
     * node with several texts adds each one.
     */
    private fun texts(): List<String> {
        val result = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { result += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return result
    }
}

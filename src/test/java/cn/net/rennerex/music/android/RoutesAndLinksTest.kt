/*
 * Plain JVM tests for building comment routes and for DeepLinkHandler and QRCodeDeepLinkHandler,
 * each of which holds a single pending value. In both handlers a newer value replaces an older
 * one, and consuming the value clears it.
 */
package cn.net.rennerex.music.android

import cn.net.rennerex.music.android.ui.navigation.DetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** 路由拼接与 Deep Link 暂存规则 */
class RoutesAndLinksTest {

    @Test
    fun commentsRouteEncodesTitleAndAddsOnlyGivenQueryParameters() {
        // The title is form-encoded, so / becomes %2F and a space becomes +; with no optional ids,
        // no query string is added.
        assertEquals("comments/5/A%2FB+C", DetailScreen.Comments.createRoute(5, "A/B C"))
        assertEquals("comments/5/x?commentId=7", DetailScreen.Comments.createRoute(5, "x", commentId = 7))
        assertEquals(
            "comments/5/x?commentId=7&highlightReplyId=9",
            DetailScreen.Comments.createRoute(5, "x", 7, 9)
        )
        // Either id may be given alone; when both are given, commentId comes first.
        assertEquals("comments/5/x?highlightReplyId=9", DetailScreen.Comments.createRoute(5, "x", highlightReplyId = 9))
    }

    @Test
    fun deepLinkKeepsOnlyTheLatestUntilConsumed() {
        DeepLinkHandler.setPendingDeepLink(DeepLinkData("music", 1))
        DeepLinkHandler.setPendingDeepLink(DeepLinkData("playlist", 2))
        assertEquals(DeepLinkData("playlist", 2), DeepLinkHandler.pendingDeepLink.value)
        DeepLinkHandler.consumePendingDeepLink()
        assertNull(DeepLinkHandler.pendingDeepLink.value)
    }

    @Test
    fun qrCodeIsReturnedOnce() {
        QRCodeDeepLinkHandler.setPendingCode("111111")
        QRCodeDeepLinkHandler.setPendingCode("222222")
        // The second code replaced the first; consuming returns it once, and every later consume
        // returns null.
        assertEquals("222222", QRCodeDeepLinkHandler.consumePendingCode())
        assertNull(QRCodeDeepLinkHandler.consumePendingCode())
    }
}

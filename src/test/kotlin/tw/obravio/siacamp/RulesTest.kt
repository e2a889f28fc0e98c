/*
 * Checks the rules in the extension functions against a fresh app's default settings: URL filters
 * read as comma lists with trimmed entries, failing-URL ignore rules, the other-topic list kept as
 * a comma string, string codecs and the app version check.
 */
package tw.obravio.siacamp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tw.obravio.siacamp.extension.*

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun linkFiltersMatchAnyTrimmedEntryAndIgnoreBlanks() {
        // The defaults send video and document links out and keep ordinary campsite pages in.
        assertTrue(app.checkWebViewLinkUrlIntentFilter("https://m.youtube.com/watch?v=1"))
        assertTrue(app.checkWebViewLinkUrlIntentFilter("https://www.camp-main.example/campsite/form.docx"))
        assertFalse(app.checkWebViewLinkUrlIntentFilter("https://www.camp-main.example/campsite/camp_main.php"))
        // An empty filter matches nothing rather than everything.
        app.setWebViewLinkUrlIntentFilter("")
        assertFalse(app.checkWebViewLinkUrlIntentFilter("https://m.youtube.com/"))

        assertTrue(app.checkWebViewLinkUrlAccessFilter("https://www.camp-main.example/campsite/a.php"))
        assertFalse(app.checkWebViewLinkUrlAccessFilter("https://www.camp-main.example/"))
        // The blank leading entry is skipped and spaces around entries are trimmed before
        // matching.
        app.setWebViewLinkUrlAccessFilter(" , app.camp-main.example/ ")
        assertTrue(app.checkWebViewLinkUrlAccessFilter("https://app.camp-main.example/x"))

        assertTrue(app.checkHideHeadMenuIconFilter("https://www.camp-main.example/campsite/camp_list.php?y=2026"))
        assertFalse(app.checkHideHeadMenuIconFilter("https://www.camp-main.example/campsite/camp_main.php"))
    }

    @Test
    fun failingUrlsOfImagesAndListedPagesAreIgnored() {
        // The image-extension match ignores case and allows a query after it, but a bare "?" with
        // nothing after fails.
        assertTrue(app.checkWebViewFailingUrlIgnoreFileRegexFilter("https://a.example/p/photo.JPG"))
        assertTrue(app.checkWebViewFailingUrlIgnoreFileRegexFilter("https://a.example/p/photo.png?v=2"))
        assertFalse(app.checkWebViewFailingUrlIgnoreFileRegexFilter("https://a.example/p/photo.png?"))
        assertFalse(app.checkWebViewFailingUrlIgnoreFileRegexFilter("https://a.example/p/page.php"))
        // An empty regex filter matches nothing.
        app.setWebViewFailingUrlIgnoreFileRegexFilter("")
        assertFalse(app.checkWebViewFailingUrlIgnoreFileRegexFilter("https://a.example/p/photo.jpg"))

        assertFalse(app.checkWebViewFailingUrlIgnoreFilter("https://a.example/campsite/ads/1.php"))
        // Entries match as parts of the URL; the blank middle entry is skipped.
        app.setWebViewFailingUrlIgnoreFilter("/campsite/ads/, ,/track/")
        assertTrue(app.checkWebViewFailingUrlIgnoreFilter("https://a.example/campsite/ads/1.php"))
        assertTrue(app.checkWebViewFailingUrlIgnoreFilter("https://a.example/track/"))
    }

    @Test
    fun otherTopicListAddsOnceAndRemovesWholeEntries() {
        // Adding a topic already present keeps one copy, and entries stay in order of first
        // addition.
        app.setSubscribeOtherTopic("a")
        app.setSubscribeOtherTopic("b")
        app.setSubscribeOtherTopic("a")
        app.setSubscribeOtherTopic("c")
        assertEquals("a,b,c", app.getSubscribeOtherTopic())

        // remove reports whether it removed anything; taking "b" from the middle and "a" from the
        // front leaves no stray commas.
        assertTrue(app.removeSubscribeOtherTopic("b"))
        assertEquals("a,c", app.getSubscribeOtherTopic())
        assertFalse(app.removeSubscribeOtherTopic("z"))
        assertTrue(app.removeSubscribeOtherTopic("a"))
        assertEquals("c", app.getSubscribeOtherTopic())
    }

    @Test
    fun codecsAndVersionCheck() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", "a".md5())
        // urlDecode turns "+" into a space and decodes UTF-8 percent escapes; encoding then
        // decoding gives back the input.
        assertEquals("a b&c=夏", "a+b%26c%3D%E5%A4%8F".urlDecode())
        assertEquals("a b&c=夏", "a b&c=夏".urlEncode().urlDecode())

        // With no stored name and with "1.4" the check passes; newer names such as "1.5" or
        // "1.4.1" fail it.
        assertTrue(app.checkLatestAppVersion())
        app.setAppVersionName("1.4")
        assertTrue(app.checkLatestAppVersion())
        app.setAppVersionName("1.5")
        assertFalse(app.checkLatestAppVersion())
        app.setAppVersionName("1.4.1")
        assertFalse(app.checkLatestAppVersion())
    }
}

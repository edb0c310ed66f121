/*
 * Drives the screens under Robolectric against the sample rows of the law database: the launcher
 * list, DocumentActivity for documents and changes, the article link, the font dialog and its
 * broadcast, sharing, and the ad flow. start builds an activity through setup and then idles the
 * main looper, so that posted work runs before the assertions; open wraps start with the GUID and
 * kind extras. Ad loads are counted from log lines under the YANDEX tag. Font size and ad timing
 * live in the default shared preferences, which tests write with commit so the values are in place
 * before the next call.
 */
package belvarel.vitaly.zakongvardiya

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

import belvarel.vitaly.zakongvardiya.activities.ArticleActivity
import belvarel.vitaly.zakongvardiya.activities.DocumentActivity
import belvarel.vitaly.zakongvardiya.activities.MainActivity
import belvarel.vitaly.zakongvardiya.classes.DocumentTypeEnum
import belvarel.vitaly.zakongvardiya.services.ADS_INTERVAL
import belvarel.vitaly.zakongvardiya.services.ADS_TIME_PREF
import belvarel.vitaly.zakongvardiya.services.isAdsTime

@RunWith(RobolectricTestRunner::class)
class DocumentActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same default preferences that getTextSizeSetting and isAdsTime read.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs everything queued on the main looper, such as broadcasts and dialog clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Activity> start(activityClass: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(activityClass, intent).setup().get().also { idle() }

    private fun open(guid: String, type: DocumentTypeEnum = DocumentTypeEnum.DOCUMENT) = start(
        DocumentActivity::class.java,
        Intent(app, DocumentActivity::class.java)
            .putExtra(DocumentActivity.CONTENT_GUID, guid)
            .putExtra(DocumentActivity.DOCUMENT_TYPE, type)
    )

    private fun Activity.text() = requireViewById<TextView>(R.id.documentTextView)

    /**
     * Counts how many times a finished ad load was logged.
     */
    private fun adsLoaded() = ShadowLog.getLogsForTag("YANDEX").count { it.msg == "Загружена реклама" }

    @Test
    fun launcherListsDocumentsAndChangesAndOpensThem() {
        // The manifest's launcher entry must resolve to MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = start(MainActivity::class.java, launch)
        // Opening MainActivity creates the user database file.
        assertTrue(app.getDatabasePath("fz_gvard_user.db").exists())

        // MainActivity sets the ListView itself as content, so it is the first child of
        // android.R.id.content.
        val list = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(
            listOf("Пример документа", "Второй пример документа", "Пример текста изменений"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) }
        )
        // Position 2 is the first change because the two documents come first; the kind travels as
        // a Serializable extra.
        for ((position, guid, type) in listOf(
            Triple(0, "DOC-1", DocumentTypeEnum.DOCUMENT), Triple(2, "LINK-1", DocumentTypeEnum.CHANGE)
        )) {
            list.performItemClick(null, position, position.toLong())
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(DocumentActivity::class.java.name, started.component!!.className)
            assertEquals(guid, started.getStringExtra(DocumentActivity.CONTENT_GUID))
            assertEquals(type, started.getSerializableExtra(DocumentActivity.DOCUMENT_TYPE))
        }
    }

    @Test
    fun documentShowsItsTextAndName() {
        val activity = open("DOC-1")
        assertTrue(activity.text().text.startsWith("Общие положения примера."))
        // No size is stored, so the default setting 2 maps to 18.
        assertEquals(18f, activity.text().textSize)
        // For documents the title is fixed and the row's name goes to the subtitle.
        assertEquals("Документация", activity.supportActionBar!!.title)
        assertEquals("Пример документа", activity.supportActionBar!!.subtitle)
        // The home button must be shown as up, which the up test relies on.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun changeShowsItsTextAndName() {
        val activity = open("LINK-1", DocumentTypeEnum.CHANGE)
        assertTrue(activity.text().text.startsWith("Текст изменений"))
        assertEquals("Пример текста изменений", activity.supportActionBar!!.subtitle)
    }

    @Test
    fun unknownGuidOpensEmpty() {
        val activity = open("NO-SUCH-GUID")
        // An unmatched GUID leaves both the text and the subtitle empty rather than failing.
        assertEquals("", activity.text().text.toString())
        assertEquals("", activity.supportActionBar!!.subtitle)
    }

    @Test
    fun articleLinkOpensTheArticleAndOtherLinksDoNothing() {
        val activity = open("DOC-1")
        val text = activity.text().text as Spanned
        // Sorted by start, the first clickable span in the DOC-1 text is taken as the article link
        // and the second as another link.
        val (article, other) = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        other.onClick(activity.text())
        // The other link starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        article.onClick(activity.text())
        // The intent started by the article link is replayed to build ArticleActivity, which
        // checks that its extra finds the row.
        val articleActivity = start(ArticleActivity::class.java, shadowOf(activity).nextStartedActivity)
        assertEquals("Статья 1. Пример статьи", articleActivity.supportActionBar!!.title)
        // trim allows for line breaks that the HTML conversion may add around the text.
        assertEquals("Текст примера статьи.", articleActivity.text().text.toString().trim())
    }

    @Test
    fun fontDialogSavesTheSizeResizesAndBroadcasts() {
        val activity = open("DOC-1")
        val action = app.getString(R.string.update_font_receiver)
        var received = 0
        // Counts broadcasts of the font action on the local manager; the dialog's choice must send
        // exactly one.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received++
            }
        }, IntentFilter(action))

        // Item 2 of the size dialog is the third choice, saved as setting 3, which maps to 22.
        shadowOf(activity).clickMenuItem(R.id.action_font_document)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        // Idling delivers the local broadcast before the count is read.
        idle()
        assertEquals(3, prefs.getInt(app.getString(R.string.FONT_SIZE_PREF), 0))
        assertEquals(22f, activity.text().textSize)
        assertEquals(1, received)

        // A broadcast from elsewhere resizes the open screen from the saved setting.
        prefs.edit().putInt(app.getString(R.string.FONT_SIZE_PREF), 1).commit()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action))
        idle()
        // Setting 1 maps to 14.
        assertEquals(14f, activity.text().textSize)
    }

    @Test
    fun shareOpensAChooserWithTheNameAndText() {
        // DOC-2 has a short text, so the start of EXTRA_TEXT can be compared: the name, a newline,
        // then the text.
        val activity = open("DOC-2")
        shadowOf(activity).clickMenuItem(R.id.action_share_document)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent sits inside the chooser as EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Второй пример документа\nКороткий текст"))
    }

    @Test
    fun adsAreRequestedWhenTheScreenOpens() {
        val activity = open("DOC-1")
        // A loaded banner shows this word, so it proves loadAd ran.
        assertEquals("Реклама", activity.requireViewById<TextView>(R.id.adViewDocumentYandex).text)
        // Exactly one load is logged once the screen is open.
        assertEquals(1, adsLoaded())
    }

    @Test
    fun upAndBackShowTheInterstitialWhenAllowedThenClose() {
        val up = open("DOC-1")
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertTrue(up.isFinishing)
        // Shown, dismissed, and a new one requested.
        assertEquals(2, adsLoaded())

        // This screen opens within ADS_INTERVAL of the first interstitial, so isAdsTime now
        // returns false.
        val back = open("DOC-1")
        back.onBackPressed()
        assertTrue(back.isFinishing)
        // Within the interval no interstitial is shown, so none is requested again.
        assertEquals(3, adsLoaded())
    }

    @Test
    fun adsTimeAllowsOneInterstitialPerInterval() {
        // No time is stored at first, so now minus 0 exceeds the interval; the call then stores
        // now, so an immediate second call is refused.
        assertTrue(isAdsTime(app))
        assertFalse(isAdsTime(app))
        // A stored time one millisecond older than the interval allows the next interstitial: 3
        // minutes is 180000 ms, so now minus (now - 180001) passes the check.
        prefs.edit().putLong(ADS_TIME_PREF, System.currentTimeMillis() - ADS_INTERVAL - 1).commit()
        assertTrue(isAdsTime(app))
    }

    @Test
    fun fullScreenModeKeepsTheToolbar() {
        // The full-screen setting must add FLAG_FULLSCREEN to the window without losing the
        // toolbar subtitle.
        prefs.edit().putBoolean(app.getString(R.string.FULL_SCREEN_MODE), true).commit()
        val activity = open("DOC-1")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals("Пример документа", activity.supportActionBar!!.subtitle)
    }
}

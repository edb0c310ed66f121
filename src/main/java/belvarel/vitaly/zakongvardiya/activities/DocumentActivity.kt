/*
 * Displays one stored document or change record as formatted HTML, turns its in-text links into
 * taps that open ArticleActivity, and lets the user resize the text or share it as plain text.
 * onCreate reads the record key and type from the launching Intent, looks the record up, renders
 * it and fills the toolbar subtitle. The subtitle is later reused when sharing. A local broadcast
 * receiver registered in onCreate and unregistered in onDestroy keeps the font size in step with
 * changes made on other screens. Interstitial ads are loaded up front, reloaded after each
 * dismissal, and offered whenever the user leaves through Back or the toolbar home button.
 */
package belvarel.vitaly.zakongvardiya.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

import kotlinx.android.synthetic.main.activity_document.*

import belvarel.vitaly.zakongvardiya.R
import belvarel.vitaly.zakongvardiya.classes.CustomMovementMethod
import belvarel.vitaly.zakongvardiya.classes.DocumentTypeEnum
import belvarel.vitaly.zakongvardiya.services.getLinkClass
import belvarel.vitaly.zakongvardiya.services.getLinkClassDocument
import belvarel.vitaly.zakongvardiya.services.getSharedPrefBoolean
import belvarel.vitaly.zakongvardiya.services.getTextSizeSetting
import belvarel.vitaly.zakongvardiya.services.isAdsTime
import belvarel.vitaly.zakongvardiya.services.setSharedPrefInt

class DocumentActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys that callers must set: CONTENT_GUID holds a non-null string key and
         * DOCUMENT_TYPE holds a serialized DocumentTypeEnum.
         */
        const val CONTENT_GUID = "CONTENT_GUID"
        const val DOCUMENT_TYPE = "DOCUMENT_TYPE"
    }

    private var contentGuid = ""
    private var docType = DocumentTypeEnum.DOCUMENT
    /**
     * Kept in a field so onDestroy can dismiss a font dialog that is still open.
     */
    private var dialog: AlertDialog? = null
    /**
     * Assigned inside a try block, so it can stay uninitialized if that setup throws; showAds
     * checks isInitialized before touching it.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Filled from the loaded record's name and read by the deferred toolbar setup and by sharing;
     * it stays empty when the lookup returns null.
     */
    private var subtitle = ""
    private val blockId = "YOUR_BANNER_AD_UNIT_ID"
    private val blockFullId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        // Инициализация рекламы Яндекс
        try {
            // Any exception from the banner setup is caught and ignored, so the document still
            // renders.
            adViewDocumentYandex.adUnitId = blockId
            adViewDocumentYandex.setAdSize(AdSize.flexibleSize(640, 50))
            val adRequest = AdRequest.Builder().setAge("16").build()
            adViewDocumentYandex.loadAd(adRequest)
        } catch (ex: Exception) {
        }

        try {
            // настройка и загрузка интерстициальной рекламы
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.setAdUnitId(blockFullId)
            mInterstitialAd.setInterstitialAdEventListener(object : InterstitialAdEventListener {
                override fun onAdLoaded() {
                    Log.d("YANDEX", "Загружена реклама")
                }

                override fun onAdFailedToLoad(p0: AdRequestError) {
                    Log.d("YANDEX", "Ошибка загрузки - $p0")
                }

                override fun onAdShown() {
                }

                // Each dismissal starts a fresh load, so a later Back or home press can find a
                // loaded ad again.
                override fun onAdDismissed() {
                    requestNewInterstitial()
                }

                override fun onAdClicked() {
                }

                override fun onImpression(p0: ImpressionData?) {
                }

                override fun onLeftApplication() {
                }

                override fun onReturnedToApplication() {
                }

            })
            // First load; showAds only shows the ad once the SDK reports it loaded.
            requestNewInterstitial()
        } catch (ex: Exception) {
        }

        // Если в настройках полноэкранный режим
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)) {
            // Only applied when the stored full-screen preference is true; otherwise the window
            // keeps the status bar.
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Читаем содержимое контента
        contentGuid = intent.getStringExtra(CONTENT_GUID)!!
        // The type decides which lookup runs below.
        docType = intent.getSerializableExtra(DOCUMENT_TYPE) as DocumentTypeEnum

        // DOCUMENT records come from getLinkClassDocument and CHANGE records from getLinkClass;
        // both are rendered the same way. For any other type, or a null lookup result, the text
        // view stays empty and the subtitle stays blank.
        when (docType) {
            DocumentTypeEnum.DOCUMENT -> {
                val linkClass = getLinkClassDocument(applicationContext, contentGuid)
                if (linkClass != null) {
                    documentTextView.textSize = getTextSizeSetting(applicationContext)
                    documentTextView.movementMethod = CustomMovementMethod()
                    setTextViewHTMLClickable(documentTextView, linkClass.data)
                    subtitle = linkClass.name
                }
            }
            DocumentTypeEnum.CHANGE -> {
                val linkClass = getLinkClass(applicationContext, contentGuid)
                if (linkClass != null) {
                    documentTextView.textSize = getTextSizeSetting(applicationContext)
                    documentTextView.movementMethod = CustomMovementMethod()
                    setTextViewHTMLClickable(documentTextView, linkClass.data)
                    subtitle = linkClass.name
                }
            }
            else -> {
            }
        }

        // Отрисовка тулбара
        setSupportActionBar(main_toolbar)
        // Deferred with post so the action bar set just above exists when it is configured, and
        // the subtitle is already filled by the when block.
        main_toolbar.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Документация"
            supportActionBar!!.subtitle = subtitle
        }

        // This activity also sends this broadcast when the user picks a size, so it receives its
        // own update as well; updateFontView just re-reads the setting, so running it twice is
        // harmless.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                updateFontReceiver,
                IntentFilter(applicationContext.getString(R.string.update_font_receiver))
            )
    }

    /**
     * Приёмник, слушающий, какой шрифт задали в настройках
     */
    private val updateFontReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFontView()
        }
    }

    /**
     * Загружает рекламу
     */
    private fun requestNewInterstitial() {
        // Same request parameters as the banner request in onCreate.
        val adRequest = AdRequest.Builder().setAge("16").build()
        mInterstitialAd.loadAd(adRequest)
    }

    /**
     * Показ рекламы
     */
    private fun showAds() {
        // An ad is only shown when the object was created, an ad has finished loading, and
        // isAdsTime allows it; otherwise the caller's navigation simply proceeds.
        if (::mInterstitialAd.isInitialized && mInterstitialAd.isLoaded) {
            if (isAdsTime(applicationContext))
                mInterstitialAd.show()
        }
    }

    /**
     * Разбирает HTML, делает все ссылки <a> кликабельными и выводит результат в TextView
     */
    private fun setTextViewHTMLClickable(text: TextView?, html: String) {
        // On API 24 (N) and above, the flags overload is used with legacy mode; older versions
        // only have the single-argument form.
        val sequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }

        // Copied into a mutable builder so the URLSpans can be swapped for custom clickable spans.
        val strBuilder = SpannableStringBuilder(sequence)
        // Search for all URL spans in the above HTML displayed string.
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        // Loop through the URL spans found in text

        for (span in urls) {
            makeLinkClickable(
                strBuilder, span
            ) // Make link span clickable...
        }
        text?.text = strBuilder
    }

    /**
     * Заменяет URLSpan кликабельным span, который открывает статью по ссылке
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        // Range and flags are read before the old span is removed, so the new span covers exactly
        // the same text with the same behaviour.
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                // The link target is split on semicolons. For "x;N;abc" where N equals the
                // ARTICLE_LINK resource integer, parts are ["x","N","abc"] and ArticleActivity
                // opens with ARTICLE_GUID "abc". A target with fewer than three parts, a different
                // second part, or a blank third part does nothing.
                val linkParts = span.url.split(";")
                if (linkParts.size > 2 && linkParts[1].toInt() == applicationContext.resources.getInteger(R.integer.ARTICLE_LINK)) {
                    val articleGuid = linkParts[2]
                    if (articleGuid.isNotBlank()) {
                        startActivity(
                            Intent(
                                applicationContext,
                                ArticleActivity::class.java
                            ).putExtra("ARTICLE_GUID", articleGuid)
                        )
                    }
                }
            }
        }
        // The old URLSpan is removed after this, so only the custom click handler remains on that
        // range.
        strBuilder.setSpan(clickable, start, end, flags) // Make it clickable
        // Remove the old spans...
        strBuilder.removeSpan(span)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        //Вызывается, когда меню создаётся впервые
        menuInflater.inflate(R.menu.document_menu, menu)
        return true
    }

    /**
     * Кнопка "Назад" переопределена для показа рекламы
     */
    override fun onBackPressed() {
        // showAds runs before super.onBackPressed, so the ad can be requested before the activity
        // finishes.
        showAds()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //Вызывается каждый pаз при обработке нажатий
        return when (item.itemId) {
            // Home button: behaves like Back, offering an ad and then closing.
            android.R.id.home -> {
                showAds()
                finish()
                true
            }
            R.id.action_font_document -> {
                val items = arrayOf<CharSequence>(
                    getString(R.string.small_font),
                    getString(R.string.medium_font),
                    getString(R.string.large_font)
                )

                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Выберите размер")
                // Dialog index 0..2 is stored as 1..3. For example, choosing the third (large)
                // item stores 3. The view is then updated directly and other screens are notified
                // via the local broadcast.
                builder.setItems(items) { _, which ->
                    if (which >= 0 && which < items.size) {
                        setSharedPrefInt(
                            getString(R.string.FONT_SIZE_PREF),
                            which + 1,
                            applicationContext
                        )
                        updateFontView()
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                            Intent(
                                applicationContext.getString(
                                    R.string.update_font_receiver
                                )
                            )
                        )
                    }
                }
                dialog = builder.create()
                dialog?.show()
                true
            }
            R.id.action_share_document -> {
                // Shared text is the subtitle, a newline, the displayed text as plain characters
                // without HTML markup, and a trailing newline.
                val sb = StringBuilder()
                sb.append(subtitle)
                sb.appendLine()
                sb.append(documentTextView.text)
                sb.appendLine()

                val shareintent = Intent(Intent.ACTION_SEND)
                shareintent.type = "text/plain"
                val shareBody = sb.toString()
                val shareSub = applicationContext.getString(R.string.app_name)
                shareintent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
                shareintent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(
                    Intent.createChooser(
                        shareintent,
                        applicationContext.getString(R.string.app_name)
                    )
                )
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Обновление размеров шрифта согласно настройке пользователя
     */
    private fun updateFontView() {
        // Re-reads the stored size preference; called after a dialog choice and from the broadcast
        // receiver.
        documentTextView.textSize = getTextSizeSetting(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissing here keeps an open dialog from outliving its window.
        dialog?.dismiss()

        // Pairs with the registration in onCreate; without it the receiver would keep a reference
        // to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFontReceiver)
    }
}

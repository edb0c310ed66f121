/*
 * Shows one article in the document layout: onCreate looks up the articles row matching the
 * ARTICLE_GUID extra, puts its name in the toolbar title and renders its HTML at the user's font
 * size.
 */
package belvarel.vitaly.zakongvardiya.activities

import android.os.Bundle
import android.text.Html

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_document.*

import belvarel.vitaly.zakongvardiya.R
import belvarel.vitaly.zakongvardiya.services.getLinkClassArticle
import belvarel.vitaly.zakongvardiya.services.getTextSizeSetting

/**
 * Статья, на которую ведёт ссылка в тексте документа
 */
class ArticleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        setSupportActionBar(main_toolbar)

        // The extra is required, since the !! throws without it; an unknown GUID gives null, which
        // leaves the default title and an empty text.
        val article = getLinkClassArticle(applicationContext, intent.getStringExtra("ARTICLE_GUID")!!)
        if (article != null) {
            supportActionBar!!.title = article.name
            documentTextView.textSize = getTextSizeSetting(applicationContext)
            documentTextView.text = Html.fromHtml(article.data, Html.FROM_HTML_MODE_LEGACY)
        }
    }
}

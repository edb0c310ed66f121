/*
 * Builds the launch screen as a plain list of every document row followed by every change row,
 * each tagged with its kind. A tap opens DocumentActivity with that row's GUID and kind.
 */
package belvarel.vitaly.zakongvardiya.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import belvarel.vitaly.zakongvardiya.classes.DocumentTypeEnum
import belvarel.vitaly.zakongvardiya.database.UserSqlite
import belvarel.vitaly.zakongvardiya.services.DOCUMENTS_TABLE
import belvarel.vitaly.zakongvardiya.services.LINKS_TABLE
import belvarel.vitaly.zakongvardiya.services.getLinkClasses

/**
 * Стартовый экран: список документов, затем текстов изменений
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Puts the user database in place.
        UserSqlite(applicationContext).close()

        // rows and the adapter's names share one order, so the clicked position indexes rows
        // directly. Documents come first, so with two documents position 2 is the first change.
        val rows = getLinkClasses(applicationContext, DOCUMENTS_TABLE).map { it to DocumentTypeEnum.DOCUMENT } +
            getLinkClasses(applicationContext, LINKS_TABLE).map { it to DocumentTypeEnum.CHANGE }
        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows.map { it.first.name })
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(this, DocumentActivity::class.java)
                    .putExtra(DocumentActivity.CONTENT_GUID, rows[position].first.guid)
                    .putExtra(DocumentActivity.DOCUMENT_TYPE, rows[position].second)
            )
        }
        // The list is the whole content view, with no toolbar.
        setContentView(listView)
    }
}

// Part of the device stand-ins (see ContactsProviderStandIn, SimPhonebookStandIn): a content provider over an
// in-memory SQLite database that its schema builds when the provider starts.
package device

import android.content.ContentProvider
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class InMemoryProvider(private vararg val schema: String) : ContentProvider() {
  protected lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    schema.forEach(db::execSQL)
    return true
  }

  /**
   * Null for every URI, where the platform's contacts provider answers with a MIME type.
   */
  override fun getType(uri: Uri): String? = null

  override fun shutdown() = db.close()
}

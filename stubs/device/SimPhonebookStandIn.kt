// Stand-in for the device's SIM phonebook provider (authority com.android.simphonebook, Android 12+), which
// Robolectric lacks: the ADN records of each subscription on an in-memory SQLite database, serving only what the
// module calls. Register it with Robolectric.setupContentProvider(SimPhonebookStandIn::class.java,
// SimPhonebookContract.AUTHORITY). Seeding a SIM inserts records with the file's phone_number_max_length.
package device

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.SimPhonebookContract.ElementaryFiles
import android.provider.SimPhonebookContract.SimRecords

class SimPhonebookStandIn : InMemoryProvider(
  "CREATE TABLE files (subscription_id INTEGER PRIMARY KEY, ef_type INTEGER, phone_number_max_length INTEGER)",
  "CREATE TABLE records (subscription_id INTEGER, record_number INTEGER, name TEXT, phone_number TEXT)",
  "CREATE VIEW files_view AS SELECT files.*, (SELECT COUNT(*) FROM records " +
    "WHERE records.subscription_id = files.subscription_id) AS record_count FROM files"
) {
  // Paths: elementary_files; subid/<subscription>/adn; subid/<subscription>/adn/<record number>.
  private fun subscriptionOf(uri: Uri): String = uri.pathSegments[1]

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?
  ): Cursor =
    if (uri.pathSegments.size == 1) {
      db.query("files_view", projection, null, null, null, null, ElementaryFiles.SUBSCRIPTION_ID)
    } else {
      val subscription = arrayOf(subscriptionOf(uri))
      db.query("records", projection, "subscription_id=?", subscription, null, null, SimRecords.RECORD_NUMBER)
    }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val subscription = subscriptionOf(uri)
    val row = ContentValues(values ?: ContentValues())
    row.getAsInteger(ElementaryFiles.PHONE_NUMBER_MAX_LENGTH)?.let {
      db.execSQL("INSERT OR REPLACE INTO files VALUES (?, ?, ?)", arrayOf(subscription, ElementaryFiles.EF_ADN, it))
    }
    row.remove(ElementaryFiles.PHONE_NUMBER_MAX_LENGTH)
    checkFits(subscription, row)
    val recordNumber = db.rawQuery(
      "SELECT COALESCE(MAX(record_number), 0) + 1 FROM records WHERE subscription_id=?",
      arrayOf(subscription)
    ).use { it.moveToFirst(); it.getInt(0) }
    row.put(SimRecords.SUBSCRIPTION_ID, subscription)
    row.put(SimRecords.RECORD_NUMBER, recordNumber)
    db.insertOrThrow("records", null, row)
    return SimRecords.getItemUri(subscription.toInt(), ElementaryFiles.EF_ADN, recordNumber)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    val subscription = subscriptionOf(uri)
    checkFits(subscription, values ?: ContentValues())
    return db.update(
      "records",
      values,
      "subscription_id=? AND record_number=?",
      arrayOf(subscription, uri.lastPathSegment)
    )
  }

  /**
   * Every delete throws here, while the platform's SIM phonebook clears the record an item URI
   * names.
   */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
    throw UnsupportedOperationException("Not served by this stand-in")

  /** Refuses a number longer than the file's maximum, as the SIM phonebook does. */
  private fun checkFits(subscription: String, values: ContentValues) {
    val number = values.getAsString(SimRecords.PHONE_NUMBER).orEmpty()
    val maxLength = db.rawQuery(
      "SELECT phone_number_max_length FROM files WHERE subscription_id=?",
      arrayOf(subscription)
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    require(number.length <= maxLength) { "phone_number is longer than $maxLength digits" }
  }
}

// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric lacks: raw
// contacts and their data rows on an in-memory SQLite database, serving only what the module calls. Register it
// with Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY).
package device

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

class ContactsProviderStandIn : InMemoryProvider(
  "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
  "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, " +
    "account_type TEXT, account_name TEXT, dirty INTEGER NOT NULL DEFAULT 0)",
  "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, " +
    "mimetype TEXT, data1 TEXT, data2 TEXT)",
  "CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id " +
    "FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id",
  // A name row keeps the display name in data1 and the given name in data2.
  "CREATE VIEW contacts_view AS SELECT contacts._id AS _id, (SELECT COALESCE(data1, data2) " +
    "FROM data_view WHERE data_view.contact_id = contacts._id AND mimetype = " +
    "'${StructuredName.CONTENT_ITEM_TYPE}' ORDER BY data_view._id LIMIT 1) AS display_name FROM contacts"
) {
  /** Raw contacts whose writes this provider refuses; only a test sets it, to reach the module's fallbacks. */
  val refusedRawContactIds = mutableSetOf<String>()

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?
  ): Cursor {
    if (uri.toString().startsWith(Phone.CONTENT_FILTER_URI.toString())) return filterPhones(uri, projection)
    return db.query(viewOf(uri), projection, selection, selectionArgs, null, null, sortOrder)
  }

  /** The phone rows whose number loosely matches the one in the URI: the same last seven digits. */
  private fun filterPhones(uri: Uri, projection: Array<out String>?): Cursor {
    val columns = projection ?: arrayOf(Phone._ID, Phone.RAW_CONTACT_ID, Phone.CONTACT_ID, Phone.NUMBER)
    val wanted = uri.lastPathSegment.orEmpty().filter { it.isDigit() }.takeLast(7)
    val result = MatrixCursor(columns)
    db.query("data_view", columns, "mimetype=?", arrayOf(Phone.CONTENT_ITEM_TYPE), null, null, "_id").use {
      val numberColumn = it.getColumnIndexOrThrow(Phone.NUMBER)
      while (it.moveToNext()) {
        val digits = it.getString(numberColumn).orEmpty().filter { c -> c.isDigit() }
        if (wanted.length == 7 && digits.takeLast(7) == wanted) {
          result.addRow(columns.indices.map { index -> it.getString(index) })
        }
      }
    }
    return result
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values ?: ContentValues())
    if (tableOf(uri) == "raw_contacts") {
      // A new raw contact gets a contact of its own unless the values link it to one.
      if (row.getAsLong(RawContacts.CONTACT_ID) == null) {
        // Each raw contact gets a contact of its own here, while the platform provider's
        // aggregator may join raw contacts with matching names or numbers into one contact.
        row.put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", "_id", ContentValues()))
      }
    } else {
      checkWritable(listOf(row.getAsString(Data.RAW_CONTACT_ID)))
    }
    return ContentUris.withAppendedId(uri, db.insertOrThrow(tableOf(uri), null, row))
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    checkWritable(rawContactIdsOf(uri, selection, selectionArgs))
    // Nothing here sets dirty, while the platform provider marks a raw contact dirty when a caller
    // that is not a sync adapter changes it or its data.
    return db.update(tableOf(uri), values, selection, selectionArgs)
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val rawContactIds = rawContactIdsOf(uri, selection, selectionArgs)
    checkWritable(rawContactIds)
    if (tableOf(uri) == "data") return db.delete("data", selection, selectionArgs)
    // A raw contact goes with its data rows, and its contact when no other raw contact is left.
    for (id in rawContactIds) db.delete("data", "raw_contact_id=?", arrayOf(id))
    val deleted = db.delete("raw_contacts", selection, selectionArgs)
    db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)")
    return deleted
  }

  /** All operations of a batch land together, or none does. */
  override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
    db.beginTransaction()
    try {
      val results = super.applyBatch(operations)
      db.setTransactionSuccessful()
      return results
    } finally {
      db.endTransaction()
    }
  }

  private fun checkWritable(rawContactIds: List<String?>) {
    rawContactIds.firstOrNull { it in refusedRawContactIds }?.let {
      throw IllegalStateException("The provider refused a change to raw contact $it")
    }
  }

  private fun rawContactIdsOf(uri: Uri, selection: String?, selectionArgs: Array<out String>?): List<String> {
    val column = if (tableOf(uri) == "data") Data.RAW_CONTACT_ID else RawContacts._ID
    return db.query(tableOf(uri), arrayOf(column), selection, selectionArgs, null, null, null).use {
      List(it.count) { index -> it.moveToPosition(index); it.getString(0) }
    }
  }

  private fun tableOf(uri: Uri): String = when (uri.pathSegments.firstOrNull()) {
    RawContacts.CONTENT_URI.lastPathSegment -> "raw_contacts"
    Data.CONTENT_URI.lastPathSegment -> "data"
    else -> throw IllegalArgumentException("Unknown URI $uri")
  }

  private fun viewOf(uri: Uri): String = when (uri.pathSegments.firstOrNull()) {
    Contacts.CONTENT_URI.lastPathSegment -> "contacts_view"
    Data.CONTENT_URI.lastPathSegment -> "data_view"
    else -> tableOf(uri)
  }
}

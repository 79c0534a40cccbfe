// The start: does the host's part for the module under Robolectric, on an input file (see README).
//   mvn -q test -Dtest=ContactPhonesExample -Dexample.input=example/phonebook.json
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.SimPhonebookContract
import android.provider.SimPhonebookContract.ElementaryFiles
import android.provider.SimPhonebookContract.SimRecords
import device.ContactsProviderStandIn
import device.SimPhonebookStandIn
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Seeds both phonebooks from a JSON file, then loads the module named in expo-module.config.json
 * and runs each listed call on it.
 */
@RunWith(RobolectricTestRunner::class)
class ContactPhonesExample {
  private val context = RuntimeEnvironment.getApplication()
  private val resolver: ContentResolver = context.contentResolver

  @Test
  fun run() {
    // Both providers are registered before seeding, since every insert and query here goes through
    // the resolver to their authorities; the shutdown at the end closes their in-memory databases.
    val providers = listOf(
      Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY),
      Robolectric.setupContentProvider(SimPhonebookStandIn::class.java, SimPhonebookContract.AUTHORITY)
    )
    // The path comes from -Dexample.input and is read from the working directory; a missing or
    // malformed file stops the run before any call.
    val input = JSONObject(File(System.getProperty("example.input") ?: "example/phonebook.json").readText())
    seed(input)

    // As Expo does: the module class that expo-module.config.json names, given the app's context.
    val config = JSONObject(File("expo-module.config.json").readText())
    // The first class under android.modules is loaded by reflection, so it needs a public
    // constructor without arguments and must extend Module, or the cast fails.
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    // The context is given before the definition is read; with a null one the functions throw
    // ReactContextLost, as the tests check.
    module.appContext = AppContext(context)
    val definition = module.definition()

    val calls = input.optJSONArray("calls") ?: JSONArray()
    for (i in 0 until calls.length()) {
      val call = calls.getJSONObject(i)
      val function = call.getString("function")
      // Arguments become the strings, lists and maps that plain gives, so a JSON true reaches the
      // module as "true" and 7 as "7".
      val args = plain(call.getJSONArray("args")) as List<*>
      // The array's outer brackets are stripped, so args ["3",[{"from":"7012345"}]] print as
      // Name.function("3",[{"from":"7012345"}]).
      println("${definition.name}.$function(${call.getJSONArray("args").toString().removeSurrounding("[", "]")})")
      // The call runs at once and its Int, List or Map result is turned back into JSON; a thrown
      // exception ends the run before the phonebook is printed.
      println("  -> ${JSONObject.wrap(definition.call(function, *args.toTypedArray()))}")
    }
    printPhonebook()
    providers.forEach { it.shutdown() }
  }

  /** Contacts get ids from 1 in the file's order; each is one raw contact with its account type and numbers. */
  private fun seed(input: JSONObject) {
    val contacts = input.optJSONArray("contacts") ?: JSONArray()
    for (i in 0 until contacts.length()) {
      val contact = contacts.getJSONObject(i)
      // A missing accountType is stored as null through optString's fallback, and the phonebook
      // prints it as no account.
      val rawUri = resolver.insert(
        ContactsContract.RawContacts.CONTENT_URI,
        ContentValues().apply { put(ContactsContract.RawContacts.ACCOUNT_TYPE, contact.optString("accountType", null)) }
      )!!
      // The id is the last segment of the returned URI, e.g. .../raw_contacts/3 gives "3".
      val rawContactId = rawUri.lastPathSegment
      insertData(rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, contact.getString("name"))
      val numbers = contact.optJSONArray("numbers") ?: JSONArray()
      for (n in 0 until numbers.length()) {
        // Every seeded number is typed mobile, so any other type in the printout was set by the
        // module.
        insertData(rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, numbers.getString(n), Phone.TYPE_MOBILE)
      }
    }
    val sims = input.optJSONArray("sims") ?: JSONArray()
    for (i in 0 until sims.length()) {
      val sim = sims.getJSONObject(i)
      val records = sim.getJSONArray("records")
      for (r in 0 until records.length()) {
        val record = records.getJSONObject(r)
        // Every record carries its SIM's maxLength, which SimPhonebookStandIn keeps as that
        // subscription's limit; records are numbered from 1 in the file's order.
        resolver.insert(
          SimRecords.getContentUri(sim.getInt("subscriptionId"), ElementaryFiles.EF_ADN),
          ContentValues().apply {
            put(SimRecords.NAME, record.optString("name"))
            put(SimRecords.PHONE_NUMBER, record.getString("number"))
            put(ElementaryFiles.PHONE_NUMBER_MAX_LENGTH, sim.getInt("maxLength"))
          }
        )
      }
    }
  }

  private fun insertData(rawContactId: String?, mimeType: String, column: String, value: String, type: Int? = null) {
    resolver.insert(
      ContactsContract.Data.CONTENT_URI,
      ContentValues().apply {
        put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        put(ContactsContract.Data.MIMETYPE, mimeType)
        put(column, value)
        type?.let { put(Phone.TYPE, it) }
      }
    )
  }

  /** JSON as JavaScript hands it to the module: strings, lists and maps of strings. */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    else -> value.toString()
  }

  private fun printPhonebook() {
    println("Phonebook:")
    val names = rows(ContactsContract.Contacts.CONTENT_URI, "_id", "display_name").associate { it[0] to it[1] }
    val rawContacts = rows(ContactsContract.RawContacts.CONTENT_URI, "_id", "contact_id", "account_type", "dirty")
    // Raw contacts are ordered by contact id as numbers, since a string sort would put "10" before
    // "2"; the destructuring reads the columns in projection order.
    for ((rawContactId, contactId, accountType, dirty) in rawContacts.sortedBy { it[1]!!.toInt() }) {
      // Only this raw contact's phone rows, each with its type's label from the platform
      // resources, e.g. 7012345 (Mobile).
      val numbers = rows(
        ContactsContract.Data.CONTENT_URI,
        Phone.NUMBER,
        Phone.TYPE,
        selection = "raw_contact_id=? AND mimetype=?",
        args = arrayOf(rawContactId, Phone.CONTENT_ITEM_TYPE)
      ).joinToString(", ") { "${it[0]} (${Phone.getTypeLabel(context.resources, it[1]!!.toInt(), "")})" }
      println("  contact $contactId ${names[contactId]} [${accountType ?: "no account"}] dirty=$dirty: $numbers")
    }
    // One row per subscription that got at least one record, in subscription order; a SIM whose
    // records list is empty never gets a file row and is not printed.
    for ((subscription, maxLength) in rows(
      ElementaryFiles.CONTENT_URI, ElementaryFiles.SUBSCRIPTION_ID, ElementaryFiles.PHONE_NUMBER_MAX_LENGTH
    )) {
      println("SIM $subscription (numbers of at most $maxLength characters):")
      val recordsUri = SimRecords.getContentUri(subscription!!.toInt(), ElementaryFiles.EF_ADN)
      val records = rows(recordsUri, SimRecords.RECORD_NUMBER, SimRecords.NAME, SimRecords.PHONE_NUMBER)
      for ((record, name, number) in records) {
        println("  record $record $name: $number")
      }
    }
  }

  /**
   * Each row becomes a list of strings in the order of columns; use closes the cursor, and a null
   * cursor from the resolver throws.
   */
  private fun rows(uri: Uri, vararg columns: String, selection: String? = null, args: Array<String?>? = null) =
    resolver.query(uri, arrayOf(*columns), selection, args, null)!!.use { cursor ->
      List(cursor.count) { row -> cursor.moveToPosition(row); List(columns.size) { cursor.getString(it) } }
    }
}

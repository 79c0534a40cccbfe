/*
 * Robolectric tests that drive ContactPhonesModule as its host does, calling replacePhoneNumbers
 * and replacePhoneNumbersBatch by name through the module's definition. Before each test both
 * providers are registered afresh and the module gets the app context; after it both are shut
 * down, so no rows or ids carry over between tests. Each test seeds contacts and SIM records
 * through the resolver, makes its calls, then checks the returned value and the resulting
 * phonebook, read back one column at a time in _id order. The helpers give every seeded raw
 * contact a contact of its own and type every seeded number mobile.
 */
package expo.modules.contactphones

import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.provider.SimPhonebookContract
import android.provider.SimPhonebookContract.ElementaryFiles
import android.provider.SimPhonebookContract.SimRecords
import device.ContactsProviderStandIn
import device.SimPhonebookStandIn
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactPhonesModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val resolver = context.contentResolver
  private lateinit var contacts: ContactsProviderStandIn
  private lateinit var sim: SimPhonebookStandIn
  private val module = ContactPhonesModule()

  @Before
  fun setUp() {
    contacts = Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    sim = Robolectric.setupContentProvider(SimPhonebookStandIn::class.java, SimPhonebookContract.AUTHORITY)
    // The functions read this context when called, so it must be set before any test calls them.
    module.appContext = AppContext(context)
  }

  @After
  fun tearDown() {
    contacts.shutdown()
    sim.shutdown()
  }

  // MARK: - What the two functions do

  @Test
  fun replacesTheNumberOfOneContactAndMarksItDirty() {
    val awa = contact("Awa", "com.google", "7012345")

    // The result counts the pairs that took effect, not rows: one pair here gives 1.
    assertEquals(1, call("replacePhoneNumbers", awa, listOf(mapOf("from" to "7012345", "to" to "337012345"))))
    assertEquals(listOf("Awa: 337012345"), phonebook())
    // The module leaves DIRTY at 1 on the changed raw contact; the column's default in
    // ContactsProviderStandIn is 0.
    assertEquals(listOf("1"), column(RawContacts.CONTENT_URI, RawContacts.DIRTY))
  }

  @Test
  fun batchReportsChangedAndFailedContacts() {
    val awa = contact("Awa", "com.google", "7012345")
    val lamin = contact("Lamin", "com.google", "7654321")
    val musa = contact("Musa", "com.google", "5551234")

    // The entry without a contactId shows up in neither list, and Musa's, whose target is blank,
    // fails with the reason below while his number stays 5551234.
    val result = call(
      "replacePhoneNumbersBatch",
      listOf(
        mapOf("contactId" to awa, "from" to "7012345", "to" to "337012345"),
        mapOf("contactId" to lamin, "from" to "7654321", "to" to "227654321"),
        mapOf("from" to "5551234", "to" to "335551234"),
        mapOf("contactId" to musa, "from" to "5551234", "to" to " ")
      )
    )

    assertEquals(
      mapOf(
        "changed" to 2,
        "completedContactIds" to listOf(awa, lamin),
        "failedContactIds" to listOf(musa),
        "failedReasons" to listOf("The number to change was not found on this contact.")
      ),
      result
    )
    assertEquals(listOf("Awa: 337012345", "Lamin: 227654321", "Musa: 5551234"), phonebook())
  }

  @Test
  fun keepsTheOldNumberAsASecondPhoneUnlessARowHoldsIt() {
    val awa = contact("Awa", "com.google", "+220 701 2345")
    val lamin = contact("Lamin", "com.google", "7654321", "227654321")

    call(
      "replacePhoneNumbersBatch",
      listOf(
        mapOf("contactId" to awa, "from" to "+220 701 2345", "to" to "337012345", "keepOld" to "true"),
        mapOf("contactId" to lamin, "from" to "227654321", "to" to "337654321", "keepOld" to "true")
      )
    )

    // Awa's row now holds the new number and the old one follows as a new row; Lamin's old
    // 227654321 is not added back, since his row 7654321 already holds it.
    assertEquals(listOf("Awa: 337012345, +220 701 2345", "Lamin: 7654321, 337654321"), phonebook())
    // Types in _id order: the rewritten row stays mobile and the kept old number is typed other.
    assertEquals(listOf(Phone.TYPE_MOBILE, Phone.TYPE_OTHER).map { it.toString() }, phonesOf(awa, Phone.TYPE))
  }

  @Test
  fun restoresAMigratedNumberOnRowsAndOnTheSim() {
    val onSim = contact("Fatou", "com.android.sim", "227654321")
    contact("Fatou", "com.google", "+220 22 765 4321")
    val musa = contact("Musa", "com.google", "4567890", "334567890")
    // Subscription 1 allows numbers of 9 characters and holds the SIM contact's number as record
    // 1.
    simRecord(1, 9, "227654321")

    val restore = { contactId: String, from: String, to: String ->
      call("replacePhoneNumbers", contactId, listOf(mapOf("from" to from, "to" to to)))
    }
    // Only the SIM row is the contact's own: the phone filter finds the writable row on the other contact.
    assertEquals(1, restore(onSim, "227654321", "7654321"))
    // The seven-digit number already stands: the prefixed row goes.
    assertEquals(1, restore(musa, "334567890", "4567890"))

    // In id order: the SIM contact's row still reads 227654321, the second Fatou now reads
    // 7654321, and Musa's 334567890 row is gone.
    assertEquals(listOf("Fatou: 227654321", "Fatou: 7654321", "Musa: 4567890"), phonebook())
    // The record on the SIM itself is rewritten, since 7 characters fit its limit of 9.
    assertEquals(listOf("7654321"), simNumbers(1))
  }

  @Test
  fun rewritesSimRecordsOrSavesANewContactWhereTheNumberDoesNotFit() {
    val fatou = contact("Fatou", "com.android.sim", "3456789")
    val omar = contact("Omar", "com.android.sim", "5551234")
    simRecord(1, 9, "3456789")
    // Subscription 2 allows only 7 characters, so Omar's 9-character target cannot be written
    // there.
    simRecord(2, 7, "5551234")

    val result = call(
      "replacePhoneNumbersBatch",
      listOf(
        mapOf("contactId" to fatou, "from" to "3456789", "to" to "223456789"),
        mapOf("contactId" to omar, "from" to "5551234", "to" to "335551234")
      )
    ) as Map<*, *>

    assertEquals(listOf(fatou, omar), result["completedContactIds"])
    assertEquals(listOf("223456789"), simNumbers(1))
    assertEquals(listOf("5551234"), simNumbers(2))
    // Fatou's contact row keeps 3456789 although her SIM record changed; Omar, whose SIM refused
    // 335551234, gets a new contact with the new number first and the old one after.
    assertEquals(listOf("Fatou: 3456789", "Omar: 5551234", "Omar: 335551234, 5551234"), phonebook())
  }

  @Test
  fun savesANewContactWhereTheNumberCannotGoInPlace() {
    val awa = contact("Awa", "com.google", "7012345")
    val lamin = contact("Lamin", "com.google", "7654321")
    val musa = contact("Musa", "com.google", "5551234")
    // Every raw contact of Awa is refused by the provider, so her change cannot be written in
    // place.
    contacts.refusedRawContactIds += column(RawContacts.CONTENT_URI, RawContacts._ID, "contact_id=?", awa)

    val result = call(
      "replacePhoneNumbersBatch",
      listOf(
        mapOf("contactId" to awa, "from" to "7012345", "to" to "337012345"),
        mapOf("contactId" to lamin, "from" to "7654321", "to" to "227654321"),
        mapOf("contactId" to musa, "from" to "9999999", "to" to "229999999", "name" to "Musa Bah")
      )
    ) as Map<*, *>

    // The completed ids follow neither the input nor the id order; the phonebook below shows Musa
    // Bah's contact got id 4 and Awa's new one id 5.
    assertEquals(listOf(musa, awa, lamin), result["completedContactIds"])
    // Awa's refused contact keeps 7012345, and Musa's 9999999, found on no row, still yields a
    // contact under the given name with the new number and then the old.
    assertEquals(
      listOf(
        "Awa: 7012345",
        "Lamin: 227654321",
        "Musa: 5551234",
        "Musa Bah: 229999999, 9999999",
        "Awa: 337012345"
      ),
      phonebook()
    )
  }

  // MARK: - Rules underneath: normalisation, matching, a lost context

  @Test
  fun normalizesTheCountryCodeByPrefixAndLength() {
    val awa = contact(
      "Awa", "com.google", "+220 0701 2345", "00220 0701-2345", "2207012345", "220337012345", "22007012345"
    )

    assertEquals(1, call("replacePhoneNumbers", awa, listOf(mapOf("from" to "7012345", "to" to "337012345"))))
    // One call counts 1 though several rows change: every spelling but 22007012345 ends as the
    // single row 337012345.
    assertEquals(listOf("Awa: 337012345, 22007012345"), phonebook())
  }

  @Test
  fun matchesByPhoneIdAndByThePrefixedSevenDigitNumber() {
    val awa = contact("Awa", "com.google", "5551234", "227012345")
    // The _id of the 5551234 row, found through its data1.
    val phoneId = column(ContactsContract.Data.CONTENT_URI, "_id", "data1=?", "5551234").single()

    val applied = call(
      "replacePhoneNumbers",
      awa,
      listOf(
        mapOf("phoneId" to phoneId, "from" to "9999999", "to" to "336666666"),
        mapOf("from" to "7012345", "to" to "337012345")
      )
    )

    // The first pair applies through its phoneId although 9999999 is on no row, and the second
    // matches 227012345 by its last seven digits.
    assertEquals(2, applied)
    assertEquals(listOf("Awa: 336666666, 337012345"), phonebook())
  }

  @Test
  fun failsWithReactContextLostWithoutAContext() {
    module.appContext = AppContext(null)

    // ModuleDefinition.call runs the function at once, so the exception reaches assertThrows
    // directly.
    assertThrows(Exceptions.ReactContextLost::class.java) {
      call("replacePhoneNumbersBatch", listOf(mapOf("contactId" to "1", "from" to "7012345", "to" to "337012345")))
    }
  }

  // MARK: - Helpers

  /** Calls a function by its name, as the host does. */
  private fun call(function: String, vararg args: Any?): Any? = module.definition().call(function, *args)

  /** Seeds a contact of its own with one raw contact and gives its id. */
  private fun contact(name: String, accountType: String?, vararg numbers: String): String {
    val values = ContentValues().apply { put(RawContacts.ACCOUNT_TYPE, accountType) }
    // The raw contact id is the last segment of the returned URI.
    val rawContactId = resolver.insert(RawContacts.CONTENT_URI, values)!!.lastPathSegment!!
    insertData(rawContactId, StructuredName.CONTENT_ITEM_TYPE, name)
    for (number in numbers) insertData(rawContactId, Phone.CONTENT_ITEM_TYPE, number)
    // A new contact was made for this raw contact; its id, not the raw contact's, is returned.
    return column(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID, "_id=?", rawContactId).single()
  }

  private fun insertData(rawContactId: String, mimeType: String, value: String) {
    resolver.insert(
      ContactsContract.Data.CONTENT_URI,
      ContentValues().apply {
        put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        put(ContactsContract.Data.MIMETYPE, mimeType)
        // data1 is both StructuredName.DISPLAY_NAME and Phone.NUMBER, so one column serves names
        // and numbers.
        put("data1", value)
        if (mimeType == Phone.CONTENT_ITEM_TYPE) put(Phone.TYPE, Phone.TYPE_MOBILE)
      }
    )
  }

  /**
   * No name is written; maxLength becomes the subscription's limit.
   */
  private fun simRecord(subscriptionId: Int, maxLength: Int, number: String) {
    resolver.insert(
      SimRecords.getContentUri(subscriptionId, ElementaryFiles.EF_ADN),
      ContentValues().apply {
        put(SimRecords.PHONE_NUMBER, number)
        put(ElementaryFiles.PHONE_NUMBER_MAX_LENGTH, maxLength)
      }
    )
  }

  /**
   * Numbers come in record-number order, which SimPhonebookStandIn always uses.
   */
  private fun simNumbers(subscriptionId: Int): List<String> =
    column(SimRecords.getContentUri(subscriptionId, ElementaryFiles.EF_ADN), SimRecords.PHONE_NUMBER)

  /** Each contact as "name: its numbers", in id order. */
  private fun phonebook(): List<String> =
    column(ContactsContract.Contacts.CONTENT_URI, "_id").map { contactId ->
      val name = column(ContactsContract.Contacts.CONTENT_URI, "display_name", "_id=?", contactId).single()
      "$name: ${phonesOf(contactId, Phone.NUMBER).joinToString(", ")}"
    }

  private fun phonesOf(contactId: String, name: String): List<String> =
    column(ContactsContract.Data.CONTENT_URI, name, "contact_id=? AND mimetype=?", contactId, Phone.CONTENT_ITEM_TYPE)

  /**
   * Rows are sorted by _id and a null value reads as an empty string; with no args an empty array
   * goes as selectionArgs.
   */
  private fun column(uri: Uri, name: String, selection: String? = null, vararg args: String): List<String> =
    resolver.query(uri, arrayOf(name), selection, arrayOf(*args), "_id")!!.use { cursor ->
      List(cursor.count) { cursor.moveToPosition(it); cursor.getString(0).orEmpty() }
    }
}

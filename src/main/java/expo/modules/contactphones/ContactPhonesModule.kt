package expo.modules.contactphones

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.SimPhonebookContract

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ContactPhonesModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ContactPhones")

    // Replace the phone entries that match `from` with `to` for one contact.
    AsyncFunction("replacePhoneNumbers") { contactId: String, replacements: List<Map<String, String>> ->
      replacePhoneNumbers(contactId, replacements)
    }

    // Apply edits to many contacts, packed into as few provider batches as possible.
    AsyncFunction("replacePhoneNumbersBatch") { items: List<Map<String, String>> ->
      replacePhoneNumbersBatch(items)
    }
  }

  // MARK: - Contacts provider and SIM phonebook

  private val resolver: ContentResolver
    get() = (appContext.reactContext ?: throw Exceptions.ReactContextLost()).contentResolver

  /** A record of the SIM phonebook (API 31+). */
  private data class SimRecordRef(
    val subscriptionId: Int,
    val recordNumber: Int,
    val phoneNumberMaxLength: Int
  )

  /** One planned SIM-phonebook edit, done with the dedicated provider. */
  private data class SimWrite(val record: SimRecordRef, val newNumber: String)

  /**
   * SimPhonebookContract is only available from API 31 (Android 12).
   */
  private fun simWritesSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

  /**
   * Indexes the records of the SIM's ADN files by their national digits
   * (API 31+). Any failure leaves the index empty or partial instead of
   * failing the edit.
   */
  private fun loadSimRecords(): Map<String, SimRecordRef> {
    if (!simWritesSupported()) return emptyMap()
    val contentResolver = resolver
    val elements = mutableListOf<Pair<Int, Int>>() // subscriptionId, maxDigits
    try {
      contentResolver
        .query(
          SimPhonebookContract.ElementaryFiles.CONTENT_URI,
          arrayOf(
            SimPhonebookContract.ElementaryFiles.SUBSCRIPTION_ID,
            SimPhonebookContract.ElementaryFiles.EF_TYPE,
            SimPhonebookContract.ElementaryFiles.RECORD_COUNT,
            SimPhonebookContract.ElementaryFiles.PHONE_NUMBER_MAX_LENGTH
          ),
          null,
          null,
          null
        )
        ?.use { cursor ->
          val subscriptionColumn = cursor.getColumnIndexOrThrow(
            SimPhonebookContract.ElementaryFiles.SUBSCRIPTION_ID
          )
          val typeColumn = cursor.getColumnIndexOrThrow(
            SimPhonebookContract.ElementaryFiles.EF_TYPE
          )
          val countColumn = cursor.getColumnIndexOrThrow(
            SimPhonebookContract.ElementaryFiles.RECORD_COUNT
          )
          val maxColumn = cursor.getColumnIndexOrThrow(
            SimPhonebookContract.ElementaryFiles.PHONE_NUMBER_MAX_LENGTH
          )
          while (cursor.moveToNext()) {
            // Only ADN files that hold at least one record are indexed.
            if (cursor.getInt(typeColumn) != SimPhonebookContract.ElementaryFiles.EF_ADN) continue
            if (cursor.getInt(countColumn) <= 0) continue
            elements.add(cursor.getInt(subscriptionColumn) to cursor.getInt(maxColumn))
          }
        }
    } catch (_: Exception) {
      // When the file list cannot be read there is no index. SIM-only edits then fall back to a
      // new contact.
      return emptyMap()
    }

    val index = mutableMapOf<String, SimRecordRef>()
    for ((subscriptionId, maxDigits) in elements) {
      try {
        contentResolver
          .query(
            SimPhonebookContract.SimRecords.getContentUri(
              subscriptionId,
              SimPhonebookContract.ElementaryFiles.EF_ADN
            ),
            arrayOf(
              SimPhonebookContract.SimRecords.RECORD_NUMBER,
              SimPhonebookContract.SimRecords.PHONE_NUMBER
            ),
            null,
            null,
            null
          )
          ?.use { cursor ->
            val recordColumn = cursor.getColumnIndexOrThrow(
              SimPhonebookContract.SimRecords.RECORD_NUMBER
            )
            val numberColumn = cursor.getColumnIndexOrThrow(
              SimPhonebookContract.SimRecords.PHONE_NUMBER
            )
            while (cursor.moveToNext()) {
              // Normalized the same way as contact rows, so index keys and row digits compare
              // directly.
              val digits = nationalDigits(cursor.getString(numberColumn) ?: "")
              if (digits.isEmpty()) continue
              // When several records share a number, the first one read wins, in subscription
              // order and then in record order.
              index.putIfAbsent(
                digits,
                SimRecordRef(subscriptionId, cursor.getInt(recordColumn), maxDigits)
              )
            }
          }
      } catch (_: Exception) {
        // One unreadable record file must not hide the others.
      }
    }
    return index
  }

  /** The SIM record holding a number: by exact digits, then migration forms. */
  private fun findSimRecord(
    index: Map<String, SimRecordRef>,
    fromDigits: String,
    localSeven: String
  ): SimRecordRef? {
    // Lookup order: the exact digits, then the plain seven digits, then each migration-prefixed
    // form in MIGRATION_PREFIXES order. The first hit wins.
    if (fromDigits.isNotEmpty()) index[fromDigits]?.let { return it }
    if (localSeven.length == 7) {
      index[localSeven]?.let { return it }
      for (prefix in MIGRATION_PREFIXES) {
        index["$prefix$localSeven"]?.let { return it }
      }
    }
    return null
  }

  /** Keeps only the characters a SIM record can store. */
  private fun sanitizeSimNumber(raw: String): String =
    raw.filter { it.isDigit() || it in "+*#,;" }

  /** Writes the new number into one SIM record (API 31+). */
  private fun applySimWrite(write: SimWrite, reasons: MutableSet<String>): Boolean {
    if (!simWritesSupported()) {
      reasons += "Changing a contact stored on the SIM needs Android 12 or newer."
      return false
    }
    return try {
      val values = ContentValues().apply {
        put(SimPhonebookContract.SimRecords.PHONE_NUMBER, write.newNumber)
      }
      val updated = resolver.update(
        SimPhonebookContract.SimRecords.getItemUri(
          write.record.subscriptionId,
          SimPhonebookContract.ElementaryFiles.EF_ADN,
          write.record.recordNumber
        ),
        values,
        null,
        null
      )
      // Reports false when no record was updated; no reason is added in that case.
      updated > 0
    } catch (error: Exception) {
      reasons += "The SIM refused the change: ${describe(error)}"
      false
    }
  }

  /** Replaces matching numbers in exactly one contact. */
  private fun replacePhoneNumbers(
    contactId: String,
    replacements: List<Map<String, String>>
  ): Int {
    // Returns the number of applied replacements, or 0 when nothing applied or the application
    // failed. The collected reasons are not returned.
    val rowsByContact = loadPhoneRowsForContacts(listOf(contactId))
    val rows = rowsByContact[contactId] ?: emptyList()
    if (rows.isEmpty() && replacements.isEmpty()) return 0

    val built = buildOpsForContact(contactId, replacements, rows, loadSimRecords())
    if (built.appliedReplacements == 0) return 0
    val reasons = mutableSetOf<String>()
    if (!applyBuilt(built, reasons)) return 0
    return built.appliedReplacements
  }

  /**
   * Applies one contact's planned operations on their own. When the provider
   * batch fails, the fallback copy stands in; the SIM writes and copies follow.
   */
  private fun applyBuilt(built: BuiltOps, reasons: MutableSet<String>): Boolean {
    // With no provider operations, ok stays false and the result rests on applyExtras.
    var ok = false
    if (built.ops.isNotEmpty()) {
      try {
        resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(built.ops))
        ok = true
      } catch (error: Exception) {
        reasons += describe(error)
        val fallback = built.fallbackCopy
        if (fallback != null && applyPhoneCopy(fallback, reasons)) ok = true
      }
    }
    return applyExtras(built, ok, reasons)
  }

  /**
   * Applies the SIM writes and the required copy of one contact. Returns
   * whether the contact counts as changed.
   */
  private fun applyExtras(
    built: BuiltOps,
    opsApplied: Boolean,
    reasons: MutableSet<String>
  ): Boolean {
    var ok = opsApplied
    var allDone = true
    for (write in built.simWrites) {
      // One successful SIM write marks the contact changed even if another failed. Any failure
      // brings in the whole SIM fallback copy.
      if (applySimWrite(write, reasons)) ok = true else allDone = false
    }
    if (!allDone) {
      val fallback = built.simFallbackCopy
      if (fallback != null && applyPhoneCopy(fallback, reasons)) ok = true
    }
    val required = built.requiredCopy
    if (required != null && applyPhoneCopy(required, reasons)) ok = true
    // A contact with no provider operations, SIM writes or required copy counts as changed; its
    // replacements were all already in place.
    if (built.ops.isEmpty() && built.simWrites.isEmpty() && built.requiredCopy == null) ok = true
    // The kept-old rows go in only after something of this contact succeeded.
    if (ok) applyBestEffort(built.keepOldOps)
    return ok
  }

  /**
   * "Keep the old number as a second phone": the extra row is only written
   * once the move succeeded, as its own batch. When it is rejected, the move
   * itself is still kept.
   */
  private fun applyBestEffort(ops: List<ContentProviderOperation>) {
    if (ops.isEmpty()) return
    try {
      resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(ops))
    } catch (_: Exception) {
      // Best-effort by design: the move must survive a rejected extra.
    }
  }

  /**
   * Applies the edits for many contacts, packed into batches of up to
   * MAX_BATCH_OPS operations. A batch is applied atomically, so a failed
   * batch falls back to one batch per contact, keeping one stubborn contact
   * from costing the rest of its batch.
   */
  private fun replacePhoneNumbersBatch(items: List<Map<String, String>>): Map<String, Any> {
    val grouped = linkedMapOf<String, MutableList<Map<String, String>>>()
    for (item in items) {
      // Items without a contactId are dropped without appearing in either result list. Items for
      // the same contact are grouped, in first-seen order.
      val contactId = item["contactId"]?.trim().orEmpty()
      if (contactId.isEmpty()) continue
      grouped.getOrPut(contactId) { mutableListOf() }.add(item)
    }

    val completed = mutableListOf<String>()
    val failed = mutableListOf<String>()
    val failedReasons = linkedSetOf<String>()

    if (grouped.isEmpty()) return resultMap(completed, failed, failedReasons)

    val rowsByContact = loadPhoneRowsForContacts(grouped.keys.toList())
    val simRecords = loadSimRecords()

    val planned = mutableListOf<PendingContact>()
    for ((contactId, replacements) in grouped) {
      val rows = rowsByContact[contactId] ?: emptyList()
      val built = buildOpsForContact(contactId, replacements, rows, simRecords)
      if (built.appliedReplacements == 0) {
        // The reason depends on whether the contact had readable phone rows at all.
        failedReasons += if (rows.isEmpty()) {
          "This contact has no phone rows we can read."
        } else {
          "The number to change was not found on this contact."
        }
        failed.add(contactId)
      } else if (built.ops.isEmpty()) {
        // Nothing to send to the contacts provider: only the SIM writes and
        // copies of this contact remain.
        recordReplacementResult(
          completed,
          failed,
          failedReasons,
          PendingContact(contactId, built),
          applyExtras(built, opsApplied = false, reasons = failedReasons)
        )
      } else {
        planned.add(PendingContact(contactId, built))
      }
    }

    var index = 0
    while (index < planned.size) {
      val chunk = mutableListOf<PendingContact>()
      var opCount = 0
      while (index < planned.size) {
        val next = planned[index]
        // A contact is never split across two batches. Contacts are packed in order until the next
        // one would push the chunk past MAX_BATCH_OPS. Example: with 150, 200 and 100 operations,
        // the first chunk holds 150 + 200 = 350, because adding 100 would make 450; the 100 then
        // starts the second chunk.
        if (chunk.isNotEmpty() && opCount + next.built.ops.size > MAX_BATCH_OPS) break
        chunk.add(next)
        opCount += next.built.ops.size
        index += 1
        // The check above only applies once a chunk has something in it, so a contact with
        // MAX_BATCH_OPS or more operations still goes whole, in a chunk of its own.
        if (next.built.ops.size >= MAX_BATCH_OPS) break
      }

      // The provider operations of the whole chunk land or fail together; on
      // failure every contact is retried with applyBuilt on its own.
      val ops = ArrayList<ContentProviderOperation>(opCount)
      for (pending in chunk) ops.addAll(pending.built.ops)
      try {
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        for (pending in chunk) {
          recordReplacementResult(
            completed,
            failed,
            failedReasons,
            pending,
            applyExtras(pending.built, opsApplied = true, reasons = failedReasons)
          )
        }
      } catch (_: Exception) {
        // The chunk's own exception is not recorded. Only the per-contact retries add reasons.
        for (pending in chunk) {
          recordReplacementResult(
            completed,
            failed,
            failedReasons,
            pending,
            applyBuilt(pending.built, failedReasons)
          )
        }
      }
    }

    return resultMap(completed, failed, failedReasons)
  }

  private fun recordReplacementResult(
    completed: MutableList<String>,
    failed: MutableList<String>,
    reasons: MutableSet<String>,
    pending: PendingContact,
    applied: Boolean
  ) {
    if (applied) {
      completed += pending.contactId
    } else {
      pending.built.simNote?.let { reasons += it }
      failed += pending.contactId
    }
  }

  private fun resultMap(
    completed: List<String>,
    failed: List<String>,
    failedReasons: Collection<String> = emptyList()
  ): Map<String, Any> = mapOf(
    "changed" to completed.size,
    "completedContactIds" to completed,
    "failedContactIds" to failed,
    // Why the failed contacts did not change.
    "failedReasons" to failedReasons.toList()
  )

  private fun describe(error: Exception): String {
    val message = error.message?.trim().orEmpty()
    return message.ifEmpty { error.javaClass.simpleName }
  }

  /** One requested replacement is usable when it names a `from` or a `phoneId`. */
  private fun isUsableReplacement(replacement: Map<String, String>): Boolean {
    // A replacement with a blank `to` is ignored, and so is one with neither a non-blank `from`
    // nor a phoneId.
    val to = replacement["to"]?.trim().orEmpty()
    if (to.isEmpty()) return false
    val from = replacement["from"]
    val phoneId = replacement["phoneId"]?.trim().orEmpty()
    return !from.isNullOrBlank() || phoneId.isNotEmpty()
  }

  private fun isSimAccount(accountType: String?): Boolean {
    // Case-insensitive substring test on the account type. A null or empty type is never a SIM
    // account.
    val normalized = accountType?.lowercase().orEmpty()
    return normalized.isEmpty().not() && (
      normalized.contains(".sim") ||
        normalized == "com.android.sim" ||
        normalized.contains("contact.sim")
      )
  }

  /**
   * Plans the provider operations that update or delete the matching phone
   * rows of one contact, together with the SIM writes and the copies that
   * stand in where a row cannot be changed in place. Nothing is applied here.
   */
  private fun buildOpsForContact(
    contactId: String,
    replacements: List<Map<String, String>>,
    rows: List<PhoneRow>,
    simRecords: Map<String, SimRecordRef>
  ): BuiltOps {
    val ops = mutableListOf<ContentProviderOperation>()
    val keepOldOps = mutableListOf<ContentProviderOperation>()
    val removed = mutableSetOf<String>()
    val requiredNumbers = mutableListOf<Pair<String, String>>() // number, kept old number ("" = none)
    val fallbackNumbers = mutableListOf<Pair<String, String>>()
    val simWrites = mutableListOf<SimWrite>()
    val simFallbackNumbers = mutableListOf<Pair<String, String>>()
    var simNote: String? = null
    var contactDisplayName = ""
    var applied = 0

    for (replacement in replacements) {
      if (!isUsableReplacement(replacement)) continue
      val from = replacement["from"] ?: ""
      val to = replacement["to"]?.trim().orEmpty()
      val phoneId = replacement["phoneId"]?.trim().orEmpty()
      if (contactDisplayName.isBlank()) {
        contactDisplayName = replacement["name"]?.trim().orEmpty()
      }
      val fromDigits = nationalDigits(from)
      val toDigits = nationalDigits(to)
      // The seven-digit form comes from the new number, or from the old one when the new number
      // has none.
      val toSeven = localSevenOf(toDigits).ifEmpty { localSevenOf(fromDigits) }
      val restoring = isRestoreReplacement(fromDigits, toDigits)
      // "Keep the old number as a second phone".
      val keepOld = replacement["keepOld"]?.trim().equals("true", ignoreCase = true)
      // Rows removed by earlier replacements of this contact are excluded, so no row is updated or
      // deleted twice within one contact's operations.
      val matching = rows.filter {
        !removed.contains(it.id) && rowMatchesReplacement(it, phoneId, fromDigits, toDigits, toSeven)
      }

      // The contact already carries the new number: counted as done, unless
      // the old number is still there and has to move.
      if (!restoring && toDigits.isNotEmpty() && rows.any { sameNational(it.digits, toDigits) }) {
        val unmovedSourceLeft = fromDigits.isNotEmpty() && !sameNational(fromDigits, toDigits) &&
          rows.any { sameNational(it.digits, fromDigits) }
        if (!unmovedSourceLeft || keepOld) {
          applied += 1
          continue
        }
      }

      // A restore also rewrites the SIM record holding the number, when the
      // new number fits the record.
      var simWriteQueued = false
      if (restoring) {
        val ref = findSimRecord(simRecords, fromDigits, toSeven)
        val sanitized = sanitizeSimNumber(to)
        if (ref != null && sanitized.length <= ref.phoneNumberMaxLength) {
          simWrites.add(SimWrite(ref, sanitized))
          simWriteQueued = true
        }
      }

      if (matching.isEmpty() && !restoring) {
        // No row carries the old number: the new one goes on a copy.
        if (contactDisplayName.isBlank()) {
          contactDisplayName = rows.firstOrNull()?.displayName.orEmpty()
        }
        // The pair is (new number, old number). The copy stores the old number as a second phone
        // whenever it is not blank.
        requiredNumbers.add(to to from)
        applied += 1
        continue
      }

      // Restoring a seven-digit number takes the else branch below. Every other case updates a
      // primary row.
      var writable = matching.filter { !it.isSim }
      val simRows = matching.filter { it.isSim }
      // SIM rows are marked removed so the seven-digit sweep below and later replacements skip
      // them.
      for (row in simRows) removed.add(row.id)
      // SIM rows are not edited through the contacts provider: look for the
      // same number on other, writable contacts instead.
      if (writable.isEmpty() && (restoring || simRows.isNotEmpty())) {
        writable = findWritableRowsForNumber(fromDigits, toSeven)
          .filter { !removed.contains(it.id) && !it.isSim }
      }

      val touchedRawContacts = linkedSetOf<String>()
      var destinationRawContactId: String? = null
      var keptOldPresent = false
      var nextApplied = applied
      if (writable.isNotEmpty()) {
        if (!restoring || toSeven.length != 7) {
          // Update the best matching row to the new number; the other matches
          // are folded into it or updated in their own raw contact.
          val primary = writable.firstOrNull {
            isPrefixedLocal(it.digits, toSeven) || sameNational(it.digits, fromDigits)
          } ?: writable.first()
          removed.add(primary.id)
          ops.add(updatePhoneOp(primary.id, to))
          touchedRawContacts.add(primary.rawContactId)
          destinationRawContactId = primary.rawContactId

          for (row in writable) {
            if (row.id == primary.id) continue
            removed.add(row.id)
            // With keepOld, a row that already holds the plain seven-digit number is left alone
            // and stands in for the kept number, so no extra row is inserted below.
            if (keepOld && toSeven.length == 7 && sameNational(row.digits, toSeven)) {
              keptOldPresent = true
              continue
            }
            // In the primary's own raw contact a second match would become a duplicate, so it is
            // deleted. In any other raw contact it is updated, so each linked raw contact carries
            // the new number.
            if (row.rawContactId == primary.rawContactId) {
              ops.add(deletePhoneOp(row.id))
            } else {
              ops.add(updatePhoneOp(row.id, to))
              touchedRawContacts.add(row.rawContactId)
            }
          }
          if (!restoring) {
            if (contactDisplayName.isBlank()) contactDisplayName = primary.displayName
            // This copy is only used when the provider batch for this contact fails, through
            // applyBuilt.
            val keptOld = if (keepOld && from.isNotBlank()) from else ""
            fallbackNumbers.add(to to keptOld)
          }
          nextApplied = applied + 1
        } else {
          // Restoring a seven-digit number: when it is already present, only
          // the prefixed forms are removed; otherwise one row is rewritten.
          val localPresent = writable.any { sameNational(it.digits, toSeven) } ||
            rows.any { !it.isSim && !removed.contains(it.id) && sameNational(it.digits, toSeven) }
          val prefixed = writable.filter { isPrefixedLocal(it.digits, toSeven) }
          if (localPresent && prefixed.isNotEmpty()) {
            for (row in prefixed) {
              removed.add(row.id)
              ops.add(deletePhoneOp(row.id))
              touchedRawContacts.add(row.rawContactId)
            }
            for (row in writable) {
              if (!removed.contains(row.id) && sameNational(row.digits, toSeven)) {
                removed.add(row.id)
              }
            }
          } else if (!localPresent) {
            val primary = writable.firstOrNull {
              isPrefixedLocal(it.digits, toSeven) || sameNational(it.digits, fromDigits)
            } ?: writable.first()
            removed.add(primary.id)
            ops.add(updatePhoneOp(primary.id, to))
            touchedRawContacts.add(primary.rawContactId)
            for (row in writable) {
              if (row.id == primary.id) continue
              removed.add(row.id)
              if (row.rawContactId != primary.rawContactId && !restoring) {
                ops.add(updatePhoneOp(row.id, to))
                touchedRawContacts.add(row.rawContactId)
              } else {
                ops.add(deletePhoneOp(row.id))
              }
            }
          }
          nextApplied = applied + 1
        }
      } else if (!restoring && simRows.isNotEmpty()) {
        // Only SIM rows hold the number: write the SIM record, or fall back to
        // a copy when it cannot take the new number.
        if (contactDisplayName.isBlank()) contactDisplayName = simRows.first().displayName
        val ref = findSimRecord(simRecords, fromDigits, toSeven)
        val sanitized = sanitizeSimNumber(to)
        // A SIM record only takes numbers within its maximum length. Otherwise, or with no record
        // found, a new contact holding the number stands in.
        if (ref != null && sanitized.length <= ref.phoneNumberMaxLength) {
          simWrites.add(SimWrite(ref, sanitized))
          // This copy is only used when some SIM write of this contact fails; see applyExtras.
          simFallbackNumbers.add(to to from)
        } else {
          if (!simWritesSupported()) {
            simNote = "Contacts stored on the SIM can only be changed on Android 12 or newer."
          }
          requiredNumbers.add(to to from)
        }
        nextApplied = applied + 1
      } else if (restoring && simRows.isNotEmpty()) {
        // A restore whose number sits only on SIM rows counts as applied here; the SIM write
        // queued above carries the change when a record was found.
        nextApplied = applied + 1
      }

      // The SIM write counts only when nothing else counted this replacement, so one replacement
      // adds at most one to applied.
      if (simWriteQueued && nextApplied == applied) {
        // The SIM record alone carries the replacement.
        nextApplied += 1
      }

      // Other non-SIM rows with the same seven-digit number, plain or behind a
      // migration prefix.
      if (toSeven.length == 7) {
        for (row in rows) {
          if (removed.contains(row.id) || row.isSim) continue
          if (!isPrefixedLocal(row.digits, toSeven) && !sameNational(row.digits, toSeven)) continue
          removed.add(row.id)
          // With keepOld or while restoring, a row holding the plain seven-digit number stays as
          // it is and counts as the kept old number. Prefixed forms are always handled.
          if ((!keepOld && !restoring) || !sameNational(row.digits, toSeven)) {
            if (restoring && isPrefixedLocal(row.digits, toSeven)) {
              ops.add(deletePhoneOp(row.id))
              touchedRawContacts.add(row.rawContactId)
            } else if (touchedRawContacts.contains(row.rawContactId)) {
              ops.add(deletePhoneOp(row.id))
            } else {
              ops.add(updatePhoneOp(row.id, to))
              touchedRawContacts.add(row.rawContactId)
            }
          } else {
            keptOldPresent = true
          }
        }
      }

      val destination = destinationRawContactId
      // The kept-old row is only planned when a writable row was updated in the first branch, the
      // old number is not blank, its seven-digit form is known and no row already holds it.
      if (keepOld && !restoring && destination != null && from.isNotBlank() &&
        toSeven.length == 7 && !keptOldPresent
      ) {
        keepOldOps.add(insertKeptOldOp(destination, from))
      }

      // Marks every changed raw contact dirty.
      for (rawContactId in touchedRawContacts) {
        ops.add(
          ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
            .withSelection("${ContactsContract.RawContacts._ID}=?", arrayOf(rawContactId))
            .withValue(ContactsContract.RawContacts.DIRTY, 1)
            .build()
        )
      }
      // applied only moves here. A replacement that found no writable row, SIM row or SIM record
      // adds nothing, and a contact left at zero is reported failed.
      applied = nextApplied
    }

    val hasCopies = requiredNumbers.isNotEmpty() || fallbackNumbers.isNotEmpty() ||
      simFallbackNumbers.isNotEmpty()
    // The name comes from the request, then the first row's display name. The provider is only
    // queried when a copy will actually be made.
    var copyName = contactDisplayName.ifBlank { rows.firstOrNull()?.displayName.orEmpty() }
    if (copyName.isBlank() && hasCopies) {
      copyName = loadDisplayNames(listOf(contactId))[contactId].orEmpty()
    }
    val requiredCopy = if (requiredNumbers.isEmpty()) null else PhoneCopy(copyName, requiredNumbers)
    val fallbackCopy = if (fallbackNumbers.isEmpty()) null else PhoneCopy(copyName, fallbackNumbers)
    val simFallbackCopy = if (simFallbackNumbers.isEmpty()) null else PhoneCopy(copyName, simFallbackNumbers)

    return BuiltOps(ops, keepOldOps, applied, requiredCopy, fallbackCopy, simWrites, simFallbackCopy, simNote)
  }

  // MARK: - Restoring a migrated number

  /**
   * True when the new number has seven digits and the old one is a nine-digit
   * number starting with a migration prefix.
   */
  private fun isRestoreReplacement(fromDigits: String, toDigits: String): Boolean {
    // Any seven-digit new number counts, whether or not it equals the old number's last seven
    // digits; only the old number's length and prefix decide.
    if (toDigits.length != 7) return false
    val source = localSevenOf(fromDigits)
    if (source.length == 7 && source == toDigits && fromDigits.length == 9) {
      return MIGRATION_PREFIXES.contains(fromDigits.substring(0, 2))
    }
    return fromDigits.length == 9 && MIGRATION_PREFIXES.contains(fromDigits.substring(0, 2))
  }

  private fun deletePhoneOp(dataId: String): ContentProviderOperation =
    ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
      .withSelection("${ContactsContract.Data._ID}=?", arrayOf(dataId))
      .build()

  private fun updatePhoneOp(dataId: String, number: String): ContentProviderOperation =
    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
      .withSelection("${ContactsContract.Data._ID}=?", arrayOf(dataId))
      .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
      .build()

  /**
   * Looks up, through the phone filter, non-SIM phone rows on any contact that
   * carry the old number or the seven-digit number, plain or behind a
   * migration prefix.
   */
  private fun findWritableRowsForNumber(fromDigits: String, toSeven: String): List<PhoneRow> {
    val candidates = linkedSetOf<String>()
    if (fromDigits.isNotEmpty()) candidates.add(fromDigits)
    if (toSeven.length == 7) {
      for (prefix in MIGRATION_PREFIXES) candidates.add("$prefix$toSeven")
    }

    val contentResolver = resolver
    data class Found(
      val id: String,
      val rawContactId: String,
      val contactId: String,
      val digits: String
    )
    val foundById = linkedMapOf<String, Found>()
    for (candidate in candidates) {
      val cursor = contentResolver.query(
        Uri.withAppendedPath(
          ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
          Uri.encode(candidate)
        ),
        arrayOf(
          ContactsContract.CommonDataKinds.Phone._ID,
          ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
          ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
          ContactsContract.CommonDataKinds.Phone.NUMBER
        ),
        null,
        null,
        null
      ) ?: continue
      cursor.use {
        val idColumn = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID)
        val rawColumn = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
        val contactColumn = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        val numberColumn = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        while (it.moveToNext()) {
          val dataId = it.getString(idColumn) ?: continue
          val rawContactId = it.getString(rawColumn) ?: continue
          val contactId = it.getString(contactColumn) ?: continue
          val number = if (numberColumn >= 0) it.getString(numberColumn).orEmpty() else ""
          val digits = nationalDigits(number)
          // The phone filter URI can match loosely, so only rows whose normalized digits equal the
          // old number, or the seven-digit number plain or prefixed, are kept.
          val servesThisNumber = fromDigits == digits ||
            isPrefixedLocal(digits, toSeven) ||
            sameNational(digits, toSeven)
          if (!servesThisNumber) continue
          foundById.putIfAbsent(dataId, Found(dataId, rawContactId, contactId, digits))
        }
      }
    }
    if (foundById.isEmpty()) return emptyList()

    // Account types are read afterwards, only to drop rows that belong to SIM accounts.
    val accountsByRaw = loadRawAccountTypes(foundById.values.map { it.rawContactId }.toSet())
    val namesByContact = loadDisplayNames(foundById.values.map { it.contactId }.distinct())
    val rows = mutableListOf<PhoneRow>()
    for (found in foundById.values) {
      val accountType = accountsByRaw[found.rawContactId].orEmpty()
      // Rows stored on the SIM are left out.
      if (isSimAccount(accountType)) continue
      rows.add(
        PhoneRow(
          id = found.id,
          rawContactId = found.rawContactId,
          digits = found.digits,
          accountType = accountType,
          isSim = false,
          displayName = namesByContact[found.contactId].orEmpty()
        )
      )
    }
    return rows
  }

  private fun insertKeptOldOp(rawContactId: String, from: String): ContentProviderOperation =
    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
      .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
      .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
      .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, from)
      .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
      .build()

  /**
   * Creates a new contact holding the copied numbers: the fallback used where
   * the existing contact could not be changed in place.
   */
  private fun applyPhoneCopy(copy: PhoneCopy, reasons: MutableSet<String>): Boolean {
    // The raw contact is created before any number. A name that cannot be saved is only reported
    // and does not fail the copy.
    if (copy.numbers.isEmpty()) return false
    val rawContactId = insertRawContact(reasons) ?: return false

    if (copy.displayName.isNotBlank() && !insertName(rawContactId, copy.displayName)) {
      reasons += "Saved the number but could not save the name ${copy.displayName}."
    }
    var stored = 0
    for ((number, keptOld) in copy.numbers) {
      if (insertPhone(rawContactId, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, reasons)) {
        stored += 1
      }
      // Best-effort extra, like the in-place path.
      if (keptOld.isNotBlank()) {
        insertPhone(rawContactId, keptOld, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, reasons)
      }
    }
    // Only the main numbers count here; kept-old rows do not keep an otherwise empty contact.
    if (stored == 0) {
      // Nothing of the number was stored: the empty card must not survive.
      try {
        resolver.delete(
          ContactsContract.RawContacts.CONTENT_URI,
          "${ContactsContract.RawContacts._ID}=?",
          arrayOf(rawContactId)
        )
      } catch (_: Exception) {
      }
      return false
    }
    return true
  }

  /** Names a raw contact, trying the given-name column first, then the display name. */
  private fun insertName(rawContactId: String, name: String): Boolean {
    val columns = listOf(
      ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
      ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
    )
    for (column in columns) {
      try {
        val values = ContentValues().apply {
          put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
          put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
          put(column, name)
        }
        if (resolver.insert(ContactsContract.Data.CONTENT_URI, values) != null) return true
      } catch (_: Exception) {
      }
    }
    return false
  }

  private fun insertRawContact(reasons: MutableSet<String>): String? {
    val contentResolver = resolver
    // An account-less (local) raw contact is tried first, then the writable
    // accounts in turn.
    var lastFailure = "the provider returned no row"
    // A null account type and name give an account-less raw contact, tried before any account.
    for (account in listOf<Pair<String?, String?>>(null to null) + writableAccounts()) {
      try {
        val values = ContentValues().apply {
          put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.first)
          put(ContactsContract.RawContacts.ACCOUNT_NAME, account.second)
        }
        val uri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values)
        uri?.lastPathSegment?.takeIf { it.isNotEmpty() }?.let { return it }
      } catch (error: Exception) {
        lastFailure = describe(error)
      }
    }
    reasons += "Could not create a contact on the phone: $lastFailure"
    return null
  }

  /**
   * The non-SIM accounts holding the most raw contacts, at most two, most
   * used first. Cached after the first lookup.
   */
  private var cachedWritableAccounts: List<Pair<String, String?>>? = null

  private fun writableAccounts(): List<Pair<String, String?>> {
    cachedWritableAccounts?.let { return it }
    val found = linkedMapOf<Pair<String, String?>, Int>() // account → how many raw contacts it holds
    try {
      resolver
        .query(
          ContactsContract.RawContacts.CONTENT_URI,
          arrayOf(ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME),
          null,
          null,
          null
        )
        ?.use { cursor ->
          val typeColumn = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE)
          val nameColumn = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME)
          while (cursor.moveToNext()) {
            val accountType = cursor.getString(typeColumn)
            // Null or empty account types are skipped here, since the account-less write is always
            // tried first.
            if (accountType.isNullOrEmpty() || isSimAccount(accountType)) continue
            val key = accountType to cursor.getString(nameColumn)
            found[key] = (found[key] ?: 0) + 1
          }
        }
    } catch (_: Exception) {
      // No accounts visible: the caller falls back to an account-less write.
    }
    val accounts = found.entries
      .sortedByDescending { it.value }
      .map { it.key }
      .take(2)
    // An empty result is cached too, so a failed lookup is not retried for this module instance.
    cachedWritableAccounts = accounts
    return accounts
  }

  private fun insertPhone(rawContactId: String, number: String, type: Int, reasons: MutableSet<String>): Boolean {
    return try {
      val values = ContentValues().apply {
        put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
        put(ContactsContract.CommonDataKinds.Phone.TYPE, type)
      }
      if (resolver.insert(ContactsContract.Data.CONTENT_URI, values) == null) {
        reasons += "The phone would not accept the number $number."
        false
      } else {
        true
      }
    } catch (error: Exception) {
      reasons += "Could not save the new number on the phone: ${describe(error)}"
      false
    }
  }

  private data class PhoneRow(
    val id: String,
    val rawContactId: String,
    val digits: String,
    val accountType: String,
    val isSim: Boolean,
    val displayName: String
  )

  private data class RawPhone(
    val id: String,
    val rawContactId: String,
    val contactId: String,
    val digits: String
  )

  private data class PhoneCopy(val displayName: String, val numbers: List<Pair<String, String>>)

  /**
   * One contact's planned work: provider operations, the extra rows written
   * after them, the SIM writes (which go through the SIM provider, not the
   * contacts batches) and the copies that stand in on failure.
   */
  private data class BuiltOps(
    val ops: List<ContentProviderOperation>,
    val keepOldOps: List<ContentProviderOperation> = emptyList(),
    val appliedReplacements: Int,
    val requiredCopy: PhoneCopy? = null,
    val fallbackCopy: PhoneCopy? = null,
    val simWrites: List<SimWrite> = emptyList(),
    val simFallbackCopy: PhoneCopy? = null,
    val simNote: String? = null
  )

  /** One contact's share of a batch, with its planned operations. */
  private data class PendingContact(val contactId: String, val built: BuiltOps)

  /** Reads the phone rows of the given contacts, with account type and display name. */
  private fun loadPhoneRowsForContacts(contactIds: List<String>): Map<String, MutableList<PhoneRow>> {
    val result = mutableMapOf<String, MutableList<PhoneRow>>()
    if (contactIds.isEmpty()) return result

    val contentResolver = resolver
    val namesByContact = loadDisplayNames(contactIds)
    val rawRows = mutableListOf<RawPhone>()
    val rawIds = linkedSetOf<String>()

    /**
     * Each chunk binds one placeholder per contact id, plus the MIME type argument.
     */
    for (chunk in contactIds.chunked(200)) {
      val placeholders = chunk.joinToString(",") { "?" }
      val selection =
        "${ContactsContract.Data.CONTACT_ID} IN ($placeholders) AND " +
          "${ContactsContract.Data.MIMETYPE}=?"
      val args = (chunk + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).toTypedArray()
      contentResolver
        .query(
          ContactsContract.Data.CONTENT_URI,
          arrayOf(
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER
          ),
          selection,
          args,
          null
        )
        ?.use { cursor ->
          val idColumn = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID)
          val rawColumn =
            cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
          val contactColumn =
            cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
          val numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
          while (cursor.moveToNext()) {
            val contactId = cursor.getString(contactColumn) ?: continue
            val rawContactId = cursor.getString(rawColumn) ?: continue
            val number = if (numberColumn < 0) "" else cursor.getString(numberColumn).orEmpty()
            rawIds.add(rawContactId)
            rawRows.add(RawPhone(cursor.getString(idColumn), rawContactId, contactId, nationalDigits(number)))
          }
        }
    }

    val accountsByRaw = loadRawAccountTypes(rawIds)
    for (row in rawRows) {
      val accountType = accountsByRaw[row.rawContactId].orEmpty()
      val phoneRow = PhoneRow(
        id = row.id,
        rawContactId = row.rawContactId,
        digits = row.digits,
        accountType = accountType,
        isSim = isSimAccount(accountType),
        displayName = namesByContact[row.contactId].orEmpty()
      )
      result.getOrPut(row.contactId) { mutableListOf() }.add(phoneRow)
    }
    return result
  }

  private fun loadDisplayNames(contactIds: List<String>): Map<String, String> {
    val result = mutableMapOf<String, String>()
    val contentResolver = resolver
    for (chunk in contactIds.chunked(200)) {
      val placeholders = chunk.joinToString(",") { "?" }
      contentResolver
        .query(
          ContactsContract.Contacts.CONTENT_URI,
          arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
          "${ContactsContract.Contacts._ID} IN ($placeholders)",
          chunk.toTypedArray(),
          null
        )
        ?.use { cursor ->
          val idColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
          val nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
          while (cursor.moveToNext()) {
            val contactId = cursor.getString(idColumn) ?: continue
            // Names are trimmed, and blank names are left out of the map, so callers see a missing
            // entry.
            val name = if (nameColumn < 0) "" else cursor.getString(nameColumn).orEmpty().trim()
            if (name.isNotEmpty()) result[contactId] = name
          }
        }
    }
    return result
  }

  private fun loadRawAccountTypes(rawIds: Collection<String>): Map<String, String> {
    val result = mutableMapOf<String, String>()
    if (rawIds.isEmpty()) return result
    val contentResolver = resolver
    for (chunk in rawIds.toList().chunked(200)) {
      val placeholders = chunk.joinToString(",") { "?" }
      contentResolver
        .query(
          ContactsContract.RawContacts.CONTENT_URI,
          arrayOf(
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE
          ),
          "${ContactsContract.RawContacts._ID} IN ($placeholders)",
          chunk.toTypedArray(),
          null
        )
        ?.use { cursor ->
          val idColumn = cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID)
          val accountColumn =
            cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)
          while (cursor.moveToNext()) {
            val id = cursor.getString(idColumn) ?: continue
            // A raw contact with no readable account type gets "", which is never treated as SIM.
            result[id] = if (accountColumn < 0) "" else cursor.getString(accountColumn).orEmpty()
          }
        }
    }
    return result
  }

  // MARK: - Number normalization

  /**
   * The digits of a number without formatting, leading "00" pairs and the
   * 220 country code (with a following trunk zero).
   */
  private fun nationalDigits(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return ""
    val plus = trimmed.startsWith("+")
    var digits = trimmed.filter { it.isDigit() }
    var wasDoubleZero = false
    // Every leading "00" pair goes. Example: "00220 1234567" gives "2201234567", and the double
    // zero then allows the 220 to be dropped, giving "1234567".
    while (digits.startsWith("00")) {
      digits = digits.drop(2)
      wasDoubleZero = true
    }
    // Without a "+" or a "00", the 220 is only dropped at lengths 10 or 12. Example: "2201234567"
    // becomes "1234567", but "22012345" (8 digits) is kept as is.
    if (digits.startsWith("220") && (plus || wasDoubleZero || digits.length == 10 || digits.length == 12)) {
      digits = digits.drop(3)
      // Example: "+220 0 1234567" filters to "22001234567", loses "220" to give "01234567", then
      // loses the zero to give "1234567".
      if (digits.startsWith("0")) digits = digits.drop(1)
    }
    return digits
  }

  /**
   * The number itself when it has seven digits, the seven digits after the
   * prefix when it is a nine-digit number with a migration prefix, else "".
   */
  private fun localSevenOf(digits: String): String = when {
    digits.length == 7 -> digits
    // Example: a nine-digit number whose first two digits are a migration prefix yields its last
    // seven digits. Eight digits, or nine with another start, yield "".
    digits.length == 9 && MIGRATION_PREFIXES.contains(digits.substring(0, 2)) -> digits.substring(2)
    else -> ""
  }

  /**
   * Empty digits never match anything, including other empty digits.
   */
  private fun sameNational(left: String, right: String): Boolean =
    left.isNotEmpty() && left == right

  /** A nine-digit number made of a migration prefix and this seven-digit number. */
  private fun isPrefixedLocal(rowDigits: String, seven: String): Boolean =
    seven.length == 7 && rowDigits.length == 9 &&
      MIGRATION_PREFIXES.contains(rowDigits.substring(0, 2)) &&
      rowDigits.substring(2) == seven

  /** Whether a phone row is one the requested replacement applies to. */
  private fun rowMatchesReplacement(
    row: PhoneRow,
    phoneId: String,
    fromDigits: String,
    toDigits: String,
    localSeven: String
  ): Boolean {
    // A phoneId match wins outright. Rows already carrying the new number also match, so they fold
    // into the primary row.
    if (phoneId.isNotEmpty() && row.id == phoneId) return true
    if (sameNational(row.digits, fromDigits) || sameNational(row.digits, toDigits)) return true
    if (isPrefixedLocal(row.digits, fromDigits) || isPrefixedLocal(row.digits, toDigits)) return true
    if (localSeven.length == 7) {
      // The same seven-digit number, plain or behind a migration prefix.
      if (isPrefixedLocal(row.digits, localSeven) || sameNational(row.digits, localSeven)) {
        return true
      }
    }
    return false
  }

  companion object {
    private const val MAX_BATCH_OPS = 400

    /** The two-digit prefixes that turn a seven-digit number into a nine-digit one, in lookup order. */
    private val MIGRATION_PREFIXES = listOf("22", "33")
  }

}

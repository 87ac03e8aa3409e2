/*
 * Builds the device's contact list from two ContactsContract queries, phone rows and then email
 * rows, on the IO dispatcher because content resolver queries block. Both passes merge into one
 * map keyed by contact id, whose values are three-slot arrays of name, phone and email. For each
 * slot, the first non-blank value read is kept and later rows never overwrite it. A final pass
 * drops entries with no name, or with neither phone nor email, and sorts the rest by lowercased
 * name.
 */
package com.fenritra.terminarz.data.repo

import android.content.Context
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wbudowane kontakty telefonu (ContactsContract). Zwraca telefon + e-mail (pierwszy z każdego). */
object DeviceContacts {

    suspend fun load(context: Context): List<DeviceContact> = withContext(Dispatchers.IO) {
        val cr = context.contentResolver
        // contactId -> [name, phone, email]
        val map = linkedMapOf<Long, Array<String?>>()

        // A null cursor skips this pass, so the email pass still adds whatever it finds.
        cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { c ->
            val iId = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val iName = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val iNum = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (c.moveToNext()) {
                val id = c.getLong(iId)
                // getOrPut makes every row of one contact write into the same array, so a contact
                // with three numbers keeps only the first non-blank one read.
                val entry = map.getOrPut(id) { arrayOfNulls<String?>(3) }
                if (entry[0].isNullOrBlank()) entry[0] = c.getString(iName)
                // Only plain spaces are stripped, so "600 100 200" becomes "600100200" while
                // dashes or parentheses stay.
                if (entry[1].isNullOrBlank()) entry[1] = c.getString(iNum)?.replace(" ", "")
            }
        }

        cr.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.ADDRESS
            ),
            null, null, null
        )?.use { c ->
            val iId = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
            val iName = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)
            val iMail = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS)
            while (c.moveToNext()) {
                val id = c.getLong(iId)
                val entry = map.getOrPut(id) { arrayOfNulls<String?>(3) }
                // The name is filled here only for contacts that had no phone row, or whose phone
                // rows gave a blank name.
                if (entry[0].isNullOrBlank()) entry[0] = c.getString(iName)
                if (entry[2].isNullOrBlank()) entry[2] = c.getString(iMail)
            }
        }

        // For example, a name of "  " with phone "600100200" gives a blank trimmed name and is
        // dropped, and a named contact with neither phone nor email is dropped too.
        map.values.mapNotNull { e ->
            val name = e[0]?.trim().orEmpty()
            val phone = e[1]
            val email = e[2]
            if (name.isBlank()) null
            else if (phone.isNullOrBlank() && email.isNullOrBlank()) null
            else DeviceContact(name, phone, email)
        }.sortedBy { it.name.lowercase() }
    }
}

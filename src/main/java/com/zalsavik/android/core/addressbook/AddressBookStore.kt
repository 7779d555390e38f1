/*
 * Keeps address book entries in memory as a StateFlow and mirrors every change to a SecureStore
 * file as a JSON list under a single key. ensure must run first: it opens the store once and loads
 * the saved list. Until then, add, rename and remove update only the flow and write nothing.
 */
package com.zalsavik.android.core.addressbook

import android.content.Context
import com.zalsavik.android.core.storage.SecureStore
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object AddressBookStore {
    private const val KEY = "addressbook.entries"

    private val json = Json { ignoreUnknownKeys = true }

    private val _entries = MutableStateFlow<List<AddressBookEntry>>(emptyList())
    val entries: StateFlow<List<AddressBookEntry>> = _entries

    private var store: SecureStore? = null

    fun ensure(context: Context) {
        if (store != null) return
        val s = SecureStore(context.applicationContext, "zalsavik_addressbook")
        store = s
        // Missing or unreadable JSON gives an empty list instead of an exception.
        _entries.value = runCatching {
            s.get(KEY)?.let { json.decodeFromString(ListSerializer(AddressBookEntry.serializer()), it) }
        }.getOrNull() ?: emptyList()
    }

    fun add(label: String, code: String, kind: String?) {
        val entry = AddressBookEntry(
            id = UUID.randomUUID().toString(),
            label = label.trim(),
            code = code.trim().uppercase(),
            kind = kind,
            createdAt = System.currentTimeMillis() / 1000.0,
        )
        persist(_entries.value + entry)
    }

    fun rename(id: String, label: String) {
        persist(_entries.value.map { if (it.id == id) it.copy(label = label.trim()) else it })
    }

    fun remove(id: String) {
        persist(_entries.value.filterNot { it.id == id })
    }

    /**
     * Matching ignores case, and when codes repeat, the earliest entry in the list wins.
     */
    fun labelFor(code: String): String? =
        _entries.value.firstOrNull { it.code.equals(code, ignoreCase = true) }?.label

    private fun persist(value: List<AddressBookEntry>) {
        // The flow is set before the write, so observers see the new list even if put fails.
        _entries.value = value
        store?.put(KEY, json.encodeToString(ListSerializer(AddressBookEntry.serializer()), value))
    }
}

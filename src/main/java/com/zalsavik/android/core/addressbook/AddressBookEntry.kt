package com.zalsavik.android.core.addressbook

import kotlinx.serialization.Serializable

// Local address book entry. Stored in its own SecureStore file (`zalsavik_addressbook`).

@Serializable
data class AddressBookEntry(
    val id: String,
    val label: String,
    val code: String,
    val kind: String? = null,
    val createdAt: Double,              // epoch seconds
)

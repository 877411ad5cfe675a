package com.synerel.two_d_admin.store

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LedgerBackendStub

/**
 * The README's example: fetches one admin's aggregated numbers from the backend's stand-in over an
 * entries file, and prints them.
 */
@RunWith(RobolectricTestRunner::class)
class LedgerDataStoreExample {
    @Test
    fun fetchAndPrint() {
        val context = RuntimeEnvironment.getApplication()
        // As the app's login would: no admin is stored when none is given.
        System.getProperty("ledger.admin")?.let {
            context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putInt("admin_id", it.toInt()).commit()
        }
        val backend = LedgerBackendStub(File(System.getProperty("ledger.entries", "stubs/entries.txt")))
        System.setProperty("ledger.base_url", backend.baseUrl)
        try {
            val date = System.getProperty("ledger.date", "2026-12-16")
            val session = System.getProperty("ledger.session", "1").toInt()
            println(runBlocking { LedgerDataStore.fetchAggregatedNumbers(context, date, session) })
        } finally {
            backend.stop()
        }
    }
}

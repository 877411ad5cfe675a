/*
 * Tests LedgerDataStore.fetchAggregatedNumbers against a local LedgerBackendStub whose entries
 * file each test writes, with the logged-in admin stored in AdminPrefs. Each test starts a fresh
 * stub and an empty cache, then checks summing, zero-padding, per-admin caching, cache clearing,
 * and that failures come back empty.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LedgerBackendStub

@RunWith(RobolectricTestRunner::class)
class LedgerDataStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val date = "2026-12-16"
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var entries: File
    private lateinit var backend: LedgerBackendStub

    @Before
    fun startBackend() {
        entries = folder.newFile("entries.txt")
        backend = LedgerBackendStub(entries)
        // Points the store at this run's stub port; the failure test rewrites this property to
        // reach a dead port or a bad path.
        System.setProperty("ledger.base_url", backend.baseUrl)
        // The cache lives in a singleton object, so without this, results from an earlier test
        // would be returned here.
        LedgerDataStore.clearAllCache()
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("ledger.base_url")
    }

    private fun login(adminId: Int?) {
        val prefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
        (if (adminId == null) prefs.remove("admin_id") else prefs.putInt("admin_id", adminId)).commit()
    }

    private fun fetch(sessionId: Int) = runBlocking { LedgerDataStore.fetchAggregatedNumbers(context, date, sessionId) }

    @Test
    fun fetchKeepsTheStoredAdminsSessionSummedAndPadded() {
        // Admin 5, session 1 gives number 7 as 100+50=150 and 123 as 20; the other admin and
        // session are dropped, and 7 comes back padded to "007".
        entries.writeText("5 1 7 100\n5 1 7 50\n5 1 123 20\n6 1 7 300\n5 2 7 80\n")
        login(5)
        assertEquals(mapOf("007" to 150, "123" to 20), fetch(1))
    }

    @Test
    fun withNoStoredAdminEveryAdminsEntriesAreSummed() {
        entries.writeText("5 1 7 100\n6 1 7 300\n6 2 7 80\n")
        login(null)
        // The 400 is 100+300 across admins 5 and 6, which the stub returns only when no admin_id
        // is sent.
        assertEquals(mapOf("007" to 400), fetch(1))
    }

    @Test
    fun cachedResultStaysUntilThatAdminsEntryIsCleared() {
        entries.writeText("5 1 7 100\n6 1 7 1\n")
        login(6)
        fetch(1)
        login(5)
        // Admin 6's cached result is not returned to admin 5, so results are cached per admin.
        assertEquals(mapOf("007" to 100), fetch(1))
        entries.writeText("5 1 7 200\n6 1 7 2\n")
        assertEquals(mapOf("007" to 100), fetch(1))
        LedgerDataStore.clearCacheForDate(date, 1, 5)
        assertEquals(mapOf("007" to 200), fetch(1))
        login(6)
        // Clearing admin 5 left admin 6's old value of 1 in place.
        assertEquals(mapOf("007" to 1), fetch(1))
    }

    @Test
    fun clearingWithAdminZeroSweepsEveryAdminOfThatSessionOnly() {
        entries.writeText("5 1 7 100\n5 12 7 10\n")
        login(5)
        fetch(1)
        fetch(12)
        login(null)
        fetch(1)
        entries.writeText("5 1 7 200\n5 12 7 20\n")
        // The two-argument call refetches session 1 for both admin 5 and no admin, while session
        // 12 keeps its cached 10 rather than 20.
        LedgerDataStore.clearCacheForDate(date, 1)
        assertEquals(mapOf("007" to 200), fetch(1))
        login(5)
        assertEquals(mapOf("007" to 200), fetch(1))
        assertEquals(mapOf("007" to 10), fetch(12))
    }

    @Test
    fun clearCacheAndClearAllCacheDropEveryResult() {
        entries.writeText("5 1 7 100\n")
        login(5)
        fetch(1)
        entries.writeText("5 1 7 200\n")
        LedgerDataStore.clearCache()
        assertEquals(mapOf("007" to 200), fetch(1))
        entries.writeText("5 1 7 300\n")
        LedgerDataStore.clearAllCache()
        assertEquals(mapOf("007" to 300), fetch(1))
    }

    @Test
    fun failedConnectionOrErrorStatusReturnsEmptyAndIsNotCached() {
        entries.writeText("5 1 7 100\n")
        login(5)
        // Binding port 0 gets a free port, and closing it at once leaves one that refuses
        // connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("ledger.base_url", "http://127.0.0.1:$closedPort/backend/")
        assertEquals(emptyMap<String, Int>(), fetch(1))
        // The stub has no handler under this path, so the server answers 404.
        System.setProperty("ledger.base_url", backend.baseUrl + "missing/")
        assertEquals(emptyMap<String, Int>(), fetch(1))
        System.setProperty("ledger.base_url", backend.baseUrl)
        assertEquals(mapOf("007" to 100), fetch(1))
    }
}

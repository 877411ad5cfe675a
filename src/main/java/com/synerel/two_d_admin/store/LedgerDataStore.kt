/*
 * Fetches per-number amounts from an HTTP backend as JSON and keeps successful results in a
 * process-wide concurrent map. The key is built from the date, the session and the admin id read
 * from shared preferences. The suspend fetch runs on the IO dispatcher and works in order: it
 * checks the cache, builds a GET URL, parses one of three response shapes into a map of
 * zero-padded numbers to amounts, and stores that map only when the backend reports success.
 * Private helpers make similar blocking GET requests for user ids and per-user totals. The clear
 * functions drop cached entries so that later fetches go back to the network.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A singleton, so every caller in the process shares one cache; ConcurrentHashMap lets coroutines
 * on several IO threads read and write it at once.
 */
object LedgerDataStore {
    // Cache key: "${date}_${sessionId}_${adminId}"
    private val cache = ConcurrentHashMap<String, Map<String, Int>>()
    
    /**
     * The getter reads the system property again on every access. The endpoint name is appended
     * directly, so the base value must end with a slash.
     */
    private val BASE_URL: String get() = System.getProperty("ledger.base_url", "https://ledger-backend.example/backend/")

    /**
     * Fetch aggregated numbers from the backend
     */
    suspend fun fetchAggregatedNumbers(
        context: Context,
        date: String,
        sessionId: Int
    ): Map<String, Int> = withContext(Dispatchers.IO) {
        // Get current admin_id
        val adminPrefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // When no admin is stored this defaults to 0, which still forms a cache key and leaves
        // admin_id out of the query.
        val adminId = adminPrefs.getInt("admin_id", 0)
        
        // Example: date "D", session 2 and admin 7 give the key "D_2_7".
        val cacheKey = "${date}_${sessionId}_$adminId"
        
        // Check cache
        cache[cacheKey]?.let {
            // A hit skips the network entirely, even when the cached map is empty.
            return@withContext it
        }
        
        val allMap = mutableMapOf<String, Int>()
        // Success is tracked apart from the map contents because a successful empty reply is
        // cached while an error reply is not.
        var succeeded = false
        try {
            val endpoint = "get_admin_aggregated_numbers.php"
            var urlStr = "$BASE_URL$endpoint"
            
            val params = mutableListOf<String>()
            // Ids of zero or below are left out, so session 0 with admin 0 requests the bare
            // endpoint.
            if (sessionId > 0) params.add("session_id=$sessionId")
            if (adminId > 0) params.add("admin_id=$adminId")
            
            if (params.isNotEmpty()) {
                urlStr += "?" + params.joinToString("&")
            }
            
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            // On any other status the map stays empty, and that empty result is not cached below.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                Log.d("LedgerDataStore", "Response: $text")
                val json = JSONObject(text)
                // A missing status, or any value other than "success", leaves succeeded false.
                if (json.has("status") && json.getString("status") == "success") {
                    succeeded = true
                    // When both data_list and data are present, only data_list is read.
                    if (json.has("data_list")) {
                        val dataArray = json.getJSONArray("data_list")
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // Padding makes short keys three characters long, so "7" becomes
                            // "007"; longer strings stay unchanged. A repeated number overwrites
                            // the earlier amount.
                            val num = item.getString("number").padStart(3, '0')
                            val amt = item.getInt("amount")
                            allMap[num] = amt
                        }
                    } else if (json.has("data")) {
                        // Try JSONObject first (key -> amount)
                        val dataObj = json.optJSONObject("data")
                        if (dataObj != null) {
                            val keys = dataObj.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val num = key.padStart(3, '0')
                                // A non-numeric value throws here and lands in the catch, so
                                // nothing is cached.
                                val amt = dataObj.getInt(key)
                                allMap[num] = amt
                            }
                        } else {
                            // Try JSONArray
                            val dataArray = json.optJSONArray("data")
                            if (dataArray != null) {
                                for (i in 0 until dataArray.length()) {
                                    val item = dataArray.getJSONObject(i)
                                    val num = item.getString("number").padStart(3, '0')
                                    val amt = item.getInt("amount")
                                    allMap[num] = amt
                                }
                            }
                        }
                    }
                }
            }
            conn.disconnect()
            
            // toMap builds a new read-only map, so the cached value is separate from the mutable
            // builder.
            val result = allMap.toMap()
            // Only a success response is cached, empty or not, until the cache is cleared. Any
            // other answer is fetched again on the next call.
            if (succeeded) cache[cacheKey] = result
            return@withContext result
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, such as a timeout or bad JSON, yields an uncached empty map, and the
            // next call tries again.
            return@withContext emptyMap<String, Int>()
        }
    }
    
    /**
     * Blocking network I/O, so on Android it must run off the main thread. Ids are added as they
     * are parsed, so an exception mid-array returns a partial list.
     */
    private fun fetchAllUsers(context: Context, date: String, sessionId: Int): List<Int> {
        val userList = ArrayList<Int>()
        try {
            val endpoint = "get_users.php"
            var urlStr = "$BASE_URL$endpoint"
            
            val params = mutableListOf<String>()
            if (sessionId > 0) params.add("session_id=$sessionId")
            if (date.isNotEmpty()) params.add("date=$date")
            
            if (params.isNotEmpty()) {
                urlStr += "?" + params.joinToString("&")
            }
            
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                if (json.has("status") && json.getString("status") == "success") {
                    // Throws when data is absent; the catch turns that into the ids gathered so
                    // far.
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val u = dataArray.getJSONObject(i)
                        userList.add(u.getInt("id"))
                    }
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return userList
    }

    @Suppress("UNUSED_PARAMETER")
    private fun fetchUserNumbers(context: Context, userId: Int, date: String, sessionId: Int): Map<String, Int> {
        val rawMap = LinkedHashMap<String, Int>()
        try {
            val endpoint = "get_user_all_numbers.php"
            // user_id is always sent, even when it is 0 or negative.
            var urlStr = "$BASE_URL$endpoint?user_id=$userId"
            if (sessionId > 0) urlStr += "&session_id=$sessionId"
            if (date.isNotEmpty()) urlStr += "&date=$date"
            
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // set timeouts
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                if (json.has("status") && json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    for (j in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(j)
                        val num = item.getString("number")
                        val amt = item.getInt("amount")
                        // Amounts for a repeated number are summed, and the keys are not padded
                        // here, so "5" and "005" stay separate. LinkedHashMap keeps the order in
                        // which numbers first appear.
                        rawMap[num] = (rawMap[num] ?: 0) + amt
                    }
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rawMap
    }

    fun clearCache() {
        cache.clear()
    }

    /**
     * Clear cache for specific date and session
     */
    fun clearCacheForDate(date: String, sessionId: Int, adminId: Int = 0) {
        // A positive admin id removes one exact key. Otherwise a prefix match applies: date "D"
        // with session 2 removes "D_2_0" and "D_2_7" but not "D_21_7", thanks to the trailing
        // underscore.
        if (adminId > 0) {
            val cacheKey = "${date}_${sessionId}_${adminId}"
            cache.remove(cacheKey)
        } else {
            // Remove all entries matching date and session (any admin)
            val keysToRemove = cache.keys.filter { it.startsWith("${date}_${sessionId}_") }
            // The keys are collected into a list first and removed afterwards.
            keysToRemove.forEach { cache.remove(it) }
        }
    }

    /**
     * Clear all ledger cache
     */
    fun clearAllCache() {
        // Same effect as clearCache: every date, session and admin entry is dropped.
        cache.clear()
    }
}

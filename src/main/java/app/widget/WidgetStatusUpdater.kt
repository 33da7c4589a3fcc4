/*
 * Does a widget broadcast's network work: for a toggle action it first clocks in or out on the
 * server, then fetches the current status, caches it in SharedPreferences and refreshes every
 * widget of the component. run fixes the order, so the fetched status reflects the toggle.
 * fetchStatus hands the JSON to storeStatus, which writes the flutter.widget_* keys. updateWidgets
 * then either delegates to the provider's onUpdate or shows an error. The PendingResult is
 * finished on every path.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.jalvenex.arbeit_tracker.ArbeitszeitWidgetProvider
import com.jalvenex.arbeit_tracker.MainActivity
import com.jalvenex.arbeit_tracker.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class WidgetStatusUpdater(
    val serverUrl: String, val action: String, val prefs: SharedPreferences,
    val authToken: String, val context: Context, val appWidgetManager: AppWidgetManager,
    val widgetComponent: ComponentName, val provider: ArbeitszeitWidgetProvider,
    val pendingResult: BroadcastReceiver.PendingResult
) : Runnable {
    /**
     * The outer finally completes the broadcast even if updating the widgets throws.
     */
    override fun run() {
        try {
            var success = false
            try {
                val baseUrl = serverUrl.trimEnd('/')
                if (action == "com.jalvenex.ACTION_TOGGLE_WORK") {
                    // If the toggle throws, fetchStatus is skipped and success stays false, so the
                    // widgets show the error state.
                    sendToggle(baseUrl)
                }
                success = fetchStatus(baseUrl)
            } catch (e: Exception) { e.printStackTrace() } finally {
                // The toggleGuard flag is cleared only for toggle runs, including ones whose
                // request failed.
                if (action == "com.jalvenex.ACTION_TOGGLE_WORK") ArbeitszeitWidgetProvider.toggleGuard.set(false)
                try { updateWidgets(success) } catch (e: Exception) { e.printStackTrace() }
            }
        } finally {
            pendingResult.finish()
        }
    }

    @Throws(Exception::class)
    private fun sendToggle(baseUrl: String) {
        // The cached working flag picks the endpoint: true posts to clock-out, while false or
        // absent posts to clock-in.
        val isCurrentlyWorking = prefs.getBoolean("flutter.widget_is_working", false)
        val toggleUrl = if (isCurrentlyWorking) "$baseUrl/api/clock-out" else "$baseUrl/api/clock-in"

        val toggleConnection = (URL(toggleUrl).openConnection() as HttpURLConnection)
        toggleConnection.apply {
            requestMethod = "POST"
            connectTimeout = 4000
            readTimeout = 4000
            setRequestProperty("Authorization", "Bearer $authToken")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
        toggleConnection.outputStream.use { it.write("{}".toByteArray()) }
        val responseCode = toggleConnection.responseCode
        // Non-2xx responses are ignored here, and the status fetch that follows decides what the
        // widget shows.
        if (responseCode in 200..299) {
            val response = BufferedReader(InputStreamReader(toggleConnection.inputStream)).use { it.readText() }
            if (org.json.JSONObject(response).optBoolean("requiresBreakPrompt", false)) {
                val mainIntent = Intent(context, MainActivity::class.java)
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // closes activities above an existing MainActivity.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(mainIntent)
            }
        }
        toggleConnection.disconnect()
    }

    @Throws(Exception::class)
    private fun fetchStatus(baseUrl: String): Boolean {
        val connection = (URL("$baseUrl/api/status").openConnection() as HttpURLConnection)
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 4000
            readTimeout = 4000
            setRequestProperty("Authorization", "Bearer $authToken")
        }
        val responseCode = connection.responseCode
        // A 200 caches the parsed status. A 401 clears the stored token and widget keys yet still
        // counts as success, so updateWidgets takes the onUpdate path rather than the error path.
        // Any other code returns false.
        val success = try { when (responseCode) {
            200 -> {
                val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                storeStatus(org.json.JSONObject(body)); true
            }
            401 -> { prefs.edit().remove("flutter.auth_token").remove("flutter.widget_is_working").remove("flutter.widget_start_time").remove("flutter.widget_target_end_time").remove("flutter.widget_today_time").apply(); true }
            else -> false
        } } finally {
            // A failing disconnect keeps the status result.
            try { connection.disconnect() } catch (e: Exception) { e.printStackTrace() }
        }
        return success
    }

    private fun storeStatus(json: org.json.JSONObject) {
        val hasActive = json.optBoolean("hasActiveSession", false)
        val activeSession = json.optJSONObject("activeSession")
        val isScheduled = activeSession?.optBoolean("isScheduled", false) ?: false
        // A scheduled session does not count as working: hasActiveSession true with isScheduled
        // true stores false.
        val isWorking = hasActive && !isScheduled
        val todayObj = json.optJSONObject("today")
        // A target plan inside the active session takes precedence over a top-level one.
        val targetPlanObj = activeSession?.optJSONObject("targetPlan") ?: json.optJSONObject("targetPlan")

        prefs.edit().apply {
            putBoolean("flutter.widget_is_working", isWorking)
            putString("flutter.widget_start_time", if (activeSession != null) parseClockIn(activeSession.optString("clockIn", "")) else "--:--")
            putString("flutter.widget_target_end_time", targetPlanObj?.optString("targetEndTimeStr", "--:--") ?: "--:--")
            // Prefers today.formatted.short. If formatted is not an object, its plain string is
            // used, and 0:00 if it or today is absent.
            putString("flutter.widget_today_time", todayObj?.optJSONObject("formatted")?.optString("short") ?: todayObj?.optString("formatted", "0:00") ?: "0:00")
            apply()
        }
    }

    // Converts the UTC clock-in timestamp to local "HH:mm", falling back to the raw time part.
    private fun parseClockIn(raw: String): String {
        if (raw.isEmpty()) return "--:--"
        return try {
            // Only the first 19 characters are parsed, so any offset is dropped and the time is
            // read as UTC. For example, T08:30:00Z becomes 10:30 on a device at UTC+2.
            val cleaned = raw.replace("Z", "+0000")
            if (cleaned.length >= 19) {
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                val date = inputFormat.parse(cleaned.substring(0, 19))
                date?.let { java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).apply { timeZone = java.util.TimeZone.getDefault() }.format(it) } ?: "--:--"
            } else if (raw.length >= 16) raw.substring(11, 16) else "--:--"
        } catch (e: Exception) { if (raw.length >= 16) raw.substring(11, 16) else "--:--" }
    }

    private fun updateWidgets(isSuccess: Boolean) {
        val allWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
        if (isSuccess) {
            provider.onUpdate(context, appWidgetManager, allWidgetIds)
        } else {
            val views = RemoteViews(context.packageName, R.layout.widget_layout).apply {
                setTextViewText(R.id.widgetStatus, "⚠️ HIBA")
                setTextColor(R.id.widgetStatus, android.graphics.Color.parseColor("#FF453A"))
            }
            // A partial update changes only the status text and its colour, leaving the widgets'
            // other views as they were.
            appWidgetManager.partiallyUpdateAppWidget(allWidgetIds, views)
        }
    }
}

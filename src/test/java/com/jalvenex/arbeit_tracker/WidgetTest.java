/*
 * Robolectric tests of ArbeitszeitWidgetProvider against a local tracker server, started by
 * reflection with a free port and token "secret". Before each test the time zone is fixed,
 * recorded statuses and the provider's toggleGuard are reset, the server URL and token are stored,
 * and one widget is placed. Tests drive the widget through redraw, an APPWIDGET_UPDATE broadcast,
 * or click, a press followed by waiting for the receiver. They then read texts from the placed
 * view. ShadowPartialUpdates applies partial updates to that view and records each status shown,
 * capturing brief states such as connecting or refreshing.
 */
package com.jalvenex.arbeit_tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.net.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowPartialUpdates.class)
public class WidgetTest {
    /**
     * The tests compare these verbatim against what the provider draws.
     */
    static final String LOGGED_OUT = "\u26aa BEJELENTKEZ\u00c9S", IDLE = "\u26aa NINCS MUNKA", WORKING = "\u25cf FOLYAMATBAN";
    static final String CONNECTING = "\u23f3 KAPCSOL\u00d3D\u00c1S...";

    /** The home screen's part that Robolectric leaves out: a partial update changes the placed views. */
    @Implements(AppWidgetManager.class)
    public static class ShadowPartialUpdates extends ShadowAppWidgetManager {
        /**
         * Static, so shared across tests; placeWidgetAndStartServer clears it.
         */
        static final List<String> statuses = new ArrayList<>();

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                // reapply changes only what these RemoteViews set on the existing view and keeps
                // the rest of the last full layout.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
                // Captures the status at each partial update, before a later full update
                // overwrites it.
                statuses.add(((TextView) getViewFor(id).findViewById(R.id.widgetStatus)).getText().toString());
            }
        }
    }

    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    private ShadowAppWidgetManager widgets;
    private int port;
    private int id;

    @Before
    public void placeWidgetAndStartServer() throws Exception {
        // The widget shows local clock times, so the zone is fixed here and restoreZone puts the
        // original back.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"));
        ShadowPartialUpdates.statuses.clear();
        // toggleGuard is static and one test sets it to true, so it is reset before each test.
        ArbeitszeitWidgetProvider.toggleGuard.set(false);
        port = freePort();
        // main gets the port and token; setup continues at once, so the server must keep serving
        // after main returns.
        Class.forName("TrackerServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port, "secret"});
        prefs.edit().putString("flutter.api_base_url", "http://127.0.0.1:" + port).putString("flutter.auth_token", "secret").commit();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = widgets.createWidgets(ArbeitszeitWidgetProvider.class, R.layout.widget_layout, 1)[0];
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static int freePort() throws Exception {
        // Port 0 picks a free loopback port and the socket closes at once, so nothing listens
        // there until something binds it; the error test uses this for an address with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private void clockInOnServer(Instant at) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/clock-in").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer secret");
        connection.setDoOutput(true);
        // The clock-in time is sent truncated to whole seconds.
        connection.getOutputStream().write(("{\"clockIn\":\"" + at.truncatedTo(ChronoUnit.SECONDS) + "\"}").getBytes());
        // Reading the response code sends the request; 200 means the server recorded the clock-in.
        assertEquals(200, connection.getResponseCode());
    }

    private View view(int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    private String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }

    /** Clicks a widget button as a user would and waits until the broadcast's pending result is finished. */
    static void click(View button) throws Exception {
        button.performClick();
        // Idling delivers the broadcast that performClick's pending intent sends to the provider.
        shadowOf(Looper.getMainLooper()).idle();
        for (var wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof ArbeitszeitWidgetProvider) {
                // Waits only on the provider's receivers; if the result is not finished within 10
                // s, the test fails with a TimeoutException.
                shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(10, TimeUnit.SECONDS);
            }
        }
    }

    private void redraw() {
        // The explicit component and the single id make the provider redraw just this widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ArbeitszeitWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onUpdateDrawsTheStoredState() {
        // Without a token the widget shows logged out and "--:--", ignoring the stored start time.
        prefs.edit().remove("flutter.auth_token").putString("flutter.widget_start_time", "08:00").commit();
        redraw();
        assertEquals(Arrays.asList(LOGGED_OUT, "--:--"), Arrays.asList(text(R.id.widgetStatus), text(R.id.widgetStart)));
        // While logged out, the start button opens MainActivity instead of toggling.
        view(R.id.widgetBtnStart).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("flutter.auth_token", "secret").commit();
        redraw();
        assertEquals(IDLE, text(R.id.widgetStatus));
        assertEquals(View.GONE, view(R.id.widgetBtnStop).getVisibility());

        // Working state shows the stored start, target end and today's total, with stop visible
        // and start hidden.
        prefs.edit().putBoolean("flutter.widget_is_working", true).putString("flutter.widget_target_end_time", "16:30")
                .putString("flutter.widget_today_time", "2:10").commit();
        redraw();
        assertEquals(Arrays.asList(WORKING, "08:00", "16:30", "2:10"), Arrays.asList(text(R.id.widgetStatus),
                text(R.id.widgetStart), text(R.id.widgetTarget), text(R.id.widgetTotal)));
        assertEquals(View.GONE, view(R.id.widgetBtnStart).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.widgetBtnStop).getVisibility());
    }

    @Test
    public void refreshFetchesStoresAndRedraws() throws Exception {
        // Two hours back, so the server's total reads 2:00; the start is expected in
        // Europe/Budapest local time.
        Instant clockIn = Instant.now().minus(2, ChronoUnit.HOURS);
        clockInOnServer(clockIn);
        click(view(R.id.widgetBtnRefresh));

        // Exactly one partial update, showing the refreshing label before the final full draw.
        assertEquals(Arrays.asList("\u23f3 FRISS\u00cdT\u00c9S..."), ShadowPartialUpdates.statuses);
        String local = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Budapest")).format(clockIn);
        assertEquals(Arrays.asList(WORKING, local, "2:00"), Arrays.asList(text(R.id.widgetStatus), text(R.id.widgetStart), text(R.id.widgetTotal)));
        // The target end comes from the server and is stored, and the widget draws that same
        // stored value.
        assertEquals(prefs.getString("flutter.widget_target_end_time", null), text(R.id.widgetTarget));
        assertTrue(text(R.id.widgetTarget).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void toggleClocksInThenOutAndDropsASecondToggle() throws Exception {
        // Clocks in and then out; each toggle shows the connecting label once and leaves the guard
        // cleared.
        click(view(R.id.widgetBtnStart));
        assertEquals(WORKING, text(R.id.widgetStatus));
        assertFalse(ArbeitszeitWidgetProvider.toggleGuard.get());
        click(view(R.id.widgetBtnStop));
        assertEquals(IDLE, text(R.id.widgetStatus));
        assertFalse(ArbeitszeitWidgetProvider.toggleGuard.get());
        assertEquals(Arrays.asList(CONNECTING, CONNECTING), ShadowPartialUpdates.statuses);

        // With the guard already set, a toggle is dropped: no connecting status and no change of
        // state. Refresh still redraws.
        ArbeitszeitWidgetProvider.toggleGuard.set(true);
        click(view(R.id.widgetBtnStart));
        assertEquals(2, ShadowPartialUpdates.statuses.size());
        click(view(R.id.widgetBtnRefresh));
        assertEquals(IDLE, text(R.id.widgetStatus));
    }

    @Test
    public void unauthorizedLogsOutAndAnUnreachableServerShowsTheError() throws Exception {
        // The server rejects the stale token, and the provider then clears the token and start
        // time and shows logged out.
        prefs.edit().putString("flutter.widget_start_time", "08:00").putString("flutter.auth_token", "stale").commit();
        redraw();
        click(view(R.id.widgetBtnRefresh));
        assertFalse(prefs.contains("flutter.auth_token") || prefs.contains("flutter.widget_start_time"));
        assertEquals(Arrays.asList(LOGGED_OUT, "--:--"), Arrays.asList(text(R.id.widgetStatus), text(R.id.widgetStart)));

        prefs.edit().putString("flutter.auth_token", "secret").putString("flutter.widget_start_time", "08:00")
                .putString("flutter.api_base_url", "http://127.0.0.1:" + freePort()).commit();
        redraw();
        click(view(R.id.widgetBtnRefresh));
        assertEquals(Arrays.asList("\u26a0\ufe0f HIBA", "08:00"), Arrays.asList(text(R.id.widgetStatus), text(R.id.widgetStart)));
    }

    @Test
    public void clockOutAfterALongSessionOpensTheApp() throws Exception {
        // Seven hours in, clocking out still ends as IDLE and also opens the app.
        clockInOnServer(Instant.now().minus(7, ChronoUnit.HOURS));
        prefs.edit().putBoolean("flutter.widget_is_working", true).commit();
        redraw();
        click(view(R.id.widgetBtnStop));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(IDLE, text(R.id.widgetStatus));
    }

    @Test
    public void withoutATokenOnlyTheLoggedOutWidgetIsDrawn() throws Exception {
        // This socket never accepts, so any connection would wait in its backlog and make accept
        // return; the timeout proves no request was made.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            prefs.edit().putString("flutter.api_base_url", "http://127.0.0.1:" + server.getLocalPort()).commit();
            redraw();
            // The token is removed after the first draw, so the actions must read it again rather
            // than reuse earlier state.
            prefs.edit().remove("flutter.auth_token").commit();
            for (String action : new String[] {"com.jalvenex.ACTION_REFRESH", "com.jalvenex.ACTION_TOGGLE_WORK"}) {
                // Refresh and toggle broadcasts without a token only redraw the logged-out widget.
                app.sendBroadcast(new Intent(action).setClass(app, ArbeitszeitWidgetProvider.class));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(LOGGED_OUT, text(R.id.widgetStatus));
            }
            server.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }
}

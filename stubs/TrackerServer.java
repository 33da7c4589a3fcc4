// Stand-in for the work-time tracker's server, which can't be had here: the calls that the home-screen
// widget makes, kept in memory with one state per token. Binds to 127.0.0.1; the day's target is 8:00.
// Run: java stubs/TrackerServer.java PORT TOKEN... [--target=H:MM]
// POST /api/clock-in takes an optional {"clockIn":"yyyy-MM-ddTHH:mm:ssZ"}, a time entered by hand.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;

public class TrackerServer {
    private static final Pattern CLOCK_IN = Pattern.compile("\"clockIn\"\\s*:\\s*\"([^\"]+)\"");

    private static final class State {
        LocalDate day = LocalDate.now();
        Duration closed = Duration.ZERO;
        Instant openSince;
    }

    private final Map<String, State> states = new HashMap<>();
    private Duration target = Duration.ofHours(8);

    public static void main(String[] args) throws IOException {
        TrackerServer server = new TrackerServer();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--target=")) {
                String[] hm = args[i].substring(9).split(":");
                server.target = Duration.ofHours(Long.parseLong(hm[0])).plusMinutes(Long.parseLong(hm[1]));
            } else {
                server.states.put(args[i], new State());
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/api/", server::handle);
        http.start();
        System.out.println("tracker server on http://127.0.0.1:" + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        State state = auth.startsWith("Bearer ") ? states.get(auth.substring(7)) : null;
        Instant now = Instant.now();
        if (state == null) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if (!state.day.equals(LocalDate.now())) {
            state.day = LocalDate.now();
            state.closed = Duration.ZERO;
        }
        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "POST /api/clock-in":
                Matcher at = CLOCK_IN.matcher(new String(exchange.getRequestBody().readAllBytes()));
                if (state.openSince != null) {
                    reply(exchange, 409, "{\"error\":\"already clocked in\"}");
                    return;
                }
                state.openSince = at.find() ? Instant.parse(at.group(1)) : now;
                reply(exchange, 200, "{\"requiresBreakPrompt\":false}");
                return;
            case "POST /api/clock-out":
                if (state.openSince == null) {
                    reply(exchange, 409, "{\"error\":\"not clocked in\"}");
                    return;
                }
                Duration session = Duration.between(state.openSince, now);
                state.closed = state.closed.plus(session);
                state.openSince = null;
                reply(exchange, 200, "{\"requiresBreakPrompt\":" + (session.compareTo(Duration.ofHours(6)) > 0) + "}");
                return;
            case "GET /api/status":
                boolean working = state.openSince != null;
                Duration worked = working ? state.closed.plus(Duration.between(state.openSince, now)) : state.closed;
                String plan = "{\"targetEndTimeStr\":\"" + (working ? DateTimeFormatter.ofPattern("HH:mm")
                        .withZone(ZoneId.systemDefault()).format(now.plus(target.minus(worked))) : "--:--") + "\"}";
                String active = working ? "{\"clockIn\":\"" + state.openSince.truncatedTo(ChronoUnit.SECONDS)
                        + "\",\"isScheduled\":false,\"targetPlan\":" + plan + "}" : "null";
                reply(exchange, 200, "{\"hasActiveSession\":" + working + ",\"activeSession\":" + active
                        + ",\"today\":{\"formatted\":{\"short\":\"" + worked.toHours() + ":"
                        + String.format("%02d", worked.toMinutesPart()) + "\"}},\"targetPlan\":" + plan + "}");
                return;
            default:
                reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

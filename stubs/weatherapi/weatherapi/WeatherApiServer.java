// Stand-in for the weather API (the real service can't be reached here): a plain HTTP server on
// 127.0.0.1 that answers the app's current-weather request from stubs/weatherapi/cities.csv.
// start() points the JVM's proxy settings at it, so the app's own URL stays as it is and no request
// leaves the machine.
package weatherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class WeatherApiServer {

    private WeatherApiServer() {
    }

    /** Starts the server on a free port of 127.0.0.1 and sends the JVM's plain HTTP through it. */
    public static HttpServer start() throws IOException {
        List<String[]> cities = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/weatherapi/cities.csv"), UTF_8)) {
            if (!line.startsWith("#") && !line.startsWith("name,")) {
                cities.add(line.split(",", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, cities));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> cities) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        int status = 404;
        String body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        // Any non-empty APPID passes here, whereas the real service also answers 401 to a key it
        // does not know.
        if (query.getOrDefault("APPID", "").isEmpty()) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
        } else {
            for (String[] city : cities) {
                // Only a bare city name matches, ignoring case, while the real service also
                // accepts a q such as name,country.
                if (city[0].equalsIgnoreCase(query.getOrDefault("q", ""))) {
                    status = 200;
                    body = weather(city);
                }
            }
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String weather(String[] city) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Sunrise and sunset are the row's fixed UTC times on today's UTC date, where the real
        // service reports the city's actual times.
        return object("cod", "200", "name", "\"" + city[0] + "\"", "dt", String.valueOf(Instant.now().getEpochSecond()),
                "sys", object("country", "\"" + city[1] + "\"",
                        "sunrise", String.valueOf(today.atTime(LocalTime.parse(city[7])).toEpochSecond(ZoneOffset.UTC)),
                        "sunset", String.valueOf(today.atTime(LocalTime.parse(city[8])).toEpochSecond(ZoneOffset.UTC))),
                "main", object("temp", city[2], "pressure", city[3], "humidity", city[4]),
                "wind", object("speed", city[5]),
                "weather", "[" + object("id", city[6]) + "]");
    }

    /** A JSON object of the given keys and raw JSON values; a key with an empty value is left out. */
    private static String object(String... keysAndValues) {
        StringJoiner members = new StringJoiner(",", "{", "}");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (!keysAndValues[i + 1].isEmpty()) {
                members.add("\"" + keysAndValues[i] + "\":" + keysAndValues[i + 1]);
            }
        }
        return members.toString();
    }
}

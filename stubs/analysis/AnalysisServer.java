// Stand-in for the analysis server behind the plugin's `endpoint`, which is not part of this repo: a
// small working replacement on the JDK's HTTP server, written from CopilotService's requests and the
// reply fields it reads. Listens on 127.0.0.1 only. Settings (system properties): port (8787),
// vale and limite (R$ per km of pickup + trip for those verdicts: 2.0 and 1.4), limit (analyses per
// device token: 100).
package analysis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalysisServer {
    private static final Locale PT_BR = new Locale("pt", "BR");

    private final double vale;
    private final double limite;
    private final int limit;
    private final HttpServer http;
    private final Map<String, Integer> analyses = new ConcurrentHashMap<>();
    private final Set<String> offerIds = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastId = new AtomicInteger();

    public AnalysisServer(int port, double vale, double limite, int limit) throws IOException {
        this.vale = vale;
        this.limite = limite;
        this.limit = limit;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        AnalysisServer server = new AnalysisServer(Integer.getInteger("port", 8787),
                Double.parseDouble(System.getProperty("vale", "2.0")),
                Double.parseDouble(System.getProperty("limite", "1.4")),
                Integer.getInteger("limit", 100));
        System.out.println("Analysis server on http://127.0.0.1:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            String apiKey = exchange.getRequestHeaders().getFirst("apikey");
            String token = exchange.getRequestHeaders().getFirst("x-device-token");
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                reply = new JSONObject().put("error", "use POST");
            } else if (apiKey == null || apiKey.isEmpty() || token == null || token.isEmpty()) {
                code = 401;
                reply = new JSONObject().put("error", "apikey and x-device-token are required");
            } else {
                reply = answer(token, new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            code = 400;
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String token, JSONObject body) throws JSONException {
        if ("accept".equals(body.optString("action"))) {
            boolean ok = offerIds.contains(body.optString("offerId"));
            return new JSONObject().put("ok", ok)
                    .put("speech", ok ? "Anotei a corrida. Boa viagem!" : "Não encontrei essa corrida para anotar.");
        }
        if (analyses.merge(token, 1, Integer::sum) > limit) {
            return new JSONObject().put("limit", true)
                    .put("speech", "Você chegou ao limite de " + limit + " análises. O automático foi desligado.");
        }
        JSONObject offer = body.optJSONObject("offer");
        if (offer == null) {
            return new JSONObject().put("speech", body.has("text")
                    ? "Li a tela e não encontrei nenhuma corrida."
                    : "Recebi a imagem da tela e não encontrei nenhuma corrida.");
        }
        double fare = offer.optDouble("fare", 0);
        double pickupKm = offer.optDouble("pickup_km", 0);
        double tripKm = offer.optDouble("trip_km", 0);
        double km = pickupKm + tripKm;
        double perKm = km > 0 ? fare / km : 0;
        String verdict = perKm >= vale ? "vale" : perKm >= limite ? "limite" : "nao_compensa";
        String lead = "vale".equals(verdict) ? "Vale a pena." : "limite".equals(verdict) ? "No limite." : "Não compensa.";
        String id = "oferta-" + lastId.incrementAndGet();
        offerIds.add(id);
        return new JSONObject().put("offerId", id).put("verdict", verdict).put("speech", String.format(PT_BR,
                "%s R$ %.2f por %.1f km até o passageiro e %.1f km de corrida, R$ %.2f por km.",
                lead, fare, pickupKm, tripKm, perKm));
    }
}

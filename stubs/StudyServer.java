// Stand-in for the study's server, which can't be had here: a small HTTPS server for tests and tries
// on this machine. Run from the project's root as `java stubs/StudyServer.java`; it listens on
// localhost:8443 with the key pair in stubs/studio.p12, whose certificate the app ships in its assets.
// It answers every URL the app names from the data files beside it and what the app sends, keeps
// participants, vaccinations, symptoms and tokens in memory, and prints one line per request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StudyServer {

    static final Path DATA = Path.of("stubs");
    static final char[] PASSWORD = "vaxeffect".toCharArray();

    // ID -> answers of the questionnaire, uid -> ID, ID -> reports
    static final Map<String, Map<String, String>> participants = new HashMap<>();
    static final Map<String, String> idByUid = new HashMap<>();
    static final Map<String, List<Map<String, String>>> reports = new HashMap<>();
    static final List<String> tokens = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DATA.resolve("studio.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StudyServer::handle);
        server.start();
        System.out.println("study server on https://localhost:8443");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String body = "";
        String id = fields.get("id");
        switch (path) {
            case "/ElencoEntiLavoro":
                body = String.join(";", lines("enti_lavoro.txt"));
                break;
            case "/ElencoVaccini":
                body = String.join(";", lines("vaccini.txt"));
                break;
            case "/MessaggioEntiLavoro":
                for (String line : lines("messaggi_enti.txt"))
                    if (line.startsWith(fields.get("ente") + ";"))
                        body = line;
                break;
            case "/Questionario":
                if (fields.get("uid") == null) {
                    status = 400;
                    break;
                }
                body = String.valueOf(participants.size() + 1);
                participants.put(body, fields);
                idByUid.put(fields.get("uid"), body);
                break;
            case "/GetIDFromUID":
                body = idByUid.getOrDefault(fields.get("uid"), "");
                if (body.isEmpty())
                    status = 404;
                break;
            case "/Vaccino":
            case "/Sintomi":
                if (!participants.containsKey(id)) {
                    status = 404;
                    break;
                }
                Map<String, String> report = new LinkedHashMap<>(fields);
                report.put("report", path.substring(1));
                reports.computeIfAbsent(id, k -> new ArrayList<>()).add(report);
                break;
            case "/UIDUpdate":
                if (fields.get("uid") == null)
                    status = 400;
                else
                    tokens.add(fields.get("uid"));
                break;
            case "/Informativa":
                body = "<html><body><h1>Informativa sulla privacy</h1>"
                        + "<p>I dati raccolti servono solo allo studio sugli effetti della vaccinazione.</p></body></html>";
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                break;
            default:
                status = 404;
        }
        System.out.println(path + " " + fields + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static List<String> lines(String file) throws IOException {
        return Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8);
    }
}

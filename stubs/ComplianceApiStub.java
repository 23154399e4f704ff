/*
 * STAND-IN for the compliance API server, and for the Salesforce org and the BigQuery compiler behind it,
 * none of which can be had here. Written from the calls that com.ixdaren.ce.repomanager.api.Api makes.
 *
 * - POST /session                           sign-in stand-in: a new session token, valid 8 hours, for any non-blank OAuth token
 * - POST /compliance/schema/get             the files of SCHEMA_DIR
 * - POST /compliance/types/list             API names of the type-metadata JSON files of TYPES_DIR
 * - POST /compliance/types/filter           the requested types of TYPES_DIR, without custom fields on request
 * - POST /compliance/policies/generate      compiler stand-in: a script made from the bundle it received
 * - POST /compliance/policies/execute-tests evaluates no condition: every test-data record falls to the logic's otherwise
 *
 * The calls that take a session token refuse one that this server did not issue (403).
 *
 * Start: java -cp target/repo-manager.jar stubs/ComplianceApiStub.java PORT SCHEMA_DIR TYPES_DIR
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ComplianceApiStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper YAML = new YAMLMapper();

    private final HttpServer server;
    private final Path schemaDir;
    private final Path typesDir;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private ComplianceApiStub(final int port, final Path schemaDir, final Path typesDir) throws IOException {
        this.schemaDir = schemaDir;
        this.typesDir = typesDir;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        handle("/session", this::session);
        handle("/compliance/schema/get", request -> schemas());
        handle("/compliance/types/list", request -> typesList(signedIn(request)));
        handle("/compliance/types/filter", request -> typesFilter(signedIn(request)));
        handle("/compliance/policies/generate", request -> generate(signedIn(request)));
        handle("/compliance/policies/execute-tests", request -> executeTests(signedIn(request)));
        server.start();
    }

    public static ComplianceApiStub start(final int port, final Path schemaDir, final Path typesDir) throws IOException {
        return new ComplianceApiStub(port, schemaDir, typesDir);
    }

    public static void main(final String[] args) throws IOException {
        final ComplianceApiStub stub = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Compliance API stand-in listening on http://localhost:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final String path, final Handler handler) {
        server.createContext(path, exchange -> {
            int status = 200;
            byte[] body;
            try {
                body = JSON.writeValueAsBytes(handler.answer(JSON.readTree(exchange.getRequestBody())));
            } catch (final Refused e) {
                status = 403;
                body = e.getMessage().getBytes(StandardCharsets.UTF_8);
            } catch (final RuntimeException | IOException e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            reply(exchange, status, body);
        });
    }

    private static void reply(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object session(final JsonNode request) {
        if (request.path("token").asText().isBlank()) {
            throw new Refused("OAuth token refused");
        }
        final String sessionToken = UUID.randomUUID().toString();
        sessions.add(sessionToken);
        return Map.of("sessionToken", sessionToken, "expiresAt", OffsetDateTime.now().plusHours(8).toString());
    }

    private JsonNode signedIn(final JsonNode request) {
        if (!sessions.contains(request.path("sessionToken").asText())) {
            throw new Refused("Session token refused");
        }
        return request;
    }

    private Object schemas() throws IOException {
        final List<Map<String, String>> out = new ArrayList<>();
        for (final Path file : list(schemaDir)) {
            out.add(Map.of("fileName", file.getFileName().toString(), "content", Files.readString(file)));
        }
        return out;
    }

    private List<ObjectNode> types() throws IOException {
        final List<ObjectNode> out = new ArrayList<>();
        for (final Path file : list(typesDir)) {
            out.add((ObjectNode) JSON.readTree(file.toFile()));
        }
        return out;
    }

    private Object typesList(final JsonNode request) throws IOException {
        return Map.of("types", types().stream()
                .map(type -> Map.of("contextName", type.path("apiName").asText()))
                .collect(Collectors.toList()));
    }

    private Object typesFilter(final JsonNode request) throws IOException {
        final Set<String> requested = new HashSet<>();
        request.path("types").forEach(t -> requested.add(t.asText()));
        final List<ObjectNode> out = new ArrayList<>();
        for (final ObjectNode type : types()) {
            if (!requested.contains(type.path("apiName").asText())) {
                continue;
            }
            if (request.path("excludeCustomFields").asBoolean()) {
                final ArrayNode fields = JSON.createArrayNode();
                type.path("fields").forEach(f -> {
                    if (!f.path("apiName").asText().endsWith("__c")) {
                        fields.add(f);
                    }
                });
                type.set("fields", fields);
            }
            out.add(type);
        }
        return Map.of("types", out);
    }

    private static String script(final String kind, final JsonNode request) throws IOException {
        final String logicPath = request.path("logicPath").asText();
        final Map<String, String> files = new TreeMap<>();
        request.path("files").properties().forEach(e -> files.put(e.getKey(), e.getValue().asText()));
        final StringBuilder out = new StringBuilder()
                .append("-- ").append(kind).append(" script for ").append(logicPath).append('\n')
                .append("-- input object: ")
                .append(YAML.readTree(files.getOrDefault(logicPath, "{}")).path("inputObject").asText())
                .append('\n');
        files.forEach((path, content) -> out.append("-- file ").append(path)
                .append(" (").append(content.length()).append(" chars, hash ").append(content.hashCode()).append(")\n"));
        return out.append("SELECT 1;\n").toString();
    }

    private Object generate(final JsonNode request) throws IOException {
        final String kind = request.path("kind").asText();
        return Map.of("fileName", kind.toLowerCase() + ".sql", "script", script(kind, request));
    }

    private Object executeTests(final JsonNode request) throws IOException {
        final String logicPath = request.path("logicPath").asText();
        final JsonNode files = request.path("files");
        final JsonNode logic = YAML.readTree(files.path(logicPath).asText());
        final String status = logic.path("otherwise").path("status").asText();
        final Path policyDir = Path.of(logicPath).getParent();
        final List<Map<String, String>> rows = new ArrayList<>();
        for (final JsonNode testData : logic.path("testData")) {
            final String file = testData.path("file").asText();
            final String path = (file.startsWith("/") ? Path.of(file) : policyDir.resolve(file)).normalize().toString();
            for (final JsonNode record : JSON.readTree(files.path(path).asText())) {
                final Map<String, String> row = new TreeMap<>();
                row.put("id", record.path("id").asText());
                put(row, "Status", text(record, "expectedStatus"), status);
                put(row, "ConditionIndex", text(record, "expectedConditionIndex"), "otherwise");
                put(row, "ConditionText", text(record, "expectedConditionText"), "otherwise");
                put(row, "RuntimeError", text(record, "expectedRuntimeError"), null);
                final boolean match = Stream.of("Status", "ConditionIndex", "ConditionText", "RuntimeError")
                        .allMatch(n -> Objects.equals(row.get("expected" + n), row.get("actual" + n)));
                row.put("match", match ? "MATCH" : "FAIL");
                rows.add(row);
            }
        }
        return Map.of("script", script("TEST", request), "resultRows", rows);
    }

    private static void put(final Map<String, String> row, final String name, final String expected, final String actual) {
        row.put("expected" + name, expected);
        row.put("actual" + name, actual);
    }

    private static String text(final JsonNode record, final String field) {
        final JsonNode value = record.path(field);
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }

    private static List<Path> list(final Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private interface Handler {
        Object answer(JsonNode request) throws IOException;
    }

    private static final class Refused extends RuntimeException {
        Refused(final String message) {
            super(message);
        }
    }
}

/*
 * Stand-in for the index API server, which can't be had here; it is not part of the program's jar.
 * On the loopback address it serves the two calls that TeamForgeApiIndex makes, under
 * /ctfrest/codesearchindex/v1:
 *   POST {base}/{systemId}/repositories               lists the repositories it was started with;
 *   POST {base}/index/{systemId}/{repository}/{ref}    applies a bulk request of index and delete
 *                                                      actions to that repository's documents.
 * Each request key is checked as ScmRequestKey makes it, with the shared secret in plain text. The
 * indexed documents and each repository's last indexed commit per ref are kept in a JSON state
 * file, read at start and rewritten after each index request.
 *
 * java -cp 'target/lib/*' stubs/indexapi/IndexApiStub.java <port> <systemId> <secret> <state.json>
 *     <id>,<projectId>,<repositoryDirectory>...
 */
package indexapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IndexApiStub {
    private static final String BASE = "/ctfrest/codesearchindex/v1/";

    // how far a request key's time may be from this server's clock
    private static final long KEY_LIFETIME_MILLIS = 5 * 60 * 1000L;

    private final ObjectMapper mapper = new ObjectMapper();

    private final String systemId;

    private final String secret;

    private final File stateFile;

    // repository name (last element of its directory, less .git) -> {id, projectId, repositoryDirectory}
    private final Map<String, String[]> repositories = new LinkedHashMap<>();

    // repository id -> {"lastIndexedCommits": {ref: commitId}, "documents": {_id: {"_version", "_source"}}}
    private final ObjectNode state;

    private final HttpServer server;

    private record Reply(int status, JsonNode body) {
    }

    public IndexApiStub(int port, String systemId, String secret, File stateFile, List<String> repositorySpecs)
            throws IOException {
        this.systemId = systemId;
        this.secret = secret;
        this.stateFile = stateFile;
        for (String spec : repositorySpecs) {
            String[] repository = spec.split(",", 3);
            repositories.put(new File(repository[2]).getName().replaceFirst("\\.git$", ""), repository);
        }
        state = stateFile.exists() ? (ObjectNode) mapper.readTree(stateFile) : mapper.createObjectNode();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
        Reply reply;
        try {
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            if (!validKey(request.path("requestKey").asText())) {
                reply = new Reply(403, error("invalid request key"));
            } else if (path.length == 2 && path[1].equals("repositories")) {
                reply = listRepositories(path[0]);
            } else if (path.length == 4 && path[0].equals("index")) {
                reply = index(path[1], path[2], path[3], request);
            } else {
                reply = new Reply(404, error("no such resource"));
            }
        } catch (IOException e) {
            reply = new Reply(400, error(e.getMessage()));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        byte[] body = mapper.writeValueAsBytes(reply.body());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // the key is Base64 of "timestamp:nonce:signature", the signature the hex HMAC-SHA256 of
    // "timestamp:nonce" under the shared secret
    private boolean validKey(String requestKey) {
        try {
            String[] parts = new String(Base64.getDecoder().decode(requestKey), StandardCharsets.UTF_8).split(":");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((parts[0] + ":" + parts[1]).getBytes(StandardCharsets.UTF_8));
            return parts.length == 3
                    && Math.abs(System.currentTimeMillis() - Long.parseLong(parts[0])) <= KEY_LIFETIME_MILLIS
                    && MessageDigest.isEqual(signature, HexFormat.of().parseHex(parts[2]));
        } catch (RuntimeException | GeneralSecurityException e) {
            return false;
        }
    }

    private Reply listRepositories(String system) {
        if (!systemId.equals(system)) {
            return new Reply(404, error("unknown system " + system));
        }
        ArrayNode list = mapper.createArrayNode();
        for (String[] repository : repositories.values()) {
            list.addObject()
                .put("id", repository[0])
                .put("projectId", repository[1])
                .put("repositoryDirectory", repository[2])
                .set("lastIndexedCommits", repositoryState(repository[0]).get("lastIndexedCommits"));
        }
        return new Reply(200, list);
    }

    private Reply index(String system, String name, String ref, JsonNode request) throws IOException {
        String[] repository = repositories.get(name);
        if (!systemId.equals(system) || repository == null) {
            return new Reply(404, error("unknown repository " + name));
        }
        ObjectNode repositoryState = repositoryState(repository[0]);
        ObjectNode commits = (ObjectNode) repositoryState.get("lastIndexedCommits");
        if (!Objects.equals(commits.path(ref).textValue(), request.path("baseCommitId").textValue())) {
            return new Reply(409, error("the base commit is not the last indexed commit of " + ref));
        }
        long start = System.currentTimeMillis();
        ObjectNode documents = (ObjectNode) repositoryState.get("documents");
        ArrayNode items = mapper.createArrayNode();
        boolean errors = false;
        List<String> lines = request.path("actions").asText().lines().filter(line -> !line.isBlank()).toList();
        for (int i = 0; i < lines.size(); i++) {
            JsonNode action = parse(lines.get(i));
            String verb = verb(action);
            JsonNode meta = verb == null ? mapper.missingNode() : action.get(verb);
            String id = meta.path("_id").textValue();
            ObjectNode item = items.addObject()
                                   .putObject(verb == null ? "index" : verb)
                                   .put("_index", name)
                                   .put("_type", meta.path("_type").textValue())
                                   .put("_id", id);
            int status = 400;
            if (id != null && verb.equals("delete")) {
                JsonNode previous = documents.remove(id);
                item.put("_version", previous == null ? 1 : previous.path("_version").asLong() + 1);
                status = previous == null ? 404 : 200;
            } else if (id != null && i + 1 < lines.size() && verb(parse(lines.get(i + 1))) == null) {
                // the line after an index action is its document
                JsonNode document = parse(lines.get(++i));
                JsonNode previous = documents.get(id);
                long version = previous == null ? 1 : previous.path("_version").asLong() + 1;
                item.put("_version", version);
                if (document != null) {
                    documents.putObject(id).put("_version", version).set("_source", document);
                    status = previous == null ? 201 : 200;
                }
            }
            item.put("status", status);
            errors |= status == 400;
        }
        if (!errors && request.hasNonNull("commitId")) {
            commits.put(ref, request.get("commitId").textValue());
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(stateFile, state);
        ObjectNode answer = mapper.createObjectNode().put("took", System.currentTimeMillis() - start).put("errors", errors);
        answer.set("items", items);
        return new Reply(200, answer);
    }

    private ObjectNode repositoryState(String repositoryId) {
        ObjectNode repository = state.withObjectProperty(repositoryId);
        repository.withObjectProperty("lastIndexedCommits");
        repository.withObjectProperty("documents");
        return repository;
    }

    private JsonNode parse(String line) {
        try {
            return mapper.readTree(line);
        } catch (IOException e) {
            return null;
        }
    }

    // "index" or "delete" for an action line, else null
    private static String verb(JsonNode line) {
        if (line != null && line.isObject() && line.size() == 1) {
            String verb = line.fieldNames().next();
            if (verb.equals("index") || verb.equals("delete")) {
                return verb;
            }
        }
        return null;
    }

    private ObjectNode error(String message) {
        return mapper.createObjectNode().put("error", message);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: IndexApiStub <port> <systemId> <secret> <state.json> "
                    + "<id>,<projectId>,<repositoryDirectory>...");
            System.exit(1);
        }
        IndexApiStub stub = new IndexApiStub(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
                Arrays.asList(args).subList(4, args.length));
        System.out.println("Index API stand-in listening on port " + stub.getPort() + " at " + BASE);
    }
}

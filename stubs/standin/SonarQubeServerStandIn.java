/*
 * Answers the SonarQube web calls of the report code from one JSON data file read once at start,
 * where load expands counted issues. handle then sends each request path to an endpoint method
 * that reads the shared Data and returns a protobuf message or JSON. An ApiError raised anywhere
 * becomes a JSON error with its status.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.Rules;

/**
 * Stand-in for the SonarQube web API (version 8.5) as this report program uses it. It is NOT the
 * real server: it answers only the GET calls the reports make (api/server/version,
 * components/show, project_branches/list, qualitygates/project_status, metrics/search,
 * measures/component, issues/search, hotspots/search, hotspots/show, rules/search) for one
 * project read from a JSON data file, and listens on localhost only. Protobuf answers are one
 * plain serialized sonar-ws message; errors are 404 with {"errors":[{"msg":"..."}]}.
 * <p>
 * Start: {@code java -cp <jar> standin.SonarQubeServerStandIn <data.json> <port>}, or from a test
 * {@code start(path, 0)}, {@code getUrl()}, {@code stop()}.
 * <p>
 * Data file format (see sample-data.json):
 * <pre>
 * {
 *   "serverVersion": "8.5.1.38104",                      plain text answer of api/server/version
 *   "project":  { "key", "name", "version" },
 *   "metrics":  [ { "key", "type", "name", "domain" } ]  catalogue of api/metrics/search; it must
 *                                                        hold every metric key used in "measures"
 *   "rules":    [ { "key": "repo:rule", "name", "lang", "langName", "type", "severity", "htmlDesc",
 *                   "tags": [], "sysTags": [] } ]        issue rules and hotspot rules (type SECURITY_HOTSPOT)
 *   "branches": [ {
 *     "name", "isMain" (exactly one true), "analysisDate" ("2026-11-30T10:15:00+0000"),
 *     "qualityGate" (OK | WARN | ERROR | NONE),
 *     "measures": { "metricKey": "value" }   values are strings; keys starting with "new_" are
 *                                            served with no value and periods=[{index:1,value}]
 *     "issues":   [ { "key", "rule", "severity", "type" (BUG | VULNERABILITY | CODE_SMELL),
 *                     "component" ("projectKey:path"), "line" (0 = none), "message", "status",
 *                     "resolution" (absent or "" = unresolved), "tags": [], "count" } ]
 *                 "count": N (N > 1) stands for N issues with keys "key-1".."key-N" on lines
 *                 line, line+1, ... (line 0 stays 0)
 *     "hotspots": [ { "key", "rule", "component", "line", "message", "securityCategory",
 *                     "vulnerabilityProbability" (HIGH | MEDIUM | LOW),
 *                     "status" (TO_REVIEW | REVIEWED), "resolution" (FIXED | SAFE when REVIEWED) } ]
 *   } ]
 * }
 * </pre>
 */
public class SonarQubeServerStandIn {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeServerStandIn.class);
    private static final int DEFAULT_PS = 100;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Data data;
    private final HttpServer server;

    private SonarQubeServerStandIn(Data data, HttpServer server) {
        this.data = data;
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: SonarQubeServerStandIn <data.json> <port>");
            System.exit(2);
        }
        SonarQubeServerStandIn standIn = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("SonarQube stand-in serving " + args[0] + " at " + standIn.getUrl());
    }

    /** Loads the data file and starts serving on 127.0.0.1; port 0 picks a free port. */
    public static SonarQubeServerStandIn start(Path dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SonarQubeServerStandIn standIn = new SonarQubeServerStandIn(load(dataFile), server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        LOGGER.debug("{} {}", exchange.getRequestMethod(), exchange.getRequestURI());
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/server/version")) {
                send(exchange, 200, "text/plain;charset=utf-8", data.serverVersion.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/metrics/search")) {
                send(exchange, 200, "application/json;charset=utf-8", metricsSearch(q).getBytes(StandardCharsets.UTF_8));
            } else {
                Message answer = switch (path) {
                    case "/api/components/show" -> componentsShow(q);
                    case "/api/project_branches/list" -> branchesList(q);
                    case "/api/qualitygates/project_status" -> projectStatus(q);
                    case "/api/measures/component" -> measuresComponent(q);
                    case "/api/issues/search" -> issuesSearch(q);
                    case "/api/hotspots/search" -> hotspotsSearch(q);
                    case "/api/hotspots/show" -> hotspotsShow(q);
                    case "/api/rules/search" -> rulesSearch(q);
                    default -> throw new ApiError(404, "Unknown url : " + path);
                };
                send(exchange, 200, "application/x-protobuf", answer.toByteArray());
            }
        } catch (ApiError e) {
            sendError(exchange, e.status, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Stand-in failed on {}", exchange.getRequestURI(), e);
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String msg) throws IOException {
        String json = GSON.toJson(Map.of("errors", List.of(Map.of("msg", msg))));
        send(exchange, status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String required(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, "The '" + name + "' parameter is missing");
        }
        return value;
    }

    /** A comma-separated parameter as a list; absent or empty gives an empty list (no filter). */
    private static List<String> list(String value) {
        return value == null || value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
    }

    private static int intParam(Map<String, String> q, String name, int defaultValue) {
        String value = q.get(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    private static <T> List<T> page(List<T> all, int p, int ps) {
        int from = Math.min((p - 1) * ps, all.size());
        return all.subList(from, Math.min(from + ps, all.size()));
    }

    private static Common.Paging paging(int p, int ps, int total) {
        return Common.Paging.newBuilder().setPageIndex(p).setPageSize(ps).setTotal(total).build();
    }

    // ---------------------------------------------------------------- lookups

    private void checkProject(String key) {
        if (!data.project.key.equals(key)) {
            throw new ApiError(404, "Component key '" + key + "' not found");
        }
    }

    /** The named branch of the project; no name or the main branch's name means the main branch. */
    private Branch branch(String projectKey, String name) {
        checkProject(projectKey);
        for (Branch b : data.branches) {
            if ((name == null || name.isEmpty()) ? b.isMain : b.name.equals(name)) {
                return b;
            }
        }
        throw new ApiError(404, "Component '" + projectKey + "' on branch '" + name + "' not found");
    }

    private Rule rule(String key) {
        for (Rule r : data.rules) {
            if (r.key.equals(key)) {
                return r;
            }
        }
        throw new ApiError(404, "Rule '" + key + "' not found");
    }

    // ---------------------------------------------------------------- endpoints

    private Message componentsShow(Map<String, String> q) {
        Branch b = branch(required(q, "component"), q.get("branch"));
        // Visibility is always public here, whereas the real server reports each project's own
        // visibility.
        Components.Component.Builder c = Components.Component.newBuilder()
                .setKey(data.project.key).setName(data.project.name).setQualifier("TRK")
                .setVisibility("public").setAnalysisDate(b.analysisDate).setVersion(data.project.version);
        if (!b.isMain) {
            c.setBranch(b.name);
        }
        return Components.ShowWsResponse.newBuilder().setComponent(c).build();
    }

    private Message branchesList(Map<String, String> q) {
        checkProject(required(q, "project"));
        ProjectBranches.ListWsResponse.Builder r = ProjectBranches.ListWsResponse.newBuilder();
        for (Branch b : data.branches) {
            r.addBranches(ProjectBranches.Branch.newBuilder().setName(b.name).setIsMain(b.isMain)
                    .setType(Common.BranchType.BRANCH).setAnalysisDate(b.analysisDate)
                    .setStatus(ProjectBranches.Status.newBuilder().setQualityGateStatus(b.qualityGate)));
        }
        return r.build();
    }

    private Message projectStatus(Map<String, String> q) {
        Branch b = branch(required(q, "projectKey"), q.get("branch"));
        // Only the status is filled in; the real response also lists the gate's conditions.
        return Qualitygates.ProjectStatusResponse.newBuilder()
                .setProjectStatus(Qualitygates.ProjectStatusResponse.ProjectStatus.newBuilder()
                        .setStatus(Qualitygates.ProjectStatusResponse.Status.valueOf(b.qualityGate)))
                .build();
    }

    private String metricsSearch(Map<String, String> q) {
        int p = intParam(q, "p", 1);
        int ps = intParam(q, "ps", DEFAULT_PS);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("metrics", page(data.metrics, p, ps));
        answer.put("total", data.metrics.size());
        answer.put("p", p);
        answer.put("ps", ps);
        return GSON.toJson(answer);
    }

    private Message measuresComponent(Map<String, String> q) {
        Branch b = branch(required(q, "component"), q.get("branch"));
        List<String> keys = list(required(q, "metricKeys")).stream().distinct().collect(Collectors.toList());
        LOGGER.debug("measures/component metricKeys={}", keys);
        List<String> known = data.metrics.stream().map(m -> m.key).collect(Collectors.toList());
        List<String> unknown = keys.stream().filter(k -> !known.contains(k)).collect(Collectors.toList());
        if (!unknown.isEmpty()) {
            throw new ApiError(404, "The following metric keys are not found: " + String.join(", ", unknown));
        }
        Measures.Component.Builder c = Measures.Component.newBuilder()
                .setKey(data.project.key).setName(data.project.name).setQualifier("TRK");
        if (!b.isMain) {
            c.setBranch(b.name);
        }
        for (String key : keys) {
            String value = b.measures.get(key);
            if (value == null) {
                continue;
            }
            Measures.Measure.Builder m = Measures.Measure.newBuilder().setMetric(key);
            if (key.startsWith("new_")) {
                m.setPeriods(Measures.PeriodsValue.newBuilder()
                        .addPeriodsValue(Measures.PeriodValue.newBuilder().setIndex(1).setValue(value)));
            } else {
                m.setValue(value);
            }
            c.addMeasures(m);
        }
        return Measures.ComponentWsResponse.newBuilder().setComponent(c).build();
    }

    private Message issuesSearch(Map<String, String> q) {
        List<String> projects = new ArrayList<>(list(q.get("componentKeys")));
        projects.addAll(list(q.get("projects")));
        projects.forEach(this::checkProject);
        Branch b = branch(data.project.key, q.get("branch"));
        String resolved = q.get("resolved");
        List<String> types = list(q.get("types"));
        List<String> severities = list(q.get("severities"));
        List<String> rules = list(q.get("rules"));
        // Only project, branch, resolved, types, severities and rules filter here. Other filters
        // of the real API, such as statuses, tags or createdAfter, are ignored and leave the list
        // unfiltered.
        List<Issue> hits = b.issues.stream()
                .filter(i -> !"SECURITY_HOTSPOT".equals(i.type))
                .filter(i -> resolved == null || Boolean.parseBoolean(resolved) == !i.resolution.isEmpty())
                .filter(i -> types.isEmpty() || types.contains(i.type))
                .filter(i -> severities.isEmpty() || severities.contains(i.severity))
                .filter(i -> rules.isEmpty() || rules.contains(i.rule))
                .collect(Collectors.toList());
        // ps has no upper bound and any page can be asked for. The real issues/search rejects page
        // sizes above 500 and results beyond the first 10,000 with an error.
        int p = intParam(q, "p", 1);
        int ps = intParam(q, "ps", DEFAULT_PS);
        List<Issue> pageIssues = page(hits, p, ps);

        Issues.SearchWsResponse.Builder r = Issues.SearchWsResponse.newBuilder()
                .setTotal(hits.size()).setP(p).setPs(ps).setPaging(paging(p, ps, hits.size()));
        for (Issue i : pageIssues) {
            Issues.Issue.Builder issue = Issues.Issue.newBuilder().setKey(i.key).setRule(i.rule)
                    .setSeverity(Common.Severity.valueOf(i.severity)).setComponent(i.component)
                    .setProject(data.project.key).setMessage(i.message).setStatus(i.status)
                    .setType(Common.RuleType.valueOf(i.type)).addAllTags(i.tags);
            if (i.line > 0) {
                issue.setLine(i.line);
            }
            if (!i.resolution.isEmpty()) {
                issue.setResolution(i.resolution);
            }
            if (!b.isMain) {
                issue.setBranch(b.name);
            }
            r.addIssues(issue);
        }
        if (list(q.get("facets")).contains("rules")) {
            Map<String, Long> counts = hits.stream().collect(Collectors.groupingBy(i -> i.rule, Collectors.counting()));
            Common.Facet.Builder facet = Common.Facet.newBuilder().setProperty("rules");
            counts.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .forEach(e -> facet.addValues(Common.FacetValue.newBuilder().setVal(e.getKey()).setCount(e.getValue())));
            r.setFacets(Common.Facets.newBuilder().addFacets(facet));
        }
        if (list(q.get("additionalFields")).contains("rules")) {
            Common.Rules.Builder pageRules = Common.Rules.newBuilder();
            pageIssues.stream().map(i -> i.rule).distinct().map(this::rule).forEach(rule -> pageRules.addRules(
                    Common.Rule.newBuilder().setKey(rule.key).setName(rule.name).setLang(rule.lang)
                            .setLangName(rule.langName).setStatus(Common.RuleStatus.READY)));
            r.setRules(pageRules);
        }
        return r.build();
    }

    private Message hotspotsSearch(Map<String, String> q) {
        Branch b = branch(required(q, "projectKey"), q.get("branch"));
        // Only status filters here; the real API can also narrow reviewed hotspots by a resolution
        // parameter, which this ignores.
        String status = q.get("status");
        List<Hotspot> hits = b.hotspots.stream()
                .filter(h -> status == null || status.equals(h.status))
                .collect(Collectors.toList());
        int p = intParam(q, "p", 1);
        int ps = intParam(q, "ps", DEFAULT_PS);
        Hotspots.SearchWsResponse.Builder r = Hotspots.SearchWsResponse.newBuilder().setPaging(paging(p, ps, hits.size()));
        for (Hotspot h : page(hits, p, ps)) {
            Hotspots.SearchWsResponse.Hotspot.Builder hotspot = Hotspots.SearchWsResponse.Hotspot.newBuilder()
                    .setKey(h.key).setComponent(h.component).setProject(data.project.key)
                    .setSecurityCategory(h.securityCategory).setVulnerabilityProbability(h.vulnerabilityProbability)
                    .setStatus(h.status).setLine(h.line).setMessage(h.message);
            if (!h.resolution.isEmpty()) {
                hotspot.setResolution(h.resolution);
            }
            r.addHotspots(hotspot);
        }
        return r.build();
    }

    private Message hotspotsShow(Map<String, String> q) {
        String key = required(q, "hotspot");
        for (Branch b : data.branches) {
            for (Hotspot h : b.hotspots) {
                if (h.key.equals(key)) {
                    return showHotspot(b, h);
                }
            }
        }
        throw new ApiError(404, "Hotspot '" + key + "' does not exist");
    }

    private Message showHotspot(Branch b, Hotspot h) {
        Rule rule = rule(h.rule);
        String path = h.component.substring(data.project.key.length() + 1);
        Hotspots.Component.Builder file = Hotspots.Component.newBuilder().setKey(h.component).setQualifier("FIL")
                .setName(path.substring(path.lastIndexOf('/') + 1)).setLongName(path).setPath(path);
        Hotspots.Component.Builder project = Hotspots.Component.newBuilder().setKey(data.project.key)
                .setQualifier("TRK").setName(data.project.name).setLongName(data.project.name);
        if (!b.isMain) {
            file.setBranch(b.name);
            project.setBranch(b.name);
        }
        Hotspots.ShowWsResponse.Builder r = Hotspots.ShowWsResponse.newBuilder().setKey(h.key)
                .setComponent(file).setProject(project)
                .setRule(Hotspots.Rule.newBuilder().setKey(rule.key).setName(rule.name)
                        .setSecurityCategory(h.securityCategory).setVulnerabilityProbability(h.vulnerabilityProbability))
                .setStatus(h.status).setLine(h.line).setMessage(h.message);
        if (!h.resolution.isEmpty()) {
            r.setResolution(h.resolution);
        }
        return r.build();
    }

    private Message rulesSearch(Map<String, String> q) {
        String key = q.get("rule_key");
        List<Rule> found = key == null ? data.rules : List.of(rule(key));
        // p, ps and every filter but rule_key are ignored, so all rules come in one answer that
        // claims page 1 of size 100. The real rules/search pages its results.
        Rules.SearchResponse.Builder r = Rules.SearchResponse.newBuilder().setTotal(found.size()).setP(1).setPs(DEFAULT_PS);
        for (Rule rule : found) {
            r.addRules(Rules.Rule.newBuilder().setKey(rule.key).setRepo(rule.key.substring(0, rule.key.indexOf(':')))
                    .setName(rule.name).setLang(rule.lang).setLangName(rule.langName).setHtmlDesc(rule.htmlDesc)
                    .setSeverity(rule.severity).setStatus(Common.RuleStatus.READY)
                    .setType(Common.RuleType.valueOf(rule.type))
                    .setTags(Rules.Tags.newBuilder().addAllTags(rule.tags))
                    .setSysTags(Rules.SysTags.newBuilder().addAllSysTags(rule.sysTags)));
        }
        return r.build();
    }

    // ---------------------------------------------------------------- data file

    private static Data load(Path file) throws IOException {
        Data data;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, Data.class);
        }
        for (Branch b : data.branches) {
            List<Issue> expanded = new ArrayList<>();
            for (Issue i : b.issues) {
                if (i.count <= 1) {
                    expanded.add(i);
                    continue;
                }
                for (int n = 1; n <= i.count; n++) {
                    Issue copy = GSON.fromJson(GSON.toJsonTree(i), Issue.class);
                    copy.key = i.key + "-" + n;
                    copy.line = i.line > 0 ? i.line + n - 1 : 0;
                    expanded.add(copy);
                }
            }
            b.issues = expanded;
        }
        return data;
    }

    private static class Data {
        String serverVersion = "8.5.1.38104";
        Project project;
        List<Metric> metrics = new ArrayList<>();
        List<Rule> rules = new ArrayList<>();
        List<Branch> branches = new ArrayList<>();
    }

    private static class Project {
        String key;
        String name;
        String version = "";
    }

    /** Serialized as is into the metrics/search JSON. */
    private static class Metric {
        String key;
        String type;
        String name;
        String domain;
    }

    private static class Rule {
        String key;
        String name;
        String lang;
        String langName;
        String type;
        String severity;
        String htmlDesc = "";
        List<String> tags = new ArrayList<>();
        List<String> sysTags = new ArrayList<>();
    }

    private static class Branch {
        String name;
        boolean isMain;
        String analysisDate = "";
        String qualityGate = "NONE";
        Map<String, String> measures = new HashMap<>();
        List<Issue> issues = new ArrayList<>();
        List<Hotspot> hotspots = new ArrayList<>();
    }

    private static class Issue {
        String key;
        String rule;
        String severity;
        String type;
        String component;
        int line;
        String message = "";
        String status = "OPEN";
        String resolution = "";
        List<String> tags = new ArrayList<>();
        int count;
    }

    private static class Hotspot {
        String key;
        String rule;
        String component;
        int line;
        String message = "";
        String securityCategory;
        String vulnerabilityProbability;
        String status = "TO_REVIEW";
        String resolution = "";
    }

    private static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }
}

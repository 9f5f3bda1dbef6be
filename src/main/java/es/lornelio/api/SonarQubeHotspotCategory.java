/*
 * Maps hotspot category keys to display labels through a static lookup. Each key and its label is
 * declared as a one-entry map, and createCategoriesMap merges them all into one HashMap when the
 * class initializes. getHotspotCategory then only reads from that map, so it is never written
 * after it is built. Keys that are not found fall back to the label Others.
 */
package es.lornelio.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SonarQubeHotspotCategory {
    /**
     * Fallback label for unknown keys. It matches the value under the key others, so both paths
     * give the same text.
     */
    private static final String OTHERS_CATEGORY_VALUE = "Others";

    /**
     * Each constant is an immutable one-entry map from a lowercase key to its label. They exist
     * only to be merged into the lookup map below.
     */
    private static final Map<String, String> SQL_INJECTION_CATEGORY = Collections.singletonMap("sql-injection", "SQL Injection");
    private static final Map<String, String> RCE_CATEGORY = Collections.singletonMap("rce", "Code Injection (RCE)");
    private static final Map<String, String> OBJECT_INJECTION_CATEGORY = Collections.singletonMap("object-injection", "Object Injection");
    private static final Map<String, String> COMMAND_INJECTION_CATEGORY = Collections.singletonMap("command-injection", "Command Injection");
    private static final Map<String, String> PATH_TRAVERSAL_INJECTION_CATEGORY = Collections.singletonMap("path-traversal-injection", "Path Traversal Injection");
    private static final Map<String, String> LDAP_INJECTION_CATEGORY = Collections.singletonMap("ldap-injection", "LDAP Injection");
    private static final Map<String, String> XPATH_INJECTION_CATEGORY = Collections.singletonMap("xpath-injection", "XPath Injection");
    private static final Map<String, String> EXPRESSION_LANG_INJECTION_CATEGORY = Collections.singletonMap("expression-lang-injection", "Expression Language Injection");
    private static final Map<String, String> LOG_INJECTION_CATEGORY = Collections.singletonMap("log-injection", "Log Injection");
    private static final Map<String, String> XXE_CATEGORY = Collections.singletonMap("xxe", "XML External Entity (XXE)");
    private static final Map<String, String> XSS_CATEGORY = Collections.singletonMap("xss", "Cross-Site Scripting (XSS)");
    private static final Map<String, String> DOS_CATEGORY = Collections.singletonMap("dos", "Denial of Service (DoS)");
    private static final Map<String, String> SSRF_CATEGORY = Collections.singletonMap("ssrf", "Server-Side Request Forgery (SSRF)");
    private static final Map<String, String> CSRF_CATEGORY = Collections.singletonMap("csrf", "Cross-Site Request Forgery (CSRF)");
    private static final Map<String, String> HTTP_RESPONSE_SPLITTING_CATEGORY = Collections.singletonMap("http-response-splitting", "HTTP Response Splitting");
    private static final Map<String, String> OPEN_REDIRECT_CATEGORY = Collections.singletonMap("open-redirect", "Open Redirect");
    private static final Map<String, String> WEAK_CRYPTOGRAPHY_CATEGORY = Collections.singletonMap("weak-cryptography", "Weak Cryptography");
    private static final Map<String, String> AUTH_CATEGORY = Collections.singletonMap("auth", "Authentication");
    private static final Map<String, String> INSECURE_CONFIG_CATEGORY = Collections.singletonMap("insecure-conf", "Insecure Configuration");
    private static final Map<String, String> FILE_MANIPULATION_CATEGORY = Collections.singletonMap("file-manipulation", "File Manipulation");
    private static final Map<String, String> ENCRYPT_DATA_CATEGORY = Collections.singletonMap("encrypt-data", "Encryption of Sensitive Data");
    private static final Map<String, String> OTHERS_CATEGORY = Collections.singletonMap("others", "Others");

    /**
     * Must stay after all the one-entry maps. Static fields initialize in textual order, so moving
     * this line above them would make createCategoriesMap pass nulls to putAll, which throws a
     * NullPointerException.
     */
    private static final Map<String, String> HOTSPOT_CATEGORIES = createCategoriesMap();


    /**
     * The private constructor blocks instantiation; the class is used only through its static
     * method.
     */
    private SonarQubeHotspotCategory() {
    }


    /**
     * Lookup is exact and case-sensitive. "xss" gives "Cross-Site Scripting (XSS)", while "XSS" or
     * any unlisted key gives "Others". A null key also yields "Others", because HashMap accepts
     * null lookups.
     */
    public static String getHotspotCategory(String key) {
        return HOTSPOT_CATEGORIES.getOrDefault(key, OTHERS_CATEGORY_VALUE);
    }

    /**
     * Copies each one-entry map into one HashMap. All keys are distinct, so no putAll overwrites
     * another and the result has 22 entries.
     */
    private static Map<String, String> createCategoriesMap() {
        Map<String, String> map = new HashMap<>();
        map.putAll(SQL_INJECTION_CATEGORY);
        map.putAll(RCE_CATEGORY);
        map.putAll(OBJECT_INJECTION_CATEGORY);
        map.putAll(COMMAND_INJECTION_CATEGORY);
        map.putAll(PATH_TRAVERSAL_INJECTION_CATEGORY);
        map.putAll(LDAP_INJECTION_CATEGORY);
        map.putAll(XPATH_INJECTION_CATEGORY);
        map.putAll(EXPRESSION_LANG_INJECTION_CATEGORY);
        map.putAll(LOG_INJECTION_CATEGORY);
        map.putAll(XXE_CATEGORY);
        map.putAll(XSS_CATEGORY);
        map.putAll(DOS_CATEGORY);
        map.putAll(SSRF_CATEGORY);
        map.putAll(CSRF_CATEGORY);
        map.putAll(HTTP_RESPONSE_SPLITTING_CATEGORY);
        map.putAll(OPEN_REDIRECT_CATEGORY);
        map.putAll(WEAK_CRYPTOGRAPHY_CATEGORY);
        map.putAll(AUTH_CATEGORY);
        map.putAll(INSECURE_CONFIG_CATEGORY);
        map.putAll(FILE_MANIPULATION_CATEGORY);
        map.putAll(ENCRYPT_DATA_CATEGORY);
        // Makes the key others resolve explicitly to Others, the same label as the fallback.
        map.putAll(OTHERS_CATEGORY);
        return map;
    }
}

package es.lornelio.managers;

import es.lornelio.cache.Cache;
import es.lornelio.cache.CacheManager;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.rules.SearchRequest;

/**
 * Looks up rules one key at a time, going to the server only on a cache miss.
 */
public class SonarQubeRuleManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeRuleManager.class);

    private final WsClient wsClient;

    public SonarQubeRuleManager(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public SonarQubeRuleManager(String serverUrl, String token) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder()
                        .url(serverUrl)
                        .token(token)
                        .build());
    }

    /**
     * Get single rule with cache
     *
     * @param wsClient Web Service client
     * @param ruleKey  the rule key
     * @return the rule
     * @throws SonarQubeException if an error occurs getting rule
     */
    protected static Rules.Rule getRule(WsClient wsClient, String ruleKey) throws SonarQubeException {
        return new SonarQubeRuleManager(wsClient).getRule(ruleKey);
    }

    /**
     * @param ruleKey rule key
     * @return rule with the key provided
     * @throws SonarQubeException if an error occurs
     */
    public Rules.Rule getRule(String ruleKey) throws SonarQubeException {
        try {
            // get access to cache
            Cache cacheInstance = CacheManager.getCacheInstance();
            // The cache is shared and keyed only by rule key, so the same key from two servers
            // returns whichever rule was stored first.
            Rules.Rule rule = (Rules.Rule) cacheInstance.get(ruleKey);
            if (rule == null) {
                LOGGER.debug("Contacting SonarQube to get rule: {}", ruleKey);
                // prepare request
                SearchRequest searchRequest = new SearchRequest();
                searchRequest.setRuleKey(ruleKey);
                /*
                 * When we connect with sonarcloud we need to include organization parameter
                 * when not use a personal Organization
                 */
                if (wsClient.wsConnector().baseUrl().contains("sonarcloud.io")) {
                    searchRequest.setOrganization("sonarsource");
                }
                // search
                Rules.SearchResponse ruleResponse = wsClient.rules().search(searchRequest);
                // Exactly one match is required; zero or several matches both fall back to a
                // placeholder rule.
                if (ruleResponse != null && ruleResponse.getRulesList().size() == 1) {
                    rule = ruleResponse.getRulesList().get(0);
                } else {
                    // Mock an empty rule and ignore
                    rule = Rules.Rule.newBuilder()
                            .setName(ruleKey)
                            .setLang("-")
                            .setLangName("-")
                            .build();
                }
                // save rule on cache
                cacheInstance.add(ruleKey, rule);
            } else {
                LOGGER.debug("Rule obtained from cache: {}", ruleKey);
            }
            return rule;
        } catch (HttpException e) {
            LOGGER.debug(String.format("Error getting rule (%s) ", ruleKey));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.debug(String.format("Error getting rule (%s) ", ruleKey));
            // Non-HTTP failures, including a cast failure on a cached value of another type, are
            // wrapped with the cause message.
            throw new SonarQubeException(String.format("Error getting rule, error -> %s", e.getMessage()));
        }
    }

}

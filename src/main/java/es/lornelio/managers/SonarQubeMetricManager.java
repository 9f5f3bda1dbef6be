package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.Metric;
import es.lornelio.api.MetricResponse;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.metrics.SearchRequest;

/**
 * Loads the full metric catalogue from the server on each call, with no caching.
 */
public class SonarQubeMetricManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeMetricManager.class);

    private final WsClient wsClient;

    public SonarQubeMetricManager(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public SonarQubeMetricManager(String serverUrl, String token) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder()
                        .url(serverUrl)
                        .token(token)
                        .build());
    }

    /**
     * Get metrics from SonarQube without use the cache
     *
     * @param wsClient WsClient
     * @return map with all metrics
     * @throws SonarQubeException if an error occurs
     */
    protected static Map<String, Metric> getMetrics(WsClient wsClient) throws SonarQubeException {
        // Builds a throwaway manager around the given client; no state is kept between calls.
        return new SonarQubeMetricManager(wsClient).getMetrics();
    }

    public Map<String, Metric> getMetrics() throws SonarQubeException {
        Map<String, Metric> metricMap = new HashMap<>();
        String message = "Error getting metrics";
        try {
            LOGGER.debug("Getting metrics...");
            // Create the  request and get result in a single-page.
            SearchRequest searchRequest = new SearchRequest();
            String responseString = wsClient.metrics().search(searchRequest);

            // Every page is parsed with Gson into the same response type, and later pages are
            // appended to the metric list of the first one.
            MetricResponse metricSearchResponse = new Gson().fromJson(responseString, MetricResponse.class);

            // Check if there are more than one page and get the rest.
            if (metricSearchResponse.getTotal() > metricSearchResponse.getPs()) {
                LOGGER.debug("More than one page metrics found, getting all rest metrics...");
                // Pages are counted as floor(total / ps) + 1, so total 250 with ps 100 gives 3
                // pages; an exact multiple such as 200 gives 3 as well, and the last request just
                // returns an empty page.
                int pagesNeed = (int) Math.floor((double) metricSearchResponse.getTotal() / metricSearchResponse.getPs()) + 1;
                // We start on 2 because we already obtain the first page (1) with the first call
                for (int i = 2; i <= pagesNeed; i++) {
                    // The page number is sent as a string; the same request object is reused, so
                    // only the page changes between calls.
                    searchRequest.setP(i + "");
                    // get the next page
                    responseString = wsClient.metrics().search(searchRequest);
                    //convert response to class
                    MetricResponse metricSearchResponsePage = new Gson().fromJson(responseString, MetricResponse.class);
                    //Add new metrics to the global result
                    metricSearchResponse.getMetrics().addAll(metricSearchResponsePage.getMetrics());
                }
            }

            // final results
            LOGGER.debug("Total metrics founds: {}", metricSearchResponse.getTotal());
            // convert list to map for faster search of metrics in the future
            metricSearchResponse
                    .getMetrics()
                    .forEach(metric -> metricMap.put(metric.getKey(), metric));

            // Keys are metric keys; a duplicate key in the responses keeps the last metric seen.
            return metricMap;
        } catch (HttpException e) {
            LOGGER.debug(message);
            // HTTP failures are converted by ExceptionUtils, while any other failure, including a
            // null parsed response, falls to the generic branch.
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.debug(message);
            // The message has no format placeholder, so the cause text is not included in the
            // thrown exception.
            throw new SonarQubeException(String.format(message, e.getMessage()));
        }
    }

}

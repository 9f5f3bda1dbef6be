package es.lornelio.exceptions;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import es.lornelio.api.SonarQubeError;

import org.sonarqube.ws.client.HttpException;

/**
 * Provide utilities for exception management
 */
public class ExceptionUtils {

    /**
     * Static utilities only; never instantiated.
     */
    private ExceptionUtils() {

    }

    /**
     * Builds the exception message from the HTTP body, falling back to the exception's own message
     * when the body is null or empty.
     */
    public static SonarQubeException getSonarQubeException(HttpException e) {
        StringBuilder builder = new StringBuilder();

        if (e.content() == null || e.content().isEmpty()) {
            builder.append(e.getMessage());
        } else {
            // A non-empty body is parsed as JSON; each entry under errors contributes its msg
            // followed by a comma, so two errors "a" and "b" give "a,b," before trimming. A body
            // that is not JSON, such as a proxy's error page, gives the exception's own message.
            try {
                SonarQubeError error = new Gson().fromJson(e.content(), SonarQubeError.class);

                if (error.getErrors() != null) {
                    error.getErrors().forEach(message -> {
                        builder.append(message.getMsg()).append(",");
                    });
                }
            } catch (JsonParseException notJson) {
                builder.append(e.getMessage());
            }
        }

        // Drop the trailing separator
        if (!builder.toString().isEmpty() && builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }

        return new SonarQubeException(builder.toString(), e);
    }
}

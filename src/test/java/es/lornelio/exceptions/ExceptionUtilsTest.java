/*
 * Checks how getSonarQubeException builds its message from an HttpException. A JSON body with an
 * errors array gives its msg values joined by commas, turning a and b into a,b. An HTML error page
 * leaves the exception's own message.
 */
package es.lornelio.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.sonarqube.ws.client.HttpException;

class ExceptionUtilsTest {

    private static final String URL = "http://localhost:9000/api/issues/search";

    @Test
    void messageJoinsTheErrorsOfAJsonBodyOrKeepsTheExceptionMessageOfAnErrorPage() {
        HttpException json = new HttpException(URL, 400, "{\"errors\":[{\"msg\":\"a\"},{\"msg\":\"b\"}]}");
        HttpException page = new HttpException(URL, 502, "<html><body>Bad Gateway</body></html>");

        assertEquals("a,b", ExceptionUtils.getSonarQubeException(json).getMessage());
        assertEquals(page.getMessage(), ExceptionUtils.getSonarQubeException(page).getMessage());
    }
}

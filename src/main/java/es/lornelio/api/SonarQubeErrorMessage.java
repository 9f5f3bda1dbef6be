package es.lornelio.api;

/**
 * One message of an error response body.
 */
public class SonarQubeErrorMessage {

    /**
     * Null until assigned; this class adds no default text.
     */
    private String msg;

    public String getMsg() {
        return msg;
    }
}

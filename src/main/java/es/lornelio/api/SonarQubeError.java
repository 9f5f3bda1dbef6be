/*
 * Holds the list of error messages from an error response. The list is null until it is set.
 */
package es.lornelio.api;

import java.util.List;

public class SonarQubeError {

    private List<SonarQubeErrorMessage> errors;

    public List<SonarQubeErrorMessage> getErrors() {
        return errors;
    }

    public void setErrors(List<SonarQubeErrorMessage> errors) {
        this.errors = errors;
    }
}

/*
 * Subtype of the SonarQube exception whose only constructor wraps a cause.
 */
package es.lornelio.exceptions;

public class SonarQubeForbiddenException extends SonarQubeException {

	public SonarQubeForbiddenException(Exception exception) {
		super(exception);
	}
}

/*
 * Checked exception for failed SonarQube calls, built from a message, a cause, or both.
 */
package es.lornelio.exceptions;

public class SonarQubeException extends Exception {

	public SonarQubeException(Exception exception) {
		super(exception);
	}
	
	public SonarQubeException(String message) {
		super(message);
	}
	
	public SonarQubeException(String message, Exception exception) {
		super(message, exception);
	}
}

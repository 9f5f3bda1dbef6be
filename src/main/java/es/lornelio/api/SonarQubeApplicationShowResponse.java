/*
 * Wraps a single application object, which stays null until setApplication is called.
 */
package es.lornelio.api;

public class SonarQubeApplicationShowResponse {
	private SonarQubeApplication application;


	public SonarQubeApplication getApplication() {
		return application;
	}

	public void setApplication(SonarQubeApplication application) {
		this.application = application;
	}

}

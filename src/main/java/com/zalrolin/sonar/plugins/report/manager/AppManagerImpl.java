/*
 * Singleton AppManager that ends the JVM through System.exit; getInstance always returns the one
 * instance, created eagerly when the class loads.
 */
package com.zalrolin.sonar.plugins.report.manager;

public class AppManagerImpl implements AppManager {
    private static final AppManagerImpl INSTANCE = new AppManagerImpl();

    private AppManagerImpl() {
    }

    public static AppManagerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void exit(int status) {
        System.exit(status);
    }
}

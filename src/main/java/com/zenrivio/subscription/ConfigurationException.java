/*
 * Checked error that carries the name of the misconfigured component alongside its message.
 */
package com.zenrivio.subscription;

/**
 * Extends Throwable directly, so a catch of Exception does not catch it.
 */
public class ConfigurationException extends Throwable {
    private static final long serialVersionUID = 2045684818841150542L;

    private String mComponentName;

    public ConfigurationException(String componentName, String message) {
        super(message);

        this.setComponentName(componentName);
    }

    public String getComponentName() {
        return mComponentName;
    }

    public void setComponentName(String componentName) {
        this.mComponentName = componentName;
    }


}

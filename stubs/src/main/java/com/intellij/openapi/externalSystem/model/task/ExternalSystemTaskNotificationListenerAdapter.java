// Stand-in for the host platform's ExternalSystemTaskNotificationListenerAdapter: a listener that does nothing.
package com.intellij.openapi.externalSystem.model.task;

public abstract class ExternalSystemTaskNotificationListenerAdapter implements ExternalSystemTaskNotificationListener {
}

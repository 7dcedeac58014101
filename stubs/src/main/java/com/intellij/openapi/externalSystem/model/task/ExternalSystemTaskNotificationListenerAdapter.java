// Stand-in for the host platform's ExternalSystemTaskNotificationListenerAdapter: a listener that does nothing by default.
package com.intellij.openapi.externalSystem.model.task;

public abstract class ExternalSystemTaskNotificationListenerAdapter implements ExternalSystemTaskNotificationListener {
}

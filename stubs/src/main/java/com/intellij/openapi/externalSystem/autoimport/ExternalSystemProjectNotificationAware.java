// Stand-in for the host platform's ExternalSystemProjectNotificationAware: whether a "reload the project" notification
// is shown. No such notification is shown here.
package com.intellij.openapi.externalSystem.autoimport;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ExternalSystemProjectNotificationAware {
  public static @NotNull ExternalSystemProjectNotificationAware getInstance(@NotNull Project project) {
    return new ExternalSystemProjectNotificationAware();
  }

  public boolean isNotificationVisible() {
    return false;
  }

  public boolean isNotificationVisible(@NotNull ProjectSystemId systemId) {
    return false;
  }
}

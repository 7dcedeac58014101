// Stand-in for the host platform's ExternalSystemProgressNotificationManager: hands the events of external system tasks
// to the listeners added here and to the registered externalSystemTaskNotificationListener extensions.
package com.intellij.openapi.externalSystem.service.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Here every event reaches every listener whatever its task id; the platform's manager also lets a
 * listener be added for one task id only.
 */
@Service(Service.Level.APP)
public final class ExternalSystemProgressNotificationManager {
  private static final ExtensionPointName<ExternalSystemTaskNotificationListener> LISTENER_EP =
    ExtensionPointName.create("com.intellij.externalSystemTaskNotificationListener");

  private final List<ExternalSystemTaskNotificationListener> myListeners = new CopyOnWriteArrayList<>();

  public static @NotNull ExternalSystemProgressNotificationManager getInstance() {
    return ApplicationManager.getApplication().getService(ExternalSystemProgressNotificationManager.class);
  }

  public boolean addNotificationListener(@NotNull ExternalSystemTaskNotificationListener listener) {
    return myListeners.add(listener);
  }

  public boolean removeNotificationListener(@NotNull ExternalSystemTaskNotificationListener listener) {
    return myListeners.remove(listener);
  }

  /** One listener that passes each event on to every listener there is now. */
  public @NotNull ExternalSystemTaskNotificationListener getDispatcher() {
    return new ExternalSystemTaskNotificationListener() {
      private List<ExternalSystemTaskNotificationListener> all() {
        List<ExternalSystemTaskNotificationListener> result = new ArrayList<>(LISTENER_EP.getExtensionList());
        result.addAll(myListeners);
        return result;
      }

      @Override
      public void onStart(@NotNull ExternalSystemTaskId id, @Nullable String workingDir) {
        all().forEach(l -> l.onStart(id, workingDir));
      }

      @Override
      public void onStatusChange(@NotNull ExternalSystemTaskNotificationEvent event) {
        all().forEach(l -> l.onStatusChange(event));
      }

      @Override
      public void onTaskOutput(@NotNull ExternalSystemTaskId id, @NotNull String text, boolean stdOut) {
        all().forEach(l -> l.onTaskOutput(id, text, stdOut));
      }

      @Override
      public void onEnd(@NotNull ExternalSystemTaskId id) {
        all().forEach(l -> l.onEnd(id));
      }

      @Override
      public void onSuccess(@NotNull ExternalSystemTaskId id) {
        all().forEach(l -> l.onSuccess(id));
      }

      @Override
      public void onFailure(@NotNull ExternalSystemTaskId id, @NotNull Exception e) {
        all().forEach(l -> l.onFailure(id, e));
      }
    };
  }
}

// Stand-in for the host platform's ExternalSystemResolveProjectTask: resolves one linked external project with the
// project resolver its system's manager names and imports the result, in the calling thread, shown in the Sync view.
package com.intellij.openapi.externalSystem.service.internal;

import com.intellij.build.DefaultBuildDescriptor;
import com.intellij.build.SyncViewManager;
import com.intellij.build.events.impl.FailureResultImpl;
import com.intellij.build.events.impl.FinishBuildEventImpl;
import com.intellij.build.events.impl.OutputBuildEventImpl;
import com.intellij.build.events.impl.StartBuildEventImpl;
import com.intellij.build.events.impl.SuccessResultImpl;
import com.intellij.openapi.externalSystem.ExternalSystemManager;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent;
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager;
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the platform's task, which reaches the resolver through the external system facade, keeps
 * the result for its caller to import and records a failure as its state, this stub creates the
 * manager's resolver class through its no-argument constructor, runs it in the calling thread
 * under an EmptyProgressIndicator, imports the data itself and rethrows a resolver failure.
 */
public class ExternalSystemResolveProjectTask {
  private final ProjectSystemId mySystemId;
  private final Project myProject;
  private final String myProjectPath;
  private final ExternalSystemTaskId myId;

  public ExternalSystemResolveProjectTask(@NotNull ProjectSystemId systemId, @NotNull Project project, @NotNull String projectPath) {
    mySystemId = systemId;
    myProject = project;
    myProjectPath = projectPath;
    myId = ExternalSystemTaskId.create(systemId, ExternalSystemTaskType.RESOLVE_PROJECT, project);
  }

  public @NotNull ExternalSystemTaskId getId() {
    return myId;
  }

  /**
   * Resolves the project and imports what the resolver gives; returns that data (null when the resolver gave none or
   * no resolver is registered for the system).
   * A failure of the resolver is told to the listeners and thrown.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public @Nullable DataNode<ProjectData> execute() {
    ExternalSystemManager<?, ?, ?, ?, ?> manager = null;
    for (ExternalSystemManager<?, ?, ?, ?, ?> candidate : ExternalSystemApiUtil.getAllManagers()) {
      if (candidate.getSystemId().equals(mySystemId)) manager = candidate;
    }
    if (manager == null || manager.getProjectResolverClass() == null) {
      // A system with no registered manager (or one without a resolver) has nothing to resolve with here.
      com.intellij.openapi.diagnostic.Logger.getInstance(ExternalSystemResolveProjectTask.class)
        .info("No project resolver is registered for " + mySystemId + "; " + myProjectPath + " is not imported");
      return null;
    }
    ExternalSystemProjectResolver resolver;
    try {
      resolver = (ExternalSystemProjectResolver)manager.getProjectResolverClass().getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the project resolver of " + mySystemId, e);
    }
    ExternalSystemExecutionSettings settings = manager.getExecutionSettingsProvider().fun(Pair.create(myProject, myProjectPath));
    ExternalSystemTaskNotificationListener listener = syncViewListener(ExternalSystemProgressNotificationManager.getInstance().getDispatcher());
    DataNode<ProjectData>[] result = new DataNode[1];
    listener.onStart(myId, myProjectPath);
    try {
      ProgressManager.getInstance().runProcess(
        () -> result[0] = resolver.resolveProjectInfo(myId, myProjectPath, false, settings, myResolverPolicy, listener),
        new EmptyProgressIndicator());
      if (result[0] != null) {
        ProjectDataManager.getInstance().importData(result[0], myProject);
      }
      listener.onSuccess(myId);
    }
    catch (Exception e) {
      listener.onFailure(myId, e);
      throw e;
    }
    finally {
      listener.onEnd(myId);
    }
    return result[0];
  }

  /** As the host's refresh: the task's output, events and end go to the project's Sync view, then to [dispatcher]. */
  private @NotNull ExternalSystemTaskNotificationListener syncViewListener(@NotNull ExternalSystemTaskNotificationListener dispatcher) {
    SyncViewManager syncView = myProject.getService(SyncViewManager.class);
    return new ExternalSystemTaskNotificationListener() {
      @Override
      public void onStart(@NotNull ExternalSystemTaskId id, @Nullable String workingDir) {
        syncView.onEvent(id, new StartBuildEventImpl(new DefaultBuildDescriptor(id, myProjectPath, String.valueOf(workingDir), System.currentTimeMillis()),
                                                     "Sync " + myProjectPath));
        dispatcher.onStart(id, workingDir);
      }

      @Override
      public void onStatusChange(@NotNull ExternalSystemTaskNotificationEvent event) {
        if (event instanceof ExternalSystemBuildEvent buildEvent) syncView.onEvent(event.getId(), buildEvent.getBuildEvent());
        dispatcher.onStatusChange(event);
      }

      @Override
      public void onTaskOutput(@NotNull ExternalSystemTaskId id, @NotNull String text, boolean stdOut) {
        syncView.onEvent(id, new OutputBuildEventImpl(id, text, stdOut));
        dispatcher.onTaskOutput(id, text, stdOut);
      }

      @Override
      public void onEnd(@NotNull ExternalSystemTaskId id) {
        dispatcher.onEnd(id);
      }

      @Override
      public void onSuccess(@NotNull ExternalSystemTaskId id) {
        syncView.onEvent(id, new FinishBuildEventImpl(id, null, System.currentTimeMillis(), "finished", new SuccessResultImpl()));
        dispatcher.onSuccess(id);
      }

      @Override
      public void onFailure(@NotNull ExternalSystemTaskId id, @NotNull Exception e) {
        syncView.onEvent(id, new FinishBuildEventImpl(id, null, System.currentTimeMillis(), "failed", new FailureResultImpl(e)));
        dispatcher.onFailure(id, e);
      }
    };
  }

  private @Nullable com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy myResolverPolicy;

  /** A resolve under the given policy (the import spec's), which tells the resolver how to go about it. */
  public ExternalSystemResolveProjectTask(@NotNull ProjectSystemId systemId, @NotNull Project project, @NotNull String projectPath,
                                          @Nullable com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy resolverPolicy) {
    this(systemId, project, projectPath);
    myResolverPolicy = resolverPolicy;
  }
}

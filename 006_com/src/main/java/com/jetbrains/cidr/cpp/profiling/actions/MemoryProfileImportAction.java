/*
 * Lets the user pick one XML file, finds the tool environment of the selected CMake run
 * configuration and target, and then parses the file into a new tree data model in a cancellable
 * background task. Subclasses supply the profiler name, the parser, the executor and the action
 * and popup ids. When parsing succeeds, the model is shown in an output panel as run content on
 * the UI thread, unless the task was cancelled first. Most failures are logged as warnings built
 * by getLogMessage, but a missing environment stops the import without a log entry.
 */
package com.jetbrains.cidr.cpp.profiling.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.cidr.cpp.CLionProfilingBundle;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel;
import com.jetbrains.cidr.cpp.profiling.ui.MemoryProfileOutputPanel;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MemoryProfileImportAction extends AnAction {
  protected static final Logger LOG = Logger.getInstance(MemoryProfileImportAction.class);

  public MemoryProfileImportAction() {
    super(AllIcons.ToolbarDecorator.Import);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null) {
      LOG.warn(getLogMessage("project is null"));
      return;
    }

    // The descriptor admits a single file with the xml extension.
    FileChooserDescriptor fileDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("xml");
    // The callback runs only after a file is chosen, so cancelling the chooser ends the action
    // with nothing done.
    FileChooser.chooseFile(fileDescriptor, project, null, chosenFile -> {

      // The environment is resolved before any background work starts. A null result means no
      // usable configuration, target or profile is selected, and the import stops silently.
      CidrToolEnvironment environment = getEnvironment(project);
      if (environment == null) return;

      final String filePath = chosenFile.getPath();
      // A path that does not exist on disk abandons the import with a warning, before any task is
      // created.
      if (!FileUtil.exists(filePath)) {
        LOG.warn(getLogMessage("filePath doesn't exist"));
        return;
      }

      Task.Backgroundable task = new Task.Backgroundable(project, CLionProfilingBundle.message("memory.profile.import.title", getProfilerName())) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          // A fresh model is built for each import and is filled by tryParse off the UI thread.
          MemoryProfileTreeDataModel dataModel = new MemoryProfileTreeDataModel(getProfilerName(), project);
          if (!tryParse(e, environment, filePath, indicator, dataModel)) {
            // A false result after the user cancelled is not reported as invalid content.
            if (!indicator.isCanceled()) {
              LOG.warn(getLogMessage("file content is invalid"));
            }
            return;
          }

          // The panel and run content must be created on the UI thread. The expiry condition drops
          // this runnable if the indicator was cancelled before it gets to run.
          ApplicationManager.getApplication().invokeLater(
            () -> {
              MemoryProfileOutputPanel panel = new MemoryProfileOutputPanel(dataModel, getEditSettingsActionId(),getTreePopupId(), project);
              // The descriptor has no execution console or process handler; it only wraps the
              // panel under the profiler name.
              RunContentDescriptor contentDescriptor = new RunContentDescriptor(null, null, panel, getProfilerName());
              RunContentManager.getInstance(project).showRunContent(getExecutor(), contentDescriptor);
            }, ignore -> indicator.isCanceled());
        }
      };
      // The backgroundable indicator shows progress and lets the user cancel; that cancel state is
      // what the isCanceled checks above read.
      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, new BackgroundableProcessIndicator(task));
    });
  }

  @Nls
  protected abstract String getProfilerName();

  protected abstract String getEditSettingsActionId();

  protected abstract String getTreePopupId();

  protected abstract Executor getExecutor();

  /**
   * Fills dataModel from the file at filePath and returns whether that worked. It runs on a
   * background thread under indicator, and a false result ends the import with no panel shown.
   */
  protected abstract boolean tryParse(@NotNull AnActionEvent e,
                                      @NotNull CidrToolEnvironment environment,
                                      @NotNull String filePath,
                                      @NotNull ProgressIndicator indicator,
                                      @NotNull MemoryProfileTreeDataModel dataModel);


  /**
   * Prefixes the reason with a fixed phrase, so "project is null" becomes "Failed to perform
   * Import action, because project is null".
   */
  @NonNls
  protected static String getLogMessage(@NonNls @NotNull String reason) {
    return "Failed to perform Import action, because " + reason;
  }

  @Nullable
  private static CidrToolEnvironment getEnvironment(@NotNull Project project) {
    CMakeWorkspace workspace = CMakeWorkspace.getInstance(project);
    Pair<CMakeAppRunConfiguration, CMakeBuildProfileExecutionTarget> configurationWithTarget =
      CMakeAppRunConfiguration.getSelectedConfigurationAndTarget(project);
    if (configurationWithTarget == null) return null;
    CMakeAppRunConfiguration configuration = configurationWithTarget.getFirst();
    CMakeBuildProfileExecutionTarget target = configurationWithTarget.getSecond();
    if (configuration == null || target == null) return null;

    CMakeAppRunConfiguration.BuildAndRunConfigurations buildAndRunConfigurations = configuration.getBuildAndRunConfigurations(target);
    if (buildAndRunConfigurations == null) return null;
    try {
      CMakeProfileInfo profileInfo = workspace.getProfileInfoFor(buildAndRunConfigurations.buildConfiguration);
      return profileInfo.getEnvironment();
    }
    catch (ExecutionException ex) {
      return null;
    }
  }
}

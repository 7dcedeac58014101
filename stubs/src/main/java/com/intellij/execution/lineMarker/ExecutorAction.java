// Stand-in for the host platform's ExecutorAction: a gutter action that runs, with one executor, the run configuration
// the registered producers make from the clicked element.
package com.intellij.execution.lineMarker;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class ExecutorAction extends AnAction {
  private final Executor myExecutor;

  private ExecutorAction(@NotNull Executor executor) {
    super(executor.getId());
    myExecutor = executor;
  }

  /** One action per executor (Run, then Debug); the order places them among other markers' actions. */
  public static AnAction @NotNull [] getActions(int order) {
    // Only Run and Debug are offered here and the order argument is ignored, unlike the platform's
    // ExecutorAction, which offers an action for each registered executor and uses the order to
    // place them.
    return new AnAction[]{new ExecutorAction(DefaultRunExecutor.getRunExecutorInstance()),
      new ExecutorAction(DefaultDebugExecutor.getDebugExecutorInstance())};
  }

  public @NotNull Executor getExecutor() {
    return myExecutor;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    PsiElement element = e.getData(CommonDataKeys.PSI_ELEMENT);
    if (element == null) return;
    ConfigurationContext context = ConfigurationContext.createEmptyContextForLocation(new Location<>() {
      @Override
      public @NotNull PsiElement getPsiElement() {
        return element;
      }

      @Override
      public @NotNull Project getProject() {
        return element.getProject();
      }
    });
    for (RunConfigurationProducer<?> producer : ExtensionPointName.<RunConfigurationProducer<?>>create("com.intellij.runConfigurationProducer").getExtensionList()) {
      RunConfiguration configuration = producer.createConfigurationFromContext(context);
      if (configuration != null) {
        run(configuration);
        return;
      }
    }
  }

  /** Runs the configuration with the first runner that can, on the active target if it suits, else on its first one. */
  private void run(@NotNull RunConfiguration configuration) {
    Project project = configuration.getProject();
    List<ExecutionTarget> targets = ExecutionTargetManager.getInstance(project).getTargetsFor(configuration);
    ExecutionTarget active = ExecutionTargetManager.getActiveTarget(project);
    for (ProgramRunner<?> runner : ExtensionPointName.<ProgramRunner<?>>create("com.intellij.programRunner").getExtensionList()) {
      if (!runner.canRun(myExecutor.getId(), configuration)) continue;
      ExecutionEnvironmentBuilder builder = new ExecutionEnvironmentBuilder(project, myExecutor).runProfile(configuration).runner(runner);
      if (!targets.isEmpty()) builder.target(targets.contains(active) ? active : targets.get(0));
      ExecutionEnvironment environment = builder.build();
      try {
        runner.execute(environment);
      }
      catch (ExecutionException ex) {
        ExecutionUtil.handleExecutionError(environment, ex);
      }
      return;
    }
  }
}

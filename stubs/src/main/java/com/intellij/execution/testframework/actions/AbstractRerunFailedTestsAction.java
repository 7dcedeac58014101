// Stand-in for the host platform's AbstractRerunFailedTestsAction: the test console's action that runs the failed tests of the shown run again.
package com.intellij.execution.testframework.actions;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.Filter;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ExecutionDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRerunFailedTestsAction extends AnAction {
  private final ComponentContainer myConsole;

  protected AbstractRerunFailedTestsAction(@NotNull ComponentContainer componentContainer) {
    myConsole = componentContainer;
  }

  protected @NotNull Filter getFilter(@NotNull Project project, @NotNull GlobalSearchScope searchScope) {
    return Filter.DEFECT;
  }

  /** The tests of the console's results tree that the filter accepts. */
  protected @NotNull List<AbstractTestProxy> getFailedTests(@NotNull Project project) {
    List<AbstractTestProxy> result = new ArrayList<>();
    if (!(myConsole instanceof SMTRunnerConsoleView)) return result;
    Filter filter = getFilter(project, GlobalSearchScope.allScope(project));
    for (AbstractTestProxy test : ((SMTRunnerConsoleView)myConsole).getResultsViewer().getTestsRootNode().getAllTests()) {
      if (filter.shouldAccept(test)) result.add(test);
    }
    return result;
  }

  /** The run of the failed tests; null when there is none. */
  protected abstract @Nullable RunProfile getRunProfile(@NotNull ExecutionEnvironment environment);

  /** Starts the run of the failed tests with the executor and target of the shown run. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    ExecutionEnvironment environment = e.getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT);
    RunProfile profile = environment == null ? null : getRunProfile(environment);
    if (profile == null) return;
    Project project = environment.getProject();
    ExecutionManager.getInstance(project).restartRunProfile(
      new ExecutionEnvironmentBuilder(project, environment.getExecutor()).runProfile(profile).target(environment.getExecutionTarget()).build());
  }
}

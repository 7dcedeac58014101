package com.jetbrains.cidr.execution;

import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

/**
 * Builds the console of a run: the project's console with the builder's filters, made for the tool
 * environment the program runs in and the project's base directory, against which relative paths in
 * the output are read.
 */
public class CidrConsoleBuilder extends TextConsoleBuilderImpl {
  @Nullable private final CidrToolEnvironment myEnvironment;
  @Nullable private final Path myProjectBaseDir;
  private final boolean myUsePredefinedMessageFilter;

  public CidrConsoleBuilder(@NotNull Project project, @Nullable CidrToolEnvironment environment, @Nullable Path projectBaseDir) {
    this(project, environment, projectBaseDir, true);
  }

  public CidrConsoleBuilder(@NotNull Project project,
                            @Nullable CidrToolEnvironment environment,
                            @Nullable Path projectBaseDir,
                            boolean usePredefinedMessageFilter) {
    super(project);
    myEnvironment = environment;
    myProjectBaseDir = projectBaseDir;
    myUsePredefinedMessageFilter = usePredefinedMessageFilter;
  }

  @Override
  protected @NotNull ConsoleView createConsole() {
    return new ConsoleViewImpl(getProject(), GlobalSearchScope.allScope(getProject()), isViewer(), myUsePredefinedMessageFilter);
  }

  @Override
  public @NotNull Project getProject() {
    return super.getProject();
  }

  @Nullable
  public CidrToolEnvironment getEnvironment() {
    return myEnvironment;
  }

  @Nullable
  public Path getProjectBaseDir() {
    return myProjectBaseDir;
  }
}

/*
 * Builds the run console and attaches a stack-trace filter to each console it returns. When the
 * instance was given a non-empty set of binaries and a destination, the filter gets a
 * native-library lookup for those binaries in the destination's run architecture. Otherwise the
 * filter is built without one.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.cidr.execution.symbolication.NativeLibLookup;
import com.jetbrains.cidr.execution.symbolication.OCStackTraceConsoleFilter;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCConsoleBuilder extends CidrConsoleBuilder {

  private final Set<File> myBinariesForStackTraceFilter;
  private final BuildDestination myDestination;

  public OCConsoleBuilder(@NotNull Project project) {
    super(project, null, getProjectBaseDir(project));
    myBinariesForStackTraceFilter = null;
    myDestination = null;
  }

  public OCConsoleBuilder(@NotNull Project project, @NotNull Set<File> binariesForStackTraceFilter, @NotNull BuildDestination destination) {
    super(project, null, getProjectBaseDir(project));
    myBinariesForStackTraceFilter = binariesForStackTraceFilter;
    myDestination = destination;
  }

  /**
   * Returns null when the project has no base path.
   */
  @Nullable
  public static Path getProjectBaseDir(@NotNull Project project) {
    String basePath = project.getBasePath();
    return (basePath == null) ? null : Paths.get(basePath);
  }

  @NotNull
  @Override
  public ConsoleView getConsole() {
    ConsoleView consoleView = super.getConsole();
    final Filter stackTraceFilter = createStackTraceFilter(consoleView);
    consoleView.addMessageFilter(stackTraceFilter);
    return consoleView;
  }

  @NotNull
  private Filter createStackTraceFilter(@NotNull Disposable parent) {
    NativeLibLookup myNativeLibLookup = null;
    // The first constructor leaves both fields null, so this check also keeps myDestination from
    // being dereferenced; an empty set likewise yields a null lookup.
    if (myBinariesForStackTraceFilter != null && myBinariesForStackTraceFilter.size() > 0) {
      myNativeLibLookup = new NativeLibLookup(myBinariesForStackTraceFilter, myDestination.getRunArchitecture().getId());
      // Ties the lookup's lifetime to the console, so it is disposed together with it.
      Disposer.register(parent, myNativeLibLookup);
    }
    return new OCStackTraceConsoleFilter(getProject(), myNativeLibLookup);
  }
}

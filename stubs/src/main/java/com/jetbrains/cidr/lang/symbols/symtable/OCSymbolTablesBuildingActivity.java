// Stand-in for the C/C++ language engine's OCSymbolTablesBuildingActivity: builds the project's symbol tables
// (no engine here: a rebuild is recorded and, with nothing to build, told finished at once, the symbols then loaded).
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class OCSymbolTablesBuildingActivity {
  private final Project myProject;
  private int rebuildCount;
  private volatile boolean mySymbolsLoaded;

  public OCSymbolTablesBuildingActivity(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull OCSymbolTablesBuildingActivity getInstance(@NotNull Project project) {
    return project.getService(OCSymbolTablesBuildingActivity.class);
  }

  public void rebuildSymbols() {
    rebuildCount++;
    mySymbolsLoaded = true;
    myProject.getMessageBus().syncPublisher(com.jetbrains.cidr.lang.symbols.symtable.building.OCSymbolBuildingListener.TOPIC)
      .symbolBuildingFinished(myProject);
  }

  /** Whether a building finished: with nothing to build, once one was asked for. */
  public boolean areSymbolsLoaded() {
    return mySymbolsLoaded;
  }

  /** How many rebuilds were asked for. */
  public int getRebuildCount() {
    return rebuildCount;
  }

  /** Runs the action in a read action, after checking that the building was not cancelled. */
  public static void runCancelableReadAction(@NotNull Project project, @NotNull com.intellij.openapi.progress.ProgressIndicator indicator,
                                             @NotNull Runnable action) {
    indicator.checkCanceled();
    com.intellij.openapi.application.ApplicationManager.getApplication().runReadAction(action);
  }

  /** Runs the building the factory makes over the clustered items; its progress fills [from, to] of the indicator. */
  public static <T> void processRecursiveTasks(@NotNull Project project, @NotNull OCBuildingActivityProgressIndicator indicator,
                                               double from, double to,
                                               @NotNull com.google.common.collect.ImmutableListMultimap<Object, T> clusteredWorkset,
                                               @NotNull java.util.function.BiFunction<com.intellij.openapi.progress.ProgressIndicator, com.intellij.openapi.progress.ProgressIndicator,
                                                 com.jetbrains.cidr.lang.symbols.symtable.building.RecursiveSymbolBuilding<T>> factory) {
    indicator.setInterval(from, to);
    factory.apply(indicator, indicator).process(clusteredWorkset);
  }

  /** How a building stores the symbol tables it makes. */
  public enum Mode {
    COMPACT
  }

  /** Runs the action on the event thread and waits for it, unless the building was cancelled. */
  public static void invokeAndWaitSafely(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator, @NotNull Runnable action) {
    indicator.checkCanceled();
    com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait(action);
  }

  /** Tells the listeners the symbols are loaded (no tables are cached here to reparse). */
  public void notifySymbolsAreLoadedAndReparseCachedFiles(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator) {
    mySymbolsLoaded = true;
    myProject.getMessageBus().syncPublisher(com.jetbrains.cidr.lang.symbols.symtable.building.OCSymbolBuildingListener.TOPIC)
      .symbolBuildingFinished(myProject);
  }

  /** Runs the worker; the engine lets it build symbol tables on its thread meanwhile. */
  public static void runWithSymbolBuildingAllowed(@NotNull Runnable worker) {
    worker.run();
  }

  /** The task as the body of a read action; the engine gives it a loop indicator of its own. */
  public static @NotNull java.util.concurrent.Callable<Object> withCustomLoopIndicator(@NotNull Runnable task) {
    return () -> {
      task.run();
      return null;
    };
  }
}

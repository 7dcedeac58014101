package com.jetbrains.cidr.lang.symbols.symtable;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.Consumer;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.util.events.CidrEventSpan;

import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the items of one task provider in parallel read actions as a single step of the initial
 * building.
 */
public abstract class OCWorkerActivity implements OCInitialBuildingActivity {

  public interface TaskProvider<T> {
    @NotNull
    Supplier<@Nullable T> getItemProvider();
    @NotNull
    Consumer<@NotNull T> getWorker();
    default void onCompletion() {}
    @NlsContexts.ProgressText
    @NotNull
    String getIndicatorText();
  }

  /**
   * Provides the task to be performed by this activity.
   *
   * @param project the project to which this invocation applies
   * @param indicator the progress indicator used for the current invocation
   * @param userData intermediate data used for various activities
   * @return the task provider, or null if there is nothing to do
   */
  @Nullable
  public abstract AdditionalTaskProvider<?> getProvider(@NotNull Project project,
                                                        @NotNull ProgressIndicator indicator,
                                                        @NotNull OCInitialBuildingInfo userData);

  public interface AdditionalTaskProvider<T> extends TaskProvider<T> {
    @NotNull
    String getTraceTitle();
    @NotNull
    String getTraceCategory();
  }

  /**
   * Runs the tasks of the given provider in worker threads and reports progress and timing to the indicator.
   *
   * @param project the project to which this invocation applies
   * @param indicator the progress indicator used for the current invocation
   * @param from start of the progress indicator interval
   * @param to end of the progress indicator interval
   * @param taskProvider instance of TaskProvider interface defining the task to be performed
   */
  public static void processTasks(@NotNull Project project,
                                  @NotNull OCBuildingActivityProgressIndicator indicator,
                                  double from,
                                  double to,
                                  @NotNull TaskProvider<?> taskProvider) {
    indicator.setText(taskProvider.getIndicatorText() + "...");
    indicator.startTiming(taskProvider.getIndicatorText());
    indicator.setIndeterminate(false);

    // All progress reported by the workers is mapped into this interval of the indicator, starting
    // from zero.
    indicator.setInterval(from, to);
    indicator.setFraction(0);

    processFutures(project, indicator, taskProvider);

    indicator.setText2(null);
    indicator.logTiming();
  }

  private static void processFutures(@NotNull Project project,
                                     @NotNull OCBuildingActivityProgressIndicator indicator,
                                     @NotNull TaskProvider<?> taskProvider) {
    List<Future<?>> futures = createTasks(taskProvider, indicator, project);
    // Waiting checks the indicator for cancellation while blocked, so a cancelled build does not
    // hang on a slow worker.
    for (Future<?> future : futures) {
      ProgressIndicatorUtils.awaitWithCheckCanceled(future);
    }
    // Runs only after every submitted future has finished.
    taskProvider.onCompletion();
  }

  @Override
  public void build(@NotNull OCBuildingActivityProgressIndicator indicator, @NotNull OCInitialBuildingInfo userData) {
    final Project project = userData.getProject();
    final AdditionalTaskProvider<?> taskProvider = getProvider(project, indicator, userData);
    // A null provider means there is nothing to do, so no trace span is opened and the indicator
    // is left untouched.
    if (taskProvider == null) return;
    try (final CidrEventSpan ignored = new CidrEventSpan(taskProvider.getTraceCategory(), taskProvider.getTraceTitle(), null)) {
      processTasks(project, indicator, 0.0, 1.0, taskProvider);
    }
  }

  private static @NotNull <T> List<Future<?>> createTasks(@NotNull TaskProvider<T> taskProvider, @NotNull ProgressIndicator indicator,
                                                          @NotNull Project project) {
    // The number of parallel workers matches the indexing thread count; the builder is sized for
    // it even when fewer tasks end up submitted.
    int threads = FileSymbolTablesCache.getIndexingThreadCount();
    final ImmutableList.Builder<Future<?>> result = ImmutableList.builderWithExpectedSize(threads);
    for (int i = 0; i < threads; i++) {
      indicator.checkCanceled();
      // The provider is asked once per thread, so each worker gets its own supplier and consumer;
      // a provider that returns a shared supplier makes the threads drain one common queue.
      final Supplier<T> pool = taskProvider.getItemProvider();
      final Consumer<T> worker = taskProvider.getWorker();

      RestartableWorker<T> robustWorker = new RobustWorker<T>() {
        @Override
        protected @Nullable T nextItem() {
          return pool.get();
        }

        @Override
        protected void process(@NotNull T item) {
          // Cancellation is checked before every item, so a cancelled run stops between items
          // rather than draining the supplier.
          indicator.checkCanceled();
          worker.consume(item);
        }
      };

      // A worker whose supplier is already empty is never submitted, so the returned list can hold
      // fewer futures than threads, or none at all.
      if (robustWorker.hasNextItem()) {
        NonBlockingReadAction<?> action =
          ReadAction.nonBlocking(OCSymbolTablesBuildingActivity.withCustomLoopIndicator(
            () -> OCSymbolTablesBuildingActivity.runWithSymbolBuildingAllowed(robustWorker)));
        // Each read action is dropped when the project is disposed and runs under the caller's
        // indicator, so cancelling that indicator stops every worker.
        result.add(action.expireWith(project).wrapProgress(indicator).submit(AppExecutorUtil.getAppExecutorService()));
      }
    }
    return result.build();
  }
}

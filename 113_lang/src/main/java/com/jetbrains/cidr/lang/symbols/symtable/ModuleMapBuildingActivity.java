/*
 * Builds module maps for the descriptors the module map manager offers for initial building,
 * skipping any whose headers search root is already in the given set, in two passes: first
 * buildModule on every descriptor, then buildDependencies on every descriptor. Descriptors are
 * grouped by the indexing cluster of their configuration, and each pass hands that grouping to
 * processRecursiveTasks, which runs ModuleMapBuilding workers that call the pass's Task for each
 * item. Both passes share one AtomicInteger counter, reset between them, and one project location
 * hash used to create per-thread serialization sessions.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.ObjectUtils;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder;
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleMapBuildingActivity {
  private final Project myProject;
  private final OCBuildingActivityProgressIndicator myIndicator;
  private final ModuleMapManager myModuleMapManager;

  public ModuleMapBuildingActivity(@NotNull Project project, @NotNull OCBuildingActivityProgressIndicator indicator) {
    myProject = project;
    myIndicator = indicator;
    myModuleMapManager = ModuleMapManager.getInstance(myProject);
  }

  /**
   * Instance entry point: filters out already-deserialized roots, then runs both passes on what
   * remains.
   */
  public void buildModuleMaps(@NotNull final Set<HeadersSearchRoot> deserializedRoots) {
    List<ModuleMapDescriptor> descriptors = collectHeadersSearchRoots(deserializedRoots);
    buildModuleMaps(descriptors);
  }

  /**
   * Static entry point for a prepared descriptor list; wraps the plain indicator, and nothing is
   * filtered here.
   */
  public static void buildModuleMaps(@NotNull List<ModuleMapDescriptor> descriptors, @NotNull Project project, @NotNull ProgressIndicator indicator) {
    final ModuleMapBuildingActivity activity = new ModuleMapBuildingActivity(project, new OCBuildingActivityProgressIndicator(indicator));
    activity.buildModuleMaps(descriptors);
  }

  @NotNull
  private List<ModuleMapDescriptor> collectHeadersSearchRoots(@NotNull final Set<HeadersSearchRoot> deserializedRoots) {
    List<ModuleMapDescriptor> result = new ArrayList<>();
    // Runs as a cancelable read action. For example, if the manager returns descriptors for roots
    // A, B and C and B was deserialized, the result holds only A and C.
    OCSymbolTablesBuildingActivity.runCancelableReadAction(myProject, myIndicator, () -> {
      List<ModuleMapDescriptor> descriptors = myModuleMapManager.getDescriptorsForInitialBuilding();
      for (ModuleMapDescriptor descriptor : descriptors) {
        if (!deserializedRoots.contains(descriptor.getHeadersSearchRoot())) result.add(descriptor);
      }
    });
    return result;
  }

  /**
   * The dependency pass is started only after the first processModuleMapBuilding call has
   * returned.
   */
  private void buildModuleMaps(@NotNull List<ModuleMapDescriptor> descriptors) {
    final String projectHash = getProjectLocationHash();
    final ImmutableListMultimap<Object, ModuleMapDescriptor> clusterizationMap = buildClusterization(descriptors);
    final AtomicInteger processedCount = new AtomicInteger(0);
    // Counts every descriptor across all clusters. With 12 descriptors, finishing the sixth item
    // sets the fraction to 6 / 12 = 0.5.
    final int size = clusterizationMap.values().size();
    ModuleMapLog.LOG.info("Building module maps for " + size + " (root, configuration) pairs");
    // Progress boundary shared by both passes: building uses 0.1 to 0.7 and dependency processing
    // uses 0.7 to 0.9.
    final double center = 0.7;
    processModuleMapBuilding(projectHash,
                             clusterizationMap,
                             0.1,
                             center,
                             OCBundle.message("building.module.maps"),
                             (item, session, rescheduler) -> {
                               HeadersSearchRoot root = item.getHeadersSearchRoot();
                               myIndicator.setText2(root.getPresentableName());
                               myModuleMapManager.buildModule(item, rescheduler, session);
                               // Runs concurrently on worker threads, so the shared counter is
                               // atomic.
                               myIndicator.setFraction((double)processedCount.incrementAndGet() / size);
                             });
    // Resets the counter so the second pass's fraction starts again from zero instead of
    // continuing from 1.0.
    processedCount.set(0);

    processModuleMapBuilding(projectHash,
                             clusterizationMap,
                             center,
                             0.9,
                             OCBundle.message("processing.module.maps"),
                             (item, session, rescheduler) -> {
                               HeadersSearchRoot root = item.getHeadersSearchRoot();
                               myIndicator.setText2(root.getPresentableName());
                               myModuleMapManager.buildDependencies(item, rescheduler, session);
                               myIndicator.setFraction((double)processedCount.incrementAndGet() / size);
                             });

  }

  @NotNull
  private static ImmutableListMultimap<Object, ModuleMapDescriptor> buildClusterization(@NotNull List<ModuleMapDescriptor> descriptors) {
    ImmutableListMultimap.Builder<Object, ModuleMapDescriptor> clusterization = ImmutableListMultimap.builder();
    for (ModuleMapDescriptor descriptor : descriptors) {
      OCResolveConfiguration configuration = descriptor.getConfiguration();
      Object cluster = getClusterization(configuration);
      clusterization.put(cluster, descriptor);
    }
    return clusterization.build();
  }

  @NotNull
  @NonNls
  private String getProjectLocationHash() {
    // One-element array, because the lambda cannot assign a local variable but can store into an
    // array slot.
    final String[] projectLocationHash = new String[1];
    OCSymbolTablesBuildingActivity.runCancelableReadAction(myProject, myIndicator, () -> projectLocationHash[0] = myProject.getLocationHash());
    return projectLocationHash[0];
  }

  private void processModuleMapBuilding(@NotNull @NonNls final String projectHash,
                                        @NotNull final ImmutableListMultimap<Object, ModuleMapDescriptor> clusterizationMap,
                                        final double from,
                                        final double to,
                                        @NotNull @NlsContexts.ProgressText String message,
                                        @NotNull Task action) {
    // The factory receives a global indicator and a read indicator and builds a worker with leaf
    // size 1 that shares this pass's message, hash and action.
    OCSymbolTablesBuildingActivity.processRecursiveTasks(myProject, myIndicator, from, to, clusterizationMap,
                                                         (global, read) -> new ModuleMapBuilding(myProject, global, read, 1,
                                                                                                 message,
                                                                                                 projectHash, action));
  }

  @NotNull
  private static Object getClusterization(@NotNull OCResolveConfiguration configuration) {
    Object cluster = configuration.getCompilerSettings(ModuleMapSymbolBuilder.getPreferredLanguageKind(configuration))
      .getIndexingCluster();
    // Guava immutable multimaps reject null keys, so configurations with no indexing cluster are
    // grouped under the ObjectUtils.NULL sentinel instead.
    if (cluster == null) cluster = ObjectUtils.NULL;
    return cluster;
  }

  private static class ModuleMapBuilding extends RecursiveSymbolBuilding<ModuleMapDescriptor> {
    /**
     * Each worker thread lazily gets its own SerializationSession for the project hash, and reuses
     * it for every item that thread handles.
     */
    private final ThreadLocal<SerializationSession> serializationSession;
    /**
     * Registry flag, defaulting to true; only when it is set does the task receive a deferral
     * notifier.
     */
    private final boolean isImpatient = Registry.is("cidr.modulemaps.building.impatient", true);
    private final Task myTask;

    private ModuleMapBuilding(@NotNull Project project, @NotNull ProgressIndicator globalIndicator, @NotNull ProgressIndicator readIndicator,
                              int leafSize, @NotNull @NlsContexts.ProgressText String message,
                              @NotNull @NonNls String projectHash,
                              @NotNull Task task) {
      super(project, globalIndicator, readIndicator, leafSize, message);
      serializationSession = ThreadLocal.withInitial(() -> new SerializationSession(projectHash));
      myTask = task;
    }

    @Override
    protected @NotNull ReadActionTask createWorkerTask(@NotNull CountedCompleter<?> parent,
                                                       @NotNull ImmutableList<ModuleMapDescriptor> workset) {
      return new ReadActionTask(parent, workset) {
        @Override
        protected void computeInReadAction(@NotNull ModuleMapDescriptor item) {
          try {
            // In impatient mode, the notifier reschedules just this one item with argument 0;
            // otherwise null is passed.
            myTask.perform(item, serializationSession.get(), isImpatient ? () -> reschedule(ImmutableList.of(item), 0) : null);
          }
          catch (ImpatientDeferredException e) {
            addToPendingCount(1);
            item.wasDeferred();
          }
        }
      };
    }
  }

  /**
   * One implementation per pass. The notifier argument is null whenever impatient mode is off.
   */
  private interface Task {
    void perform(@NotNull ModuleMapDescriptor item, @NotNull SerializationSession session, @Nullable Runnable deferralNotifier);
  }

}

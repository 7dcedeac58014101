/*
 * Builds module-map symbols for a project in two passes: one builds each module, then one builds
 * its dependencies, with progress shown on a shared indicator. Descriptors whose headers search
 * root was not already deserialized are collected under a cancelable read action. They are grouped
 * by the indexing cluster of their compiler settings and handed to recursive fork-join building
 * tasks. Each worker runs a Task with a per-thread serialization session keyed by the project
 * location hash. In impatient mode, a Task may requeue its item and signal deferral. The
 * dependency pass starts only after the module-pass call returns.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.ObjectUtils;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog;
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder;
import com.jetbrains.cidr.lang.symbols.symtable.building.RecursiveSymbolBuilding;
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

  public ModuleMapBuildingActivity(final @NotNull Project project, final @NotNull OCBuildingActivityProgressIndicator indicator) {
    myProject = project;
    myIndicator = indicator;
    myModuleMapManager = ModuleMapManager.getInstance(myProject);
  }

  /**
   * Skips every descriptor whose headers search root is in deserializedRoots, since those roots
   * were restored from serialized data.
   */
  public void buildModuleMaps(final @NotNull Set<HeadersSearchRoot> deserializedRoots) {
    List<ModuleMapDescriptor> notDeserializedModuleMaps = collectHeadersSearchRoots(deserializedRoots);
    buildModuleMaps(notDeserializedModuleMaps);
  }

  /**
   * Static entry for an explicit descriptor list; the plain indicator is wrapped so progress and
   * cancellation go through the building-activity indicator.
   */
  public static void buildModuleMaps(@NotNull List<ModuleMapDescriptor> descriptors, @NotNull Project project, EmptyProgressIndicator indicator) {
    new ModuleMapBuildingActivity(project, new OCBuildingActivityProgressIndicator(indicator)).buildModuleMaps(descriptors);
  }

  /**
   * The result list is declared outside the lambda because it is filled inside the read action and
   * returned after that call.
   */
  private @NotNull List<ModuleMapDescriptor> collectHeadersSearchRoots(final @NotNull Set<HeadersSearchRoot> deserializedRoots) {
    List<ModuleMapDescriptor> result = new ArrayList<>();
    OCSymbolTablesBuildingActivity.runCancelableReadAction(myProject, myIndicator, () -> {
      List<ModuleMapDescriptor> descriptors = myModuleMapManager.getDescriptorsForInitialBuilding();
      for (ModuleMapDescriptor descriptor : descriptors) {
        if (!deserializedRoots.contains(descriptor.getHeadersSearchRoot())) {
          result.add(descriptor);
        }
      }
    });
    return result;
  }

  /**
   * The module pass reports progress within 0.1 to 0.7 and the dependency pass within 0.7 to 0.9.
   * Inside each pass the fraction is processedCount / size. For example, with 40 descriptors the
   * 10th finished item reports 0.25. The counter is reset between passes, so the dependency pass
   * counts from zero again.
   */
  private void buildModuleMaps(@NotNull List<ModuleMapDescriptor> descriptors) {
    @NonNls String projectHash = getProjectLocationHash();

    ImmutableListMultimap<Object, ModuleMapDescriptor> clusterizationMap = buildClusterization(descriptors);
    AtomicInteger processedCount = new AtomicInteger(0);
    final int size = clusterizationMap.values().size();
    ModuleMapLog.LOG.info("Building module maps for " + size + " (root, configuration) pairs");

    //first phase: build modules
    double center = 0.7;
    processModuleMapBuilding(projectHash, clusterizationMap, 0.1, center, OCBundle.message("building.module.maps"), (item, session, rescheduling) -> {
      HeadersSearchRoot root = item.getHeadersSearchRoot();
      myIndicator.setText2(root.getPresentableName());
      myModuleMapManager.buildModule(item, rescheduling, session);
      myIndicator.setFraction((double) processedCount.incrementAndGet() / size);
    });

    //second phase: build dependencies
    processedCount.set(0);
    processModuleMapBuilding(projectHash, clusterizationMap, center, 0.9, OCBundle.message("processing.module.maps"), (item, session, rescheduling) -> {
      HeadersSearchRoot root = item.getHeadersSearchRoot();
      myIndicator.setText2(root.getPresentableName());
      myModuleMapManager.buildDependencies(item, rescheduling, session);
      myIndicator.setFraction((double) processedCount.incrementAndGet() / size);
    });
  }

  /**
   * Keeps input order within each cluster key. All descriptors whose configuration has no cluster
   * share the ObjectUtils.NULL key, because Guava's immutable multimap builder rejects null keys.
   */
  private static @NotNull ImmutableListMultimap<Object, ModuleMapDescriptor> buildClusterization(@NotNull List<ModuleMapDescriptor> descriptors) {
    final ImmutableListMultimap.Builder<Object, ModuleMapDescriptor> clusterization = ImmutableListMultimap.builder();
    for (ModuleMapDescriptor descriptor : descriptors) {
      OCResolveConfiguration configuration = descriptor.getConfiguration();
      Object cluster = getClusterization(configuration);
      clusterization.put(cluster, descriptor);
    }
    return clusterization.build();
  }

  /**
   * The one-element array lets the read-action lambda hand the location hash back to the caller.
   */
  private @NotNull @NonNls String getProjectLocationHash() {
    String[] projectLocationHash = new String[1];
    OCSymbolTablesBuildingActivity.runCancelableReadAction(myProject, myIndicator, () -> {
      projectLocationHash[0] = myProject.getLocationHash();
    });
    return projectLocationHash[0];
  }

  private void processModuleMapBuilding(@NotNull @NonNls String projectHash,
                                        @NotNull ImmutableListMultimap<Object, ModuleMapDescriptor> clusterizationMap,
                                        final double from, final double to,
                                        @NotNull @NlsContexts.ProgressText String message, final @NotNull Task action) {
    // processRecursiveTasks supplies the global and read indicators for each run; each
    // ModuleMapBuilding gets maxLeafSize 1 and the given progress text and action.
    OCSymbolTablesBuildingActivity.processRecursiveTasks(myProject, myIndicator, from, to, clusterizationMap, (global, read) ->
      new ModuleMapBuilding(myProject, global, read, 1, message, projectHash, action));
  }

  /**
   * Reads the cluster from the compiler settings of the configuration's preferred language kind,
   * and swaps a null cluster for the ObjectUtils.NULL sentinel so it can serve as a multimap key.
   */
  private static @NotNull Object getClusterization(@NotNull OCResolveConfiguration configuration) {
    Object cluster = configuration.getCompilerSettings(ModuleMapSymbolBuilder.getPreferredLanguageKind(configuration)).getIndexingCluster();
    return cluster != null ? cluster : ObjectUtils.NULL;
  }

  private static class ModuleMapBuilding extends RecursiveSymbolBuilding<ModuleMapDescriptor> {

    /**
     * Each worker thread lazily gets its own SerializationSession created with the project hash,
     * so concurrent tasks never share a session.
     */
    private final ThreadLocal<SerializationSession> serializationSession;

    /**
     * Registry flag that defaults to true; it is read once when each ModuleMapBuilding is created.
     */
    private final boolean isImpatient = Registry.is("cidr.modulemaps.building.impatient", true);
    private final Task myTask;

    private ModuleMapBuilding(final @NotNull Project project,
                              final @NotNull ProgressIndicator globalIndicator,
                              final @NotNull ProgressIndicator readIndicator, final int maxLeafSize,
                              final @NotNull @NlsContexts.ProgressText String indicatorText,
                              @NotNull @NonNls String projectHash,
                              @NotNull Task task) {
      super(project, globalIndicator, readIndicator, maxLeafSize, indicatorText);
      serializationSession = ThreadLocal.withInitial(() -> new SerializationSession(projectHash));
      myTask = task;
    }

    @Override
    protected @NotNull ReadActionTask createWorkerTask(@NotNull final CountedCompleter<?> parent,
                                                       @NotNull final ImmutableList<ModuleMapDescriptor> workset) {
      return new ReadActionTask(parent, workset) {
        @Override
        protected void computeInReadAction(@NotNull ModuleMapDescriptor item) {
          try {
            // In impatient mode the task gets a runnable that reschedules a one-item list holding
            // just this item. Otherwise it gets null and has no way to reschedule.
            myTask.perform(item, serializationSession.get(), isImpatient ? () -> reschedule(ImmutableList.of(item), 0) : null);
          }
          catch (ImpatientDeferredException d) {
            // Raising the pending count by one makes this CountedCompleter wait for one more
            // completion, covering the rescheduled item, before it can complete. The item is then
            // marked as deferred.
            addToPendingCount(1);
            item.wasDeferred();
          }
        }
      };
    }
  }

  /**
   * One action applied to each descriptor in a pass; rescheduling is null unless impatient mode is
   * on.
   */
  private interface Task {
    void perform(@NotNull final ModuleMapDescriptor item,
                 @NotNull final SerializationSession serializationSession,
                 @Nullable final Runnable rescheduling);
  }
}

/*
 * Keeps the project's run configurations and the scheme files in the `xcschemes` folders of each
 * container's user and shared data directories in step, in both directions, and mirrors their
 * order into each container's xcschememanagement.plist. Nothing syncs until project startup. At
 * that point doInit runs a full sync and subscribes to file refreshes, run manager edits,
 * container switches and workspace changes. Every sync goes through bulkUpdateSchemes. It raises
 * myUpdating so that the manager's own edits do not echo back through its listeners, gathers file
 * work as SaveRunnable objects and hands them to save. mySchemesMap, mySchemeListMap and
 * myConfigurationToSchemeMap are the shared state, read and written under the instance monitor.
 * Work that must wait for indexing is queued through runWhenInitializedAndIndexed.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerListener;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.Experiments;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.ui.GuiUtils;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrNotifications;
import com.jetbrains.cidr.execution.XcodeSchemeList.ListEntry;
import com.jetbrains.cidr.execution.testing.unit.XCTestFramework;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener;
import com.jetbrains.cidr.xcode.XcodeBuildService;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCContainer;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.model.XcodeProjectListener;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;

import gnu.trove.THashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maintains run configurations in the actual state
 *
 * Updates {@link RunManagerImpl} settings on changes in the scheme files.
 * Creates scheme files when {@link RunManagerImpl} elements are changed.
 * Reorders schemes according <code>xcschememanagement.plist</code>
 */
public final class XcodeSchemesManager {
  /**
   * Directory name matched case-insensitively by addSchemesDir and used as a path segment by
   * getSchemeFile and getSchemeListFile.
   */
  public static final @NonNls String SCHEMES_DIR = "xcschemes";
  /**
   * Scheme file suffix; recollectSchemes matches it ignoring case, while getSchemeFile appends it
   * exactly as written.
   */
  public static final @NonNls String DOT_SCHEME = ".xcscheme";

  /**
   * Returns the project-level component registered for this class; it is not created here.
   */
  @NotNull
  public static XcodeSchemesManager getInstance(@NotNull Project project) {
    XcodeSchemesManager component = project.getComponent(XcodeSchemesManager.class);
    return component;
  }

  @NotNull private final XcodeMetaData myMetaData;
  @NotNull private final Project myProject;

  /**
   * Re-entrancy counter that is above zero while this manager is itself changing schemes or run
   * configurations. The VFS listener and scheduleUpdate return early while it is positive, so the
   * manager's own writes are not treated as outside edits. bulkUpdateSchemes and save each
   * increment it, so values of two are normal.
   */
  private final AtomicInteger myUpdating = new AtomicInteger();
  /**
   * Volatile so that the value set in the startup callback is seen wherever
   * runWhenInitializedAndIndexed reads it.
   */
  private volatile boolean myProjectIsInitialized;

  /**
   * Runnables requested before initialization, guarded by synchronizing on the list itself and
   * drained once by the constructor's startup callback.
   */
  private final List<Runnable> myPostInitializedActivities = new ArrayList<Runnable>();

  /**
   * Known schemes keyed by scheme name. A full sync replaces the whole map, and updateScheme and
   * deleteScheme edit entries in place.
   */
  @NotNull private Map<String, SchemeData> mySchemesMap = new HashMap<String, SchemeData>();
  /**
   * Per container, the parsed xcschememanagement.plist and the file it is written back to;
   * iteration order follows getContainers, and save writes every entry.
   */
  @NotNull private Map<XCContainer, Pair<XcodeSchemeList, File>> mySchemeListMap = new LinkedHashMap<XCContainer, Pair<XcodeSchemeList, File>>();
  /**
   * Links each run configuration to its scheme object. A full sync rebuilds it, and
   * findScheme(settings) reads it.
   */
  @NotNull private Map<RunnerAndConfigurationSettings, XcodeScheme> myConfigurationToSchemeMap = new HashMap<RunnerAndConfigurationSettings, XcodeScheme>();
  /**
   * Scheme files queued for deletion but not yet deleted. It is a canonical file set, so different
   * spellings of one path match. updateScheme checks it so that a scheme deleted and recreated in
   * the same batch is written again even when its content looks unchanged.
   */
  @NotNull private final Set<File> myPendingDeleteSchemes = Collections.synchronizedSet(FileCollectionFactory.<File>createCanonicalFileSet());
  /**
   * Configurations whose scheme could not be filled completely. A full sync skips them, and
   * reschedulePendingUpdates retries them once indexing is done.
   */
  @NotNull private final Set<RunnerAndConfigurationSettings> myUpdatesToReschedule = Collections.synchronizedSet(new HashSet<RunnerAndConfigurationSettings>());

  /**
   * Coalesces VFS events. The delay is 100 ms and the timer restarts on every add, so a burst of
   * changes produces one run after a quiet period. In unit-test mode the queue passes updates
   * straight through.
   */
  private final MergingUpdateQueue myVFSMergingQueue;
  /**
   * Files from refresh events collected between queue runs; the queued update consumes and clears
   * them.
   */
  private final List<File> myPendingFilesFromVFSEvents = new ArrayList<File>();

  /**
   * Construction only sets up the queue and schedules work; the first sync and all listener
   * subscriptions happen later in doInit.
   */
  public XcodeSchemesManager(@NotNull final Project project) {
    myMetaData = XcodeMetaData.getInstance(project);
    myProject = project;

    myVFSMergingQueue = new MergingUpdateQueue("Xcode Schemes VFS listener", 100, true, null, project);
    myVFSMergingQueue.setRestartTimerOnAdd(true);
    myVFSMergingQueue.setPassThrough(ApplicationManager.getApplication().isUnitTestMode());

    // doInit is wrapped in a write action because it creates and removes run configurations and
    // writes files.
    Runnable runnable = () -> ApplicationManager.getApplication().runWriteAction((Runnable)() -> doInit());
    StartupManager startupManager = StartupManager.getInstance(myProject);
    // With the experiment enabled, init runs on the UI thread in non-modal state once the project
    // is opened, and is skipped if the project is disposed first; otherwise it runs when the
    // project is initialized.
    if (Experiments.getInstance().isFeatureEnabled("dumb.aware.running.debugging")) {
      startupManager.runAfterOpened(() -> GuiUtils.invokeLaterIfNeeded(runnable, ModalityState.NON_MODAL, myProject.getDisposed()));
    } else {
      startupManager.runWhenProjectIsInitialized(runnable);
    }
    // Activities requested before the project is initialized are run once it is
    startupManager.runWhenProjectIsInitialized(() -> {
      // Set before draining: each queued runnable is passed back through
      // runWhenInitializedAndIndexed, which would otherwise append it to the very list being
      // iterated.
      myProjectIsInitialized = true;
      synchronized (myPostInitializedActivities) {
        myPostInitializedActivities.forEach(this::runWhenInitializedAndIndexed);
        myPostInitializedActivities.clear();
      }
    });
  }

  /**
   * The initial OnProjectOpen sync fills the maps before any listener can fire. Only a few
   * list-order or new-file writes are expected here, so assertPendingChangesForSyncMode logs
   * deletes and updates.
   */
  private synchronized void doInit() {
    synchronizeSchemesAndRunConfigurations(SyncMode.OnProjectOpen);

    MessageBusConnection connection = myProject.getMessageBus().connect();
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        // Drops events raised while this manager is writing.
        if (myUpdating.get() > 0) return;

        // Keeps only refresh events, which come from changes made outside the IDE, and ignores
        // user-state and breakpoint files, which change often and do not describe schemes.
        List<File> filteredEvents = events.stream()
                        .filter(VFileEvent::isFromRefresh)
                        .map(it -> new File(it.getPath()))
                        .filter(file -> !isIrrelevantXcodeProjectFile(file))
                        .collect(Collectors.toList());
        myPendingFilesFromVFSEvents.addAll(filteredEvents);

        // The update has a constant identity, so the queue merges repeated submissions into one
        // pending run that handles every file collected so far.
        myVFSMergingQueue.queue(new Update("static identity") {
          @Override
          public void run() {
            List<SchemesDir> schemesDirList = getSchemesDirs();
            boolean shouldReopenWorkspace = false;
            boolean shouldSynchronizeSchemesAndRunConfigurations = false;
            // A file under any schemes directory requests a sync, and one that is not the list
            // plist also requests reopening the workspace. For example, a refreshed App.xcscheme
            // sets both flags and ends the scan, while a changed xcschememanagement.plist alone
            // only triggers the sync.
            for (File file : myPendingFilesFromVFSEvents) {
              boolean isFromSchemesDirectories = isFromSchemesDirectories(schemesDirList, file);

              shouldSynchronizeSchemesAndRunConfigurations |= isFromSchemesDirectories;
              shouldReopenWorkspace = isFromSchemesDirectories && !"xcschememanagement.plist".equals(file.getName());

              if (shouldSynchronizeSchemesAndRunConfigurations && shouldReopenWorkspace) break;
            }
            myPendingFilesFromVFSEvents.clear();

            if (shouldReopenWorkspace) {
              XcodeBuildService.Companion.getInstance(myProject).reopenWorkspace();
            }
            if (shouldSynchronizeSchemesAndRunConfigurations) {
              // This mode expects no file writes; if the sync still queues any,
              // assertPendingChangesForSyncMode logs them as an error.
              WriteAction.runAndWait(() -> synchronizeSchemesAndRunConfigurations(SyncMode.FillRunConfigurationsFromSchemes));
            }
          }
        });
      }
    });

    connection.subscribe(RunManagerListener.TOPIC, new RunManagerListener() {
      // Depth of the run manager's begin/end update brackets. Changes made inside a bracket stay
      // in pending until the depth returns to zero.
      final AtomicInteger bulkUpdate = new AtomicInteger(0);
      // Queued pairs of configuration and delete flag, guarded by synchronizing on the list.
      final List<Pair<RunnerAndConfigurationSettings, Boolean>> pending = new ArrayList<Pair<RunnerAndConfigurationSettings, Boolean>>();

      @Override
      public void beginUpdate() {
        bulkUpdate.incrementAndGet();
      }

      @Override
      public void endUpdate() {
        if (bulkUpdate.decrementAndGet() == 0) {
          flushUpdates();
        }
      }

      @Override
      public void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
        scheduleUpdate(settings, false);
      }

      @Override
      public void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
        scheduleUpdate(settings, false);
      }

      @Override
      public void runConfigurationRemoved(@NotNull RunnerAndConfigurationSettings settings) {
        scheduleUpdate(settings, true);
      }

      // Records one change and flushes immediately unless a bulk update is open; the boolean
      // selects deletion over rewrite.
      public void scheduleUpdate(@NotNull RunnerAndConfigurationSettings settings, boolean delete) {
        if (myUpdating.get() > 0) return;

        Application application = ApplicationManager.getApplication();
        // A write action cannot start while a read action is held off the write thread, so the
        // call is posted again with invokeLater and retried from there.
        if (!application.isWriteThread() && application.isReadAccessAllowed() && !application.isWriteAccessAllowed()) {
          application.invokeLater(() -> scheduleUpdate(settings, delete));
          return;
        }

        synchronized (pending) {
          pending.add(Pair.create(settings, delete));
        }

        flushUpdates();
      }

      // The pending list is copied and cleared under the lock, so changes arriving during the
      // write go into a fresh batch. All schemes in the copy are then rewritten in one bulk
      // update.
      private void flushUpdates() {
        if (bulkUpdate.get() > 0) return;

        final List<Pair<RunnerAndConfigurationSettings, Boolean>> copy;
        synchronized (pending) {
          if (pending.isEmpty()) return;
          copy = new ArrayList<Pair<RunnerAndConfigurationSettings, Boolean>>(pending);
          pending.clear();
        }

        WriteAction.runAndWait(() -> bulkUpdateSchemes(filesToSave -> {
            for(Pair<RunnerAndConfigurationSettings, Boolean> each : copy) {
              if (each.second) {
                deleteScheme(each.first, filesToSave);
              } else {
                // A false result means the scheme could not be filled completely, usually because
                // indexing is needed, so the configuration is kept for a later retry.
                if (!updateScheme(each.first, filesToSave)) {
                  myUpdatesToReschedule.add(each.first);
                }
              }
            }

            if (!myUpdatesToReschedule.isEmpty()) {
              reschedulePendingUpdates(); // reschedule for another try when indexed
            }
          }, SyncMode.FillSchemesFromRunConfigurations));
      }
    });

    // Switching the open container changes which schemes directories apply, so a full
    // OnProjectOpen sync runs before a default configuration is picked.
    XcodeProjectTrackers.subscribe(connection, new XcodeProjectListener() {
      @Override
      public void switchedOpenContainer() {
        WriteAction.runAndWait(() -> {
          synchronizeSchemesAndRunConfigurations(SyncMode.OnProjectOpen);
          ensureDefaultConfiguration();
        });
      }
    });

    connection.subscribe(OCWorkspaceListener.TOPIC, new OCWorkspaceListener() {
      @Override
      public void workspaceChanged(@NotNull OCWorkspaceEvent event) {
        ensureDefaultConfiguration();
      }
    });

    // Picks a default configuration after subscribing, in case the initial sync left nothing
    // selected.
    ensureDefaultConfiguration();
  }

  /**
   * Extensions are compared with FileUtilRt.extensionEquals against the path.
   */
  private static boolean isIrrelevantXcodeProjectFile(@NotNull File file) {
    String path = file.getPath();
    return FileUtilRt.extensionEquals(path, "xcuserstate") ||
           FileUtilRt.extensionEquals(path, "xcbkptlist");
  }

  /**
   * isAncestor is called with strict set to false, so an event on a schemes directory itself also
   * counts.
   */
  private static boolean isFromSchemesDirectories(@NotNull List<SchemesDir> schemesDirs, @NotNull File file) {
    return schemesDirs.stream().anyMatch(schemesDir -> FileUtil.isAncestor(schemesDir.file, file, false));
  }

  /**
   * The snapshot is taken when the deferred action runs, not when it is scheduled. updateScheme
   * results are ignored here, and the set is cleared afterwards, so each scheduling retries every
   * entry once.
   */
  private void reschedulePendingUpdates() {
    runWhenInitializedAndIndexed(() ->
      WriteAction.runAndWait(() -> {
            List<RunnerAndConfigurationSettings> updatesToReschedule = new ArrayList<RunnerAndConfigurationSettings>(myUpdatesToReschedule);
            bulkUpdateSchemes(filesToSave -> {
              for(RunnerAndConfigurationSettings settings : updatesToReschedule) {
                updateScheme(settings, filesToSave);
              }
            }, SyncMode.FillSchemesFromRunConfigurations);
            myUpdatesToReschedule.clear();
          }));
  }

  /**
   * Reads the list plist of every container. A missing or unreadable file yields a fresh
   * XcodeSchemeList.create() instead, which save later writes to that path.
   */
  @NotNull
  private LinkedHashMap<XCContainer, Pair<XcodeSchemeList, File>> getSchemeListMap() {
    final LinkedHashMap<XCContainer, Pair<XcodeSchemeList, File>> result = new LinkedHashMap<XCContainer, Pair<XcodeSchemeList, File>>();
    for (XCContainer each : getContainers()) {
      File file = getSchemeListFile(each);
      XcodeSchemeList schemeList;

      try {
        schemeList = XcodeSchemeList.read(file);
      } catch (IOException ignore) {
        schemeList = XcodeSchemeList.create();
      }

      result.put(each, Pair.create(schemeList, file));
    }
    return result;
  }

  @NotNull
  public static File getSchemeListFile(@NotNull XCContainer container) {
    return new File(container.getUserDataDir(), SCHEMES_DIR + "/xcschememanagement.plist");
  }

  @NotNull
  private List<SchemesDir> getSchemesDirs() {
    final LinkedHashSet<SchemesDir> result = new LinkedHashSet<SchemesDir>();
    for (XCContainer each: getContainers()) {
      collectSchemeDirs(each, result);
    }
    return new ArrayList<SchemesDir>(result);
  }

  /**
   * Returns containers in right order:
   * (Workspace|Current Project, the [other] containing projects in unspecified order)
   *
   * No de-duplication
   */
  @NotNull
  private List<XCContainer> getContainers() {
    List<XCContainer> result = new ArrayList<XCContainer>();
    // addIfNotNull skips the workspace slot when the metadata has no workspace file.
    ContainerUtil.addIfNotNull(result, myMetaData.getWorkspaceFile());
    ContainerUtil.addAllNotNull(result, myMetaData.getAllProjects());
    return result;
  }

  /**
   * A null container contributes nothing. The user data directory is scanned before the shared
   * one.
   */
  private static void collectSchemeDirs(@Nullable XCContainer container, Collection<SchemesDir> result) {
    if (container == null) return;

    addSchemesDir(container.getUserDataDir(), container, false, result);
    addSchemesDir(container.getSharedDataDir(), container, true, result);
  }

  private static void addSchemesDir(
    @Nullable File dir,
    @NotNull XCContainer container,
    boolean shared,
    Collection<SchemesDir> result
  ) {
    // listFiles returns null when the directory is missing or cannot be listed, and nothing is
    // added then. Because names match ignoring case, more than one child can qualify on a
    // case-sensitive file system, and each is added.
    File[] children = dir == null
                      ? null
                      : dir.listFiles(file -> file.getName().equalsIgnoreCase(SCHEMES_DIR) && file.isDirectory());

    if (children != null) {
      for (File eachChild : children) {
        result.add(new SchemesDir(eachChild, container, shared));
      }
    }
  }

  ///////////////////////
  // All updates fun

  private synchronized void synchronizeSchemesAndRunConfigurations(@NotNull final SyncMode syncMode) {
    // Full two-way sync; the mode decides only which writes are reported as unexpected.
    bulkUpdateSchemes(this::doUpdateSchemesAndRunConfigurations, syncMode);
  }

  /**
   * The steps run in a fixed order. The consumer edits the maps and queues file work.
   * updateSchemeLists then rebuilds the list order from the run manager order. The queued work is
   * checked against the sync mode, and save writes it. fireBeginUpdate and fireEndUpdate make run
   * manager listeners batch their callbacks. The finally block restores both counters even when a
   * step throws.
   */
  private synchronized void bulkUpdateSchemes(@NotNull Consumer<List<SaveRunnable>> consumer, @NotNull SyncMode syncMode) {
    final RunManagerImpl runManager = RunManagerImpl.getInstanceImpl(myProject);
    try {
      myUpdating.incrementAndGet();
      runManager.fireBeginUpdate();

      final List<SaveRunnable> saveRunnables = new ArrayList<SaveRunnable>();
      consumer.consume(saveRunnables);
      updateSchemeLists();

      assertPendingChangesForSyncMode(saveRunnables, syncMode);

      save(saveRunnables);
    } finally {
      runManager.fireEndUpdate();
      myUpdating.decrementAndGet();
    }
  }

  /**
   * OnProjectOpen tolerates creating new files but logs deletes and updates.
   * FillRunConfigurationsFromSchemes logs any queued write, and FillSchemesFromRunConfigurations
   * is not checked. The check runs before save adds the list plist writes, so those are never
   * reported.
   */
  private static void assertPendingChangesForSyncMode(@NotNull List<SaveRunnable> saveRunnableList, @NotNull SyncMode syncMode) {
    switch (syncMode) {
      case OnProjectOpen:
        assertNoPendingChangesMatching(saveRunnableList, false, syncMode, s -> {
          SaveRunnable.IOOperationType operationType = s.operationType;
          return operationType == SaveRunnable.IOOperationType.Delete ||
                 operationType == SaveRunnable.IOOperationType.Update;
        });
        return;
      case FillRunConfigurationsFromSchemes:
        assertNoPendingChanges(saveRunnableList, false, syncMode);
    }
  }

  /**
   * Full sync. It rereads the list plists and scheme files, reconciles configurations against
   * schemes by name, creates configurations for unmatched schemes, fixes the run manager order,
   * and fills configurations from schemes. Last, it writes schemes for configurations that need
   * them.
   */
  private void doUpdateSchemesAndRunConfigurations(List<SaveRunnable> filesToSave) {
    mySchemeListMap = getSchemeListMap();

    Map<String, SchemeData> schemes = recollectSchemes();

    LinkedHashMap<String, RunnerAndConfigurationSettings> configs = getRunManagerOrderedConfigurations();

    final LinkedHashSet<RunnerAndConfigurationSettings> schemesToUpdate = new LinkedHashSet<RunnerAndConfigurationSettings>();
    final LinkedHashSet<RunnerAndConfigurationSettings> schemesToMakeStable = new LinkedHashSet<RunnerAndConfigurationSettings>();

    // Schemes with no configuration of the same name. For example, schemes {App, Tests} and
    // configurations {App} leave {Tests}, which gets a bare configuration below.
    final LinkedHashMap<String, SchemeData> newSchemes = new LinkedHashMap<String, SchemeData>(schemes);
    newSchemes.keySet().removeAll(configs.keySet());

    LinkedHashMap<SchemeData, AppCodeRunConfigurationType> configsTypes = new LinkedHashMap<SchemeData, AppCodeRunConfigurationType>();

    final RunManagerImpl runManager = RunManagerImpl.getInstanceImpl(myProject);
    for (Map.Entry<String, RunnerAndConfigurationSettings> each : configs.entrySet()) {
      RunnerAndConfigurationSettings settings = each.getValue();

      // Entries awaiting a retry are left to reschedulePendingUpdates so that this pass does not
      // overwrite them.
      if (myUpdatesToReschedule.contains(settings)) continue;

      SchemeData schemeData = schemes.get(each.getKey());
      if (schemeData == null) {
        // No scheme file for this configuration: write one if it never had a scheme, otherwise drop the configuration
        AppCodeRunConfiguration config = getConfig(settings);
        if (config != null) {
          // A null scheme name means the configuration was never linked to a scheme, so one is
          // written. A non-null name means its scheme file has gone, so the configuration is
          // removed.
          if (config.getSchemeName() == null) {
            schemesToUpdate.add(settings);
          } else {
            runManager.removeConfiguration(settings);
          }
        }
      } else {
        // The scheme decides the configuration type. On a mismatch the configuration is removed
        // and re-added through newSchemes with the type recorded in configsTypes.
        AppCodeRunConfigurationType type = schemeData.scheme.getRunConfigurationType(myProject, settings.getType());
        if (type != settings.getType()) {
          // Remove the configuration and create a new one of another type lately.

          runManager.removeConfiguration(settings);
          newSchemes.put(schemeData.scheme.getName(), schemeData);
          configsTypes.put(schemeData, type);
        } else if (isHiddenScheme(schemeData, mySchemeListMap) && !settings.isTemporary()) {
          runManager.removeConfiguration(settings);
        } else if (!isHiddenScheme(schemeData, mySchemeListMap) && settings.isTemporary()) {
          schemesToUpdate.add(settings);
          schemesToMakeStable.add(settings);
        }
      }
    }

    // New configurations are created before the order is fixed and before filling, so that both
    // steps include them.
    createBareRunConfigurationForNewSchemes(newSchemes.values(), configsTypes, runManager);
    mySchemesMap = schemes;
    // Fresh map, filled by fillRunConfigurationsFromSchemes; findScheme(settings) sees the new map
    // from here on.
    final Map<RunnerAndConfigurationSettings, XcodeScheme> configMap = myConfigurationToSchemeMap = new THashMap<RunnerAndConfigurationSettings, XcodeScheme>();

    synchronizeRunConfigurationsOrderWithXcode(runManager);

    final Set<String> skipPendingConfigurations = new HashSet<String>();
    // Configurations that could not be filled fully are recorded by unique ID and skipped by
    // updateSchemes, so a partly filled configuration never overwrites its scheme file.
    boolean allSucceeded = fillRunConfigurationsFromSchemes(schemes, configMap, skipPendingConfigurations);
    schemesToMakeStable.forEach(runManager::makeStable);
    allSucceeded &= updateSchemes(schemesToUpdate, skipPendingConfigurations, filesToSave);

    // On any failure, a full sync that writes schemes from configurations is scheduled for after
    // indexing.
    if (!allSucceeded) {
      runWhenInitializedAndIndexed(() -> WriteAction.runAndWait(() -> synchronizeSchemesAndRunConfigurations(SyncMode.FillSchemesFromRunConfigurations)));
    }
  }

  /**
   * Before initialization the runnable is queued and later drained by the constructor's startup
   * callback; after it, XCTestFramework defers it until indexing completes.
   */
  private void runWhenInitializedAndIndexed(Runnable runnable) {
    if (myProjectIsInitialized) {
      XCTestFramework.runWhenIndexed(myProject, runnable);
    }
    else {
      synchronized (myPostInitializedActivities) {
        myPostInitializedActivities.add(runnable);
      }
    }
  }

  private void synchronizeRunConfigurationsOrderWithXcode(RunManagerImpl runManager) {
    // set order for run manager to match Xcode one

    List<String> originalOrder = new ArrayList<String>(getRunManagerOrderedConfigurations().keySet());
    // List entries hold file names such as App.xcscheme; stripping the extension gives App,
    // matching the configuration name.
    List<String> updatedOrder = ContainerUtil.map(XcodeSchemeList.getOrder(getSchemeLists()), entry -> FileUtilRt.getNameWithoutExtension(entry.name));

    final TObjectIntHashMap<String> mergedOrderIndices = new TObjectIntHashMap<String>();
    int i = 0;
    // Each name gets its position in the merged order, and the run manager then sorts
    // configurations by that index.
    for (String each : XcodeSchemeList.mergeNameOrder(originalOrder, updatedOrder)) {
      mergedOrderIndices.put(each, i++);
    }

    runManager.setOrder(Comparator.comparingInt(o -> mergedOrderIndices.get(o.getName())));
  }

  /**
   * Skips configurations whose fill failed, and returns false if any remaining scheme write
   * reports incomplete data.
   */
  private boolean updateSchemes(@NotNull LinkedHashSet<RunnerAndConfigurationSettings> schemesToUpdate, @NotNull Set<String> skipPendingConfigurations, @NotNull List<SaveRunnable> filesToSave) {
    boolean allSucceeded = true;
    for (RunnerAndConfigurationSettings each : schemesToUpdate) {
      if (!skipPendingConfigurations.contains(each.getUniqueID())) {
        allSucceeded &= updateScheme(each, filesToSave);
      }
    }
    return allSucceeded;
  }

  /**
   * Each configuration with a scheme of the same name is mapped to it and filled from it. Any
   * other configuration has its scheme name cleared, so the next full sync treats it as never
   * linked and writes a new scheme for it.
   */
  private boolean fillRunConfigurationsFromSchemes(Map<String, SchemeData> schemes, Map<RunnerAndConfigurationSettings, XcodeScheme> configMap, Set<String> skipPendingConfigurations) {
    boolean allSucceeded = true;
    // schemes -> run configurations
    for (RunnerAndConfigurationSettings each : getRunManagerOrderedConfigurations().values()) {
      SchemeData scheme = schemes.get(each.getName());
      if (scheme != null) {
        configMap.put(each, scheme.scheme);

        if (!fillConfigurationFrom(each, scheme)) {
          skipPendingConfigurations.add(each.getUniqueID());
          allSucceeded = false;
        }
      } else {
        // No scheme for this configuration anymore
        AppCodeRunConfiguration config = getConfig(each);
        if (config != null) {
          config.setSchemeName(null);
        }
      }
    }
    return allSucceeded;
  }

  private void createBareRunConfigurationForNewSchemes(@NotNull Collection<SchemeData> newSchemesData, @NotNull Map<SchemeData, AppCodeRunConfigurationType> configsTypes, @NotNull RunManager runManager) {
    for (SchemeData each : newSchemesData) {
      // A type recorded during a type change takes precedence; otherwise the scheme chooses one
      // with no current type given.
      AppCodeRunConfigurationType type = configsTypes.get(each);
      if (type == null) {
        type = each.scheme.getRunConfigurationType(myProject, null);
      }

      // do not add run configuration for hidden scheme
      if (!isHiddenScheme(each, mySchemeListMap)) {
        RunnerAndConfigurationSettings settings = runManager.createConfiguration(each.scheme.getName(), type.getFactory());

        AppCodeRunConfiguration config = (AppCodeRunConfiguration)settings.getConfiguration();
        config.setContainer(each.container);
        // Schemes from the shared directory give configurations stored in the project folder; user
        // schemes give configurations kept in the local workspace.
        if (each.shared) {
          settings.storeInDotIdeaFolder();
        }
        else {
          settings.storeInLocalWorkspace();
        }

        runManager.addConfiguration(settings);
      }
    }
  }

  /**
   * A scheme whose container has no list entry in the map is never hidden.
   */
  private static boolean isHiddenScheme(@NotNull SchemeData data, @NotNull Map<XCContainer, Pair<XcodeSchemeList, File>> schemeListMap) {
    Pair<XcodeSchemeList, File> schemeList = schemeListMap.get(data.container);
    return schemeList != null && schemeList.first.isHidden(data.scheme.getFileName(), data.shared);
  }

  /**
   * Collects list entries in run manager order for schemes that appear in their container's list.
   * It merges them with the combined current order of all lists and writes the result back into
   * the list objects. Only the in-memory lists change here; save writes them to disk.
   */
  private synchronized void updateSchemeLists() {
    List<ListEntry> updatedOrder = new ArrayList<ListEntry>();

    for (String each : getRunManagerOrderedConfigurations().keySet()) {
      SchemeData data = mySchemesMap.get(each);
      XcodeSchemeList list = data == null ? null : getSchemeList(data.container);

      ListEntry listEntry = list == null ? null : list.findScheme(data.scheme.getFileName(), data.shared);
      ContainerUtil.addIfNotNull(updatedOrder, listEntry);
    }

    List<XcodeSchemeList> schemeLists = getSchemeLists();

    List<ListEntry> originalOrder = XcodeSchemeList.getOrder(schemeLists);

    List<ListEntry> newOrder = XcodeSchemeList.mergeEntryOrder(originalOrder, updatedOrder);
    XcodeSchemeList.setOrder(schemeLists, newOrder);
  }

  /**
   * Logs the queued files as an error whenever there are any, and throws only when shouldFail is
   * true.
   */
  public static void assertNoPendingChanges(@NotNull List<SaveRunnable> saveRunnableList, boolean shouldFail, @Nullable SyncMode syncMode) {
    assertNoPendingChangesMatching(saveRunnableList, shouldFail, syncMode, s -> true);
  }

  private static void assertNoPendingChangesMatching(@NotNull List<SaveRunnable> saveRunnableList,
                                                     boolean shouldFail,
                                                     @Nullable SyncMode syncMode,
                                                     @NotNull Condition<SaveRunnable> matchCondition) {
    // The filter replaces the parameter, so only matching entries appear in the message.
    saveRunnableList = ContainerUtil.filter(saveRunnableList, matchCondition);
    if (!saveRunnableList.isEmpty()) {
      String fileList = StringUtil.join(saveRunnableList, saveRunnable -> saveRunnable.file.getAbsolutePath(), ", ");
      String errorMessage = "There are pending schemes to save " + fileList + (syncMode != null ? " in sync mode " + syncMode : "");

      RuntimeException error = new RuntimeException(errorMessage);
      OCLog.LOG.error(error);
      if (shouldFail) {
        throw error;
      }
    }
  }

  /**
   * Must run on the UI thread. The list plist of every container is queued after the caller's
   * work, so each save rewrites every list file. Each file is written in its own write action.
   * IOExceptions are gathered and reported once as a notification instead of stopping the loop.
   */
  private void save(@NotNull List<SaveRunnable> saveRunnables) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    // A second increment keeps the listeners quiet during the writes even when save is reached
    // with the counter already raised.
    myUpdating.incrementAndGet();
    try {
      synchronized (this) {
        // save xcschememanagement.plist
        for (Pair<XcodeSchemeList, File> each : mySchemeListMap.values()) {
          // Created with willDeleteFile false, so the operation type is Update or Create. The null
          // container means these writes never trigger a workspace reopen.
          saveRunnables.add(new SaveRunnable(null, each.second, false) {
            @Override
            public void save() throws IOException {
              each.first.write(each.second);
            }
          });
        }
      }

      boolean shouldReopenWorkspace = false;
      List<IOException> errors = new ArrayList<IOException>();
      for (final SaveRunnable each : saveRunnables) {
        // Any write for a project-file container requests one workspace reopen after all files are
        // done.
        shouldReopenWorkspace |= each.container instanceof PBXProjectFile;

        // A read-only existing file is made writable first; if that fails, the file is skipped and
        // the failure is reported with the other errors.
        if (each.file.exists() && !each.file.canWrite() && !each.file.setWritable(true)) {
          errors.add(new IOException("Cannot make file writable: " + each.file));
        }
        else {
          try {
            WriteAction.runAndWait(() -> {
              each.save();
            });
          } catch (IOException e) {
            errors.add(e);
          }
        }
      }

      reportSavingError(errors);

      if (shouldReopenWorkspace) {
        XcodeBuildService.Companion.getInstance(myProject).reopenWorkspace();
      }
    } finally {
      myUpdating.decrementAndGet();
    }
  }

  // Utils
  private LinkedHashMap<String, SchemeData> recollectSchemes() {
    // Reads every scheme file in the schemes directories. Files are sorted ignoring case within
    // each directory for a stable order. Unreadable files are logged at info level and skipped.
    // The map is keyed by scheme name, so a later directory wins a name clash; a shared scheme,
    // for example, replaces a user scheme of the same name. The key keeps its first insertion
    // position.
    LinkedHashMap<String, SchemeData> newSchemes = new LinkedHashMap<String, SchemeData>();

    for (SchemesDir eachDir : getSchemesDirs()) {
      File[] children = eachDir.file.listFiles(file -> StringUtil.endsWithIgnoreCase(file.getName(), DOT_SCHEME) && !file.isDirectory());
      if (children != null) {
        Arrays.sort(children, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        for (File eachScheme : children) {
          XcodeScheme scheme;
          try {
            scheme = XcodeScheme.load(eachScheme);
          } catch (IOException e) {
            OCLog.LOG.info("Cannot read scheme file: " + eachScheme, e);
            continue;
          }
          newSchemes.put(scheme.getName(), new SchemeData(scheme, eachDir.container, eachDir.shared));
        }
      }
    }
    return newSchemes;
  }

  @NotNull
  private LinkedHashMap<String, RunnerAndConfigurationSettings> getRunManagerOrderedConfigurations() {
    LinkedHashMap<String, RunnerAndConfigurationSettings> result = new LinkedHashMap<String, RunnerAndConfigurationSettings>();

    for (RunnerAndConfigurationSettings each : RunManager.getInstance(myProject).getAllSettings()) {
      // putIfAbsent keeps the first configuration in run manager order when names repeat.
      result.putIfAbsent(each.getName(), each);
    }

    return result;
  }

  // Schemes access

  @NotNull
  public synchronized Collection<XcodeScheme> getSchemes() {
    // Returns a new list built from the current map, wrapped as unmodifiable.
    return Collections.unmodifiableCollection(ContainerUtil.map(mySchemesMap.values(), schemeData -> schemeData.scheme));
  }

  @Nullable
  public synchronized XcodeScheme findScheme(@Nullable String name) {
    final SchemeData data = mySchemesMap.get(name);
    return data == null ? null : data.scheme;
  }

  @Nullable
  public synchronized XcodeScheme findScheme(@Nullable RunnerAndConfigurationSettings settings) {
    return myConfigurationToSchemeMap.get(settings);
  }

  public synchronized boolean isShared(@Nullable XcodeScheme scheme) {
    SchemeData found = scheme == null ? null : mySchemesMap.get(scheme.getName());
    // The identity check makes a stale scheme object that merely shares a name count as not
    // shared.
    return found != null && found.scheme == scheme && found.shared;
  }

  /**
   * Finds a container {@link XCContainer} that a given scheme file {@link XcodeScheme#getFileName()} belongs to
   */
  @Nullable
  public synchronized XCContainer getContainer(@Nullable XcodeScheme scheme) {
    SchemeData found = scheme == null ? null : mySchemesMap.get(scheme.getName());
    return found != null && found.scheme == scheme ? found.container : null;
  }

  @NotNull
  public synchronized List<XcodeSchemeList> getSchemeLists() {
    // The order follows getContainers.
    return ContainerUtil.map(mySchemeListMap.values(), pair -> pair.getFirst());
  }

  @Nullable
  public synchronized XcodeSchemeList getSchemeList(@Nullable XCContainer container) {
    Pair<XcodeSchemeList, File> entry = mySchemeListMap.get(container);
    return Pair.getFirst(entry);
  }

  @Nullable
  public synchronized XcodeSchemeList getSchemeList(@Nullable XcodeScheme scheme) {
    return getSchemeList(getContainer(scheme));
  }

  // Save & delete operations

  private void reportSavingError(List<IOException> errors) {
    // Does nothing for an empty list; otherwise it posts one error notification with the messages
    // joined by newlines.
    if (errors.isEmpty()) return;
    @NlsSafe
    String message = StringUtil.join(errors, Throwable::getMessage, "\n");
    @NlsContexts.NotificationTitle
    String notificationTitle = AppCodeBundle.message("notification.title.cannot.save.schemes");
    CidrNotifications.MESSAGES.createNotification(notificationTitle, message, NotificationType.ERROR, null).notify(myProject);
  }

  @Nullable
  private static AppCodeRunConfiguration getConfig(@Nullable RunnerAndConfigurationSettings settings) {
    RunConfiguration result = settings == null ? null : settings.getConfiguration();
    return result instanceof AppCodeRunConfiguration ? (AppCodeRunConfiguration)result : null;
  }
  
  @NotNull
  private static File getSchemeFile(@NotNull AppCodeRunConfiguration config, @NotNull XCContainer container, boolean shared) {
    File dataDir = shared ? container.getSharedDataDir() : container.getUserDataDir();
    return new File(dataDir, StringUtil.join(new String[]{ SCHEMES_DIR, File.separator, config.getName(), DOT_SCHEME }));
  }

  /**
   * The maps and the list entry change only if mySchemesMap still holds this exact scheme object.
   * The file deletion is queued either way.
   */
  private synchronized void deleteScheme(@Nullable final RunnerAndConfigurationSettings settings, List<? super SaveRunnable> filesToSave) {
    final XcodeScheme scheme = findScheme(settings);
    if (scheme == null) return;

    String name = scheme.getName();
    SchemeData found = mySchemesMap.get(name);
    if (found != null && found.scheme == scheme) {
      mySchemesMap.remove(name);
      myConfigurationToSchemeMap.remove(settings);

      Pair<XcodeSchemeList, File> schemeListEntry = mySchemeListMap.get(found.container);
      if (schemeListEntry != null) {
        schemeListEntry.first.removeScheme(found.scheme.getFileName(), found.shared);
      }
    }

    // Marks the file as pending deletion, so an updateScheme for the same path in this batch still
    // queues a save; the entry is removed when the deletion runs.
    myPendingDeleteSchemes.add(scheme.getFile());

    filesToSave.add(new SaveRunnable(found == null ? null : found.container, scheme.getFile(), true) {
      @Override
      public void save() {
        scheme.deleteFile();
        myPendingDeleteSchemes.remove(scheme.getFile());
      }
    });
  }

  /**
   * Returns true when there is nothing to write: no settings, a configuration of another type, or
   * no container. Otherwise it rebuilds the scheme at the path given by the current name and
   * shared flag. It reuses the old scheme's document so that settings carry over, and queues the
   * needed deletes and saves. Renaming App to App2, for example, creates App2.xcscheme, queues
   * App.xcscheme for deletion and moves the list entry to the new name.
   */
  private synchronized boolean updateScheme(@Nullable RunnerAndConfigurationSettings settings, List<? super SaveRunnable> filesToSave) {
    if (settings == null) return true;

    AppCodeRunConfiguration config = getConfig(settings);
    if (config == null) return true;

    XCContainer container = config.getContainer();
    if (container == null) return true;

    XcodeScheme existingScheme = findScheme(settings);
    boolean wasShared = false;
    if (existingScheme != null) {
      SchemeData removed = mySchemesMap.remove(existingScheme.getName());
      // The old shared flag is needed to find the old list entry when it is renamed or moved
      // below.
      wasShared = removed != null && removed.shared;

      myConfigurationToSchemeMap.remove(settings);
    }

    boolean shared = settings.isShared();
    File file = getSchemeFile(config, container, shared);

    XcodeScheme scheme;
    if (existingScheme != null) {
      scheme = XcodeScheme.create(file, existingScheme.getDocument());
    } else {
      scheme = XcodeScheme.create(file);
    }

    // A previous entry under the new name belongs to another scheme. If its file differs, it is
    // queued for deletion further down.
    SchemeData oldSchemeData = mySchemesMap.put(scheme.getName(), new SchemeData(scheme, container, shared));
    myConfigurationToSchemeMap.put(settings, scheme);

    // getContainer reads the entry just put into mySchemesMap, so it returns this scheme's
    // container.
    Pair<XcodeSchemeList, File> schemeListEntry = mySchemeListMap.get(getContainer(scheme));
    if (schemeListEntry != null) {
      XcodeSchemeList.ListEntry newEntry = new ListEntry(scheme.getFileName(), shared, settings.isTemporary());

      if (existingScheme != null) {
        schemeListEntry.first.updateScheme(existingScheme.getFileName(), wasShared, newEntry);
      } else {
        // For a brand-new scheme, the shared flag already recorded for that file name in the list
        // is looked up so that the existing entry is replaced, not duplicated.
        wasShared = schemeListEntry.first.isShared(newEntry.name);
        schemeListEntry.first.updateScheme(newEntry.name, wasShared, newEntry);
      }
    }


    config.setSchemeName(scheme.getName());

    // This result becomes the method's result; false means the scheme is incomplete and the caller
    // schedules a retry.
    final boolean result = scheme.fillFrom(config, settings.isTemporary());

    // The file moved because of a rename or a change of shared flag, so the old file is queued for
    // deletion.
    if (existingScheme != null && !FileUtil.filesEqual(existingScheme.getFile(), scheme.getFile())) {
      filesToSave.add(new SaveRunnable(container, existingScheme.getFile(), true) {
        @Override
        public void save() {
          existingScheme.deleteFile();
        }
      });
    }

    if (oldSchemeData != null && !FileUtil.filesEqual(oldSchemeData.scheme.getFile(), scheme.getFile())) {
      filesToSave.add(new SaveRunnable(container, oldSchemeData.scheme.getFile(), true) {
        @Override
        public void save() {
          oldSchemeData.scheme.deleteFile();
        }
      });
    }

    // A save is queued only for a changed scheme or one whose file is pending deletion in this
    // batch.
    if (scheme.isChanged() || myPendingDeleteSchemes.contains(scheme.getFile())) {
      filesToSave.add(new SaveRunnable(container, scheme.getFile()) {
        @Override
        public void save() throws IOException {
          scheme.save();
        }
      });
    }

    return result;
  }

  /**
   * Returns true when there is nothing to apply. Otherwise the scheme's location decides whether
   * the configuration is shared, and the scheme fills it. The change event fires during a bulk
   * update, so scheduleUpdate ignores it.
   */
  private boolean fillConfigurationFrom(@Nullable RunnerAndConfigurationSettings settings, @Nullable SchemeData data) {
    AppCodeRunConfiguration config = getConfig(settings);
    if (settings != null && config != null && data != null) {
      RunManagerImpl runManager = RunManagerImpl.getInstanceImpl(myProject);

      runManager.shareConfiguration(settings, data.shared);

      config.setContainer(data.container);
      config.setSchemeName(data.scheme.getName());
      boolean result = data.scheme.applyTo(config, settings.isTemporary());

      runManager.fireRunConfigurationChanged(settings);
      return result;
    }
    return true;
  }

  /**
   * Runs only when nothing is selected and the workspace has configurations. It selects the first
   * existing configuration of the first type that has any. Failing that, it creates one: of the
   * app type if any targets suit it, otherwise of the first configuration type with matching
   * targets.
   */
  private void ensureDefaultConfiguration() {
    RunManager runManager = RunManager.getInstance(myProject);

    RunnerAndConfigurationSettings config = runManager.getSelectedConfiguration();
    if (config != null) return;

    if (OCWorkspace.getInstance(myProject).getConfigurations().isEmpty()) return;

    for(ConfigurationType eachType : ConfigurationType.CONFIGURATION_TYPE_EP.getExtensionList()) {
      List<RunnerAndConfigurationSettings> existing = runManager.getConfigurationSettingsList(eachType);
      if (!existing.isEmpty()) {
        runManager.setSelectedConfiguration(existing.get(0));
        return;
      }
    }

    List<PBXTarget> allTargets = myMetaData.getTargets(null);
    if (allTargets.isEmpty()) return;

    AppCodeRunConfigurationType type = getIfHasTargets(allTargets, AppCodeAppRunConfigurationType.getInstance());
    if (type == null) {
      for(ConfigurationType eachType : ConfigurationType.CONFIGURATION_TYPE_EP.getExtensionList()) {
        if (eachType instanceof AppCodeRunConfigurationType) {
          type = getIfHasTargets(allTargets, (AppCodeRunConfigurationType)eachType);
          if (type != null) break;
        }
      }
    }
    if (type == null) return;

    RunnerAndConfigurationSettings settings =
      runManager.createConfiguration(AppCodeBundle.message("execution.default.scheme.name"), type.getFactory());

    AppCodeRunConfiguration configuration = (AppCodeRunConfiguration)settings.getConfiguration();
    configuration.onNewConfigurationCreated();
    String suggestedName = configuration.suggestedName();
    if (suggestedName != null) {
      settings.setName(suggestedName);
    }
    // In unit-test mode the new configuration is stored in the project folder.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      settings.storeInDotIdeaFolder();
    }
    runManager.addConfiguration(settings);
    runManager.setSelectedConfiguration(settings);
  }

  @Nullable
  private static AppCodeRunConfigurationType getIfHasTargets(List<PBXTarget> allTargets, @NotNull AppCodeRunConfigurationType type) {
    return type.selectTargets(allTargets).isEmpty() ? null : type;
  }

  @NotNull
  public static VirtualFile findOrCreateFileWithIntermediateDirs(@NotNull Object requestor, @NotNull File file) throws IOException {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    VirtualFile vfsParentDir = VfsUtil.createDirectoryIfMissing(file.getParent());

    if (vfsParentDir == null) throw new IOException("Cannot create directory " + file.getParentFile());

    VirtualFile childFile = vfsParentDir.findOrCreateChildData(requestor, file.getName());

    return childFile;
  }

  /**
   * One schemes directory found on disk, with its owning container and whether it came from the
   * shared data directory.
   */
  private static final class SchemesDir {
    @NotNull private final File file;
    @NotNull private final XCContainer container;
    private final boolean shared;

    private SchemesDir(@NotNull File file, @NotNull XCContainer container, boolean shared) {
      this.file = file;
      this.container = container;
      this.shared = shared;
    }
  }
  /**
   * A loaded scheme with the container and shared flag of the directory it was read from.
   */
  private static final class SchemeData {
    @NotNull private final XcodeScheme scheme;
    @NotNull private final XCContainer container;
    private final boolean shared;

    private SchemeData(@NotNull XcodeScheme scheme, @NotNull XCContainer container, boolean shared) {
      this.scheme = scheme;
      this.container = container;
      this.shared = shared;
    }
  }

  /**
   * The mode changes only which queued writes assertPendingChangesForSyncMode reports.
   */
  private enum SyncMode {
    FillRunConfigurationsFromSchemes,
    FillSchemesFromRunConfigurations,
    OnProjectOpen
  }

  /**
   * One queued file operation, run later by save. The operation type is decided when the object is
   * created, not when save runs: deletions are Delete, and otherwise it is Update if the file
   * exists at that moment, else Create.
   */
  private static abstract class SaveRunnable {
    enum IOOperationType { Create, Delete, Update }

    @Nullable final XCContainer container;
    @NotNull final File file;
    @NotNull final IOOperationType operationType;

    SaveRunnable(@Nullable XCContainer container, @NotNull File file) {
      this(container, file, false);
    }

    SaveRunnable(@Nullable XCContainer container, @NotNull File file, boolean willDeleteFile) {
      this.container = container;
      this.file = file;
      operationType = willDeleteFile ? IOOperationType.Delete : file.exists() ? IOOperationType.Update : IOOperationType.Create;
    }
    abstract void save() throws IOException;
  }
}

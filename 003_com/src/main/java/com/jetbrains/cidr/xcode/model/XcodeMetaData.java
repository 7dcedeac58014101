package com.jetbrains.cidr.xcode.model;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableTable;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl;
import com.intellij.openapi.progress.BackgroundTaskQueue;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbModeTask;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrZipBackedCache;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContext;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.project.XcodeProjectOpenProcessor;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener;
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer;
import com.jetbrains.cidr.swiftpm.project.XcodeSwiftPackageTargetDependenciesTracker;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.DestinationPair;
import com.jetbrains.cidr.xcode.frameworks.LocalFramework;
import com.jetbrains.cidr.xcode.frameworks.XCFramework;
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveIOCache;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "XcodeMetaData", storages = @Storage("xcode.xml"))
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace
{
  @NonNls
  public static final String RELOAD_HREF = "reload";

  @NonNls
  public static final String HIDE_HREF = "hide";

  @NonNls
  private static final String PODS_PROJECT = "Pods";

  private static boolean ourEffectivePlatformEnabled = Registry.is("appcode.resolve.effective.platform", true);
  private static boolean ourEffectivePlatformForceAll = false;
  
  @NotNull
  private final MessageBusConnection myConnection;
  private final XcodeProjectModificationWatcher myModificationWatcher;

  @NotNull
  private final OCWorkspace myWorkspace;
  @NotNull
  private final XcodeMetaDataOCWorkspaceSynchronizer myOCWorkspaceSynchronizer;
  @NotNull
  private final XcodeProjectTrackers myXcodeTrackers;

  @Nullable
  private volatile VirtualFilePointer myProjectOrWorkspaceFile;
  @Nullable
  private volatile VirtualFile myLastKnownProjectOrWorkspaceFile;

  @NotNull
  private volatile WorkspaceState myWorkspaceState = WorkspaceState.empty();

  @NotNull
  private final SimpleModificationTracker myWorkspaceStateTracker = new SimpleModificationTracker();
  
  @NotNull
  private final ConcurrentMap<Object, Notification> myActiveNotifications = new ConcurrentHashMap<>();

  private final Runnable mySpmNotSupportedNotification = ConcurrencyUtil.once(this::doShowNotificationSwiftPackageManagerNotSupported);

  private boolean isSavingProjects = false;
  private boolean isReloadingProjects = false;
  private boolean isRefreshing = false;
  @NotNull
  private final BackgroundTaskQueue myReloadsQueue;

  private final Map<VirtualFile, XCLoadable> myParsedProjectFiles = new HashMap<>();
  private final Set<String> myMissingProjectFiles = CollectionFactory.createFilePathSet();

  private final CachedValue<Map<XCResolveConfiguration, List<RealFramework>>> myConfigurationFrameworksCache;
  private final CachedValue<Pair<Map<VirtualFile, List<XCBuildConfiguration>>, Map<XCBuildConfiguration, List<VirtualFile>>>> mySourceFilesCache;
  private final CachedValue<Collection<LocalFramework>> myWorkspaceFrameworksCache;
  private final CachedValue<Pair<ImmutableTable<XCBuildConfiguration, DestinationPair, XCResolveConfiguration>, ImmutableMultimap<XCBuildConfiguration, OCUnloadedResolveContext>>> myResolveConfigurationsCache;
  private final CachedValue<Map<String, XCResolveConfiguration>> myResolveConfigurationsByIdCache;
  private final CachedValue<Set<AppleFramework>> myReferencedFrameworksCache;
  private final CachedValue<Map<XCResolveConfiguration, List<HeadersSearchPath>>> myConfigurationHeaderSearchPathsCache;
  private final CachedValue<Map<XCResolveConfiguration, List<HeadersSearchPath>>> myConfigurationSearchPathsCache;
  private final CachedValue<Map<XCResolveConfiguration, List<XCFramework>>> myXCFrameworksCache;
  private final CidrToolEnvironment myEnvironment = new CidrToolEnvironment();
  private final CachedValue<Map<XCResolveConfiguration, HeadersSearchRoots>> myConfigurationRootsCache;
  private final CachedValue<Map<XCResolveConfiguration, List<HeadersSearchRoot>>> myProjectHeadersRootCache;
  private final CachedValue<Set<HeadersSearchRoot>> myOcConfigurationRootsCache;
  private final CachedValue<Set<HeadersSearchRoot>> myAllRootsCache;
  private final CachedValue<Set<AppleSdk>> myWorkspaceSdksCache;

  private volatile Boolean myShouldShowWorkspaceNotifications;
  private volatile boolean myWorkspaceNotificationsTemporaryDisabled = false;
  private Boolean myCocoaPodsProjectExcluded;
  private Boolean myBuckOutExcluded;

  private final XcodeSwiftPackageTargetDependenciesTracker mySwiftPackageDependenciesTracker = new XcodeSwiftPackageTargetDependenciesTracker(myProject);

  @NotNull
  private final Map<XCBuildConfiguration, Map<DestinationPair, XCResolveConfiguration>> myResolveConfigStore = ContainerUtil.createWeakMap();

  /**
   * This is unused in the code shown.
   */
  private static final int PROJECT_BUILD_DIR_COUNT = 3;

  private static final NotificationGroup NOTIFICATION_GROUP = new NotificationGroup("Xcode Target Configuration",
                                                                                    NotificationDisplayType.STICKY_BALLOON, true);

  @NonNls
  private static final String BASE_SDK_NOTIFICATION_KEY = "no-base-sdk";

  @NotNull
  public List<XCFramework> getXCFrameworks(@NotNull final XCResolveConfiguration resolveConfiguration) {
    // A configuration with no entry gets an empty list, never null.
    return myXCFrameworksCache.getValue().getOrDefault(resolveConfiguration, ContainerUtil.emptyList());
  }

  @NotNull
  public static XcodeMetaData getInstance(@NotNull Project project) {
    // This may return null if the component is not registered for the project, despite the NotNull
    // annotation.
    XcodeMetaData found = project.getComponent(XcodeMetaData.class);
    return found;
  }

  public XcodeMetaData(final Project project) {
    super(project);
    myConnection = project.getMessageBus().connect();

    myWorkspace = OCWorkspace.getInstance(project);


    // Reload requests are processed one after another
    myReloadsQueue = new BackgroundTaskQueue(project, AppCodeBundle.message("xcode.workspace.synchronizing"));

    myXcodeTrackers = XcodeProjectTrackers.getInstance(project);
    myOCWorkspaceSynchronizer = new XcodeMetaDataOCWorkspaceSynchronizer(this, myWorkspace);

    // With no workspace to load, the watcher stays null. Any use of myModificationWatcher must
    // allow for that.
    if (!shouldLoadWorkspaceForProject()) {
      myModificationWatcher = null;
    }
    else {
      myModificationWatcher = new XcodeProjectModificationWatcher(project, this);
    }

    // This is the root cache: most caches below list it as a dependency. Its trackers are
    // therefore inherited by them through flattening. Changing its dependency list changes when
    // nearly every derived cache is invalidated.
    myResolveConfigurationsCache = createCachedValue(false, () -> ReadAction.compute(this::collectResolveConfigurations),
                                                     myWorkspaceStateTracker,
                                                     myXcodeTrackers.getTargetsTracker(),
                                                     myXcodeTrackers.getReferencesTracker(),
                                                     myXcodeTrackers.getBuildSettingsTracker());

    // Depends only on the resolve-configuration cache, so it inherits exactly that cache's
    // trackers.
    myResolveConfigurationsByIdCache = createCachedValue(false, () -> ReadAction.compute(this::collectResolveConfigurationsById),
                                                         myResolveConfigurationsCache);

    // VirtualFileManager is itself a modification tracker here, so file system changes invalidate
    // the source file mapping.
    mySourceFilesCache = createCachedValue(true, () -> ReadAction.compute(this::collectSourceFiles),
                                           myXcodeTrackers.getBuildFilesTracker(),
                                           VirtualFileManager.getInstance());
    
    myWorkspaceFrameworksCache = createCachedValue(true, () -> ReadAction.compute(this::collectWorkspaceFrameworks),
                                                   myResolveConfigurationsCache,
                                                   myXcodeTrackers.getReferencesTracker());

    myConfigurationFrameworksCache = createCachedValue(false, () -> ReadAction.compute(this::collectConfigurationFrameworks),
                                                       myResolveConfigurationsCache,
                                                       myXcodeTrackers.getReferencesTracker(),
                                                       myXcodeTrackers.getBuildFilesTracker());

    myConfigurationHeaderSearchPathsCache = createCachedValue(false, () -> ReadAction.compute(this::collectConfigurationHeaderSearchPaths),
                                                              myResolveConfigurationsCache,
                                                              myXcodeTrackers.getProjectsTracker(),
                                                              myXcodeTrackers.getBuildSettingsTracker());

    // This lists the header search path cache as a dependency, so header path invalidations also
    // drop these search paths.
    myConfigurationSearchPathsCache = createCachedValue(false, () -> ReadAction.compute(this::collectConfigurationSearchPaths),
                                                        myResolveConfigurationsCache,
                                                        myConfigurationHeaderSearchPathsCache,
                                                        myXcodeTrackers.getProjectsTracker(),
                                                        myXcodeTrackers.getBuildSettingsTracker());

    myXCFrameworksCache = createCachedValue(true, this::collectXCFrameworks,
                                            myResolveConfigurationsCache,
                                            myXcodeTrackers.getProjectsTracker(),
                                            myXcodeTrackers.getBuildSettingsTracker());

    myReferencedFrameworksCache = createCachedValue(false, this::collectReferencedFrameworks,
                                                    myWorkspaceFrameworksCache,
                                                    myConfigurationFrameworksCache);

    myProjectHeadersRootCache = createCachedValue(true, () -> ReadAction.compute(this::collectProjectHeadersRoots),
                                                  myResolveConfigurationsCache,
                                                  myXcodeTrackers.getProjectsTracker(),
                                                  myXcodeTrackers.getBuildSettingsTracker(),
                                                  myXcodeTrackers.getReferencesTracker());

    myConfigurationRootsCache = createCachedValue(true, () -> ReadAction.compute(this::collectConfigurationRoots),
                                                  myProjectHeadersRootCache, myWorkspaceFrameworksCache);

    // Invalidated only by the OC workspace reload tracker, not by Xcode project trackers.
    myOcConfigurationRootsCache = createCachedValue(false, this::collectOcConfigurationRoots, myOCWorkspaceSynchronizer.getOcWorkspaceReloadTracker());

    // Combines both root caches. A change to either the project model or the OC workspace reload
    // invalidates the union.
    myAllRootsCache = createCachedValue(false, this::collectAllRoots, myConfigurationRootsCache, myOcConfigurationRootsCache);
   
    myWorkspaceSdksCache = createCachedValue(true, () -> ReadAction.compute(this::collectSdks),
                                             myResolveConfigurationsCache,
                                             myXcodeTrackers.getBuildSettingsTracker(),
                                             myXcodeTrackers.getProjectsTracker());
    
    // This is registered last, so the instance is only published once all caches exist.
    CoreXcodeWorkspace.setInstance(project, this);
  }

  /**
   * dependsOnProjectChanges set to true makes computation flush pending message bus events first
   * when called on the event thread. The dependencies may be ModificationTracker instances or
   * CachedValue instances created by this method.
   */
  @NotNull
  private <T> CachedValue<T> createCachedValue(boolean dependsOnProjectChanges,
                                               @NotNull Computable<? extends T> computable,
                                               Object... dependencies) {
    ArrayList<ModificationTracker> allDependencies = new ArrayList<>();
    // Keeps its trackers so that a cached value used as a dependency can be flattened into them
    class MyValueProvider implements CachedValueProvider<T> {
      final List<ModificationTracker> dependencies;

      MyValueProvider(List<ModificationTracker> dependencies) {
        this.dependencies = dependencies;
      }

      @Override
      public Result<T> compute() {
        // Project-change events may still sit undelivered on the message bus when a cache is read
        // on the event thread. Delivering them first lets trackers bump before the value is
        // computed, so the result does not reflect a stale model.
        if (dependsOnProjectChanges && ApplicationManager.getApplication().isDispatchThread()) {
          // deliver pending message bus events before computing
          myConnection.deliverImmediately();
        }
        // The tracker list is shared by reference with any cache that later flattens this
        // provider's dependencies. It must not be mutated after construction.
        return Result.create(computable.compute(), dependencies);
      }
    }

    for (Object each : dependencies) {
      if (each instanceof CachedValue) {
        // Flattens a cached-value dependency into its own trackers instead of adding the cached
        // value itself. This is why every cached value passed here must have been made by
        // createCachedValue: the cast to MyValueProvider fails for any other provider. It is also
        // why a cache can only depend on caches built earlier in the constructor.
        allDependencies.addAll(((MyValueProvider)((CachedValue<?>)each).getValueProvider()).dependencies);
      } else if(each instanceof ModificationTracker) {
        allDependencies.add((ModificationTracker)each);
      } else {
        // An unknown dependency type is logged and dropped. The cache then never invalidates on
        // it, but creation still succeeds.
        OCLog.LOG.error("unexpected dependency type: "+each);
      }
    }
    allDependencies.trimToSize();

    // The second argument is false, so the value is not tracked as a parameter-dependent value. It
    // is recomputed only when a listed tracker changes.
    return CachedValuesManager.getManager(myProject).createCachedValue(new MyValueProvider(allDependencies), false);
  }

  @Override
  public boolean isLinked() {return true;}

  public void projectOpened() {
    ExternalProjectsManagerImpl.getInstance(myProject).init();

    load(true);

    myXcodeTrackers.workspaceOpened();
  }

  @Override
  public boolean load(final boolean projectOpening) {
    SwiftCachedResolveIOCache.getInstance();
    
    // A file chosen in the open dialog overrides the stored project or workspace file. The call
    // also clears it, so it applies only to the first load after opening.
    VirtualFile fileToOpen = (VirtualFile)XcodeProjectOpenProcessor.getHelper().getAndClearFileToOpenData(myProject);
    if (fileToOpen != null) {
      setProjectOrWorkspaceFile(fileToOpen);
    }

    SwiftPackageManagerWorkspace.getInstance(myProject).setDependentWorkspace(true);

    return super.load(projectOpening);
  }

  public void projectClosed() {
    // Cancels synchronization before the shutdown event and unload, so no task touches the
    // workspace while it is torn down.
    myOCWorkspaceSynchronizer.cancelSynchronizationIfRunning();
    // The message bus may not be used on a disposed project, so the shutdown event is skipped in
    // that case.
    if (!myProject.isDisposed()) {
      myProject.getMessageBus().syncPublisher(CidrWorkspaceListener.TOPIC).shutdown(this);
    }
    
    unload(true);
  }

  @Override
  protected boolean initializeAndStart() {
    boolean didInitialize = super.initializeAndStart();

    // Roots changes made while loading are merged into one change event instead of one per
    // project. This must run inside a write action.
    WriteAction.run(
      () -> ProjectRootManagerEx.getInstanceEx(myProject).mergeRootsChangesDuring(() -> {

    OCRootsSynchronizer.getInstance(myProject).installLegacyClasspathStorage("AppCode");

    loadWorkspaceAndProjects(true, true);
    }));

    myProject.getMessageBus().syncPublisher(CidrWorkspaceListener.TOPIC).initialized(this);

    // File change listeners are installed only when this call actually initialized the workspace,
    // so repeated starts do not register them twice.
    if (didInitialize) {
      listenForProjectFileChanges();
    }

    checkForWorkspacesInProject();

    // Runs after the initialized event and after the workspace check, so synchronization sees the
    // loaded projects.
    scheduleOCWorkspaceUpdate();

    return didInitialize;
  }

  public boolean isSynchronizingOCWorkspace() {
    return myOCWorkspaceSynchronizer.isSynchronizing();
  }

  public void scheduleOCWorkspaceUpdate() {
    if (!XcodeMetaDataOCWorkspaceSynchronizer.shouldSynchronizeOCWorkspace()) return;

    // If this is re-entered for the same workspace while already inside it, the request is dropped
    // rather than recursing.
    RecursionManager.doPreventingRecursion(myWorkspace, false, () -> {
      DumbService.getInstance(myProject).runWhenSmart(() -> {
        // Only one synchronization runs at a time. A newer request cancels the running one before
        // queuing its own.
        myOCWorkspaceSynchronizer.cancelSynchronizationIfRunning();

        Task.Backgroundable task = myOCWorkspaceSynchronizer.createOCWorkspaceUpdateTask();
        // While the zip-backed cache is being built, the task runs synchronously on the calling
        // thread instead of going through the queue.
        if (CidrZipBackedCache.buildingCache) {
          task.run(new EmptyProgressIndicator());
        }
        else {
          myReloadsQueue.run(task);
        }
      });
      return true;
    });
  }
  
  public void updateOCWorkspaceInDumbMode() {
    if (!XcodeMetaDataOCWorkspaceSynchronizer.shouldSynchronizeOCWorkspace()) return;

    // Unlike scheduleOCWorkspaceUpdate, this does not cancel a running synchronization. It runs as
    // a dumb mode task, so indexes are unavailable during it.
    DumbService.getInstance(myProject).queueTask(new DumbModeTask("oc.workspace.synchronizing") {
      @Override
      public void performInDumbMode(@NotNull ProgressIndicator indicator) {
        myOCWorkspaceSynchronizer.createOCWorkspaceUpdateTask().run(indicator);
      }
    });
  }

  @Override
  @NotNull
  public XcodeProjectTrackers getXcodeProjectTrackers() {
    return myXcodeTrackers;
  }
}

/*
 * Keeps the loaded Xcode model of one IDE project: it picks the .xcworkspace or .xcodeproj to
 * open, parses it with every linked project into an immutable WorkspaceState, and keeps parsed
 * loadables in myParsedProjectFiles so later loads reuse them. Derived data is built lazily
 * through chained cached values that depend on flattened modification trackers. These cover
 * resolve configurations per build configuration and destination, source-to-configuration maps,
 * frameworks, header search paths, roots and SDKs. VFS, build and project events feed into reloads
 * that run one at a time on a background queue, and then into OC workspace synchronization.
 * Settings are persisted through getState and loadState, and parsed projects are written back in
 * save.
 */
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
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.CidrNotifications;
import com.jetbrains.cidr.execution.build.CidrBuildEvent;
import com.jetbrains.cidr.execution.build.CidrBuildListener;
import com.jetbrains.cidr.execution.build.CidrBuildResult;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPathTree;
import gnu.trove.THashMap;
import gnu.trove.THashSet;
import java.util.Collections;
import java.util.LinkedHashSet;
import javax.swing.event.HyperlinkEvent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.project.ex.ProjectEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager;
import com.intellij.util.UriUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFrameworksRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.FrameworksRoot;
import com.jetbrains.cidr.project.CidrRootConfiguration;
import com.jetbrains.cidr.swiftpm.project.XcodeEmbeddedSwiftPackagesProject;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.XcodeBuildService;
import com.jetbrains.cidr.xcode.frameworks.ProjectHeadersRoot;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.PathListEntry;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Collectors;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.Xcode;
import java.io.IOException;
import java.util.HashSet;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.TestOnly;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.jetbrains.cidr.lang.OCLanguageKind;
import java.util.Comparator;
import kotlin.collections.CollectionsKt;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.execution.AppCodeAppRunConfigurationType;
import com.jetbrains.cidr.execution.AppCodeBuildConfigurationHelper;
import com.jetbrains.cidr.execution.AppCodeExecutionTarget;
import com.jetbrains.cidr.execution.AppCodeRunConfigurationType;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceRunConfigurationListener;
import com.jetbrains.cidr.xcode.XcodeEx;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.ArchitectureValues;
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings;
import java.util.function.BiConsumer;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildConfigurationManager;
import com.jetbrains.cidr.lang.AppCodeFileSymbolTablesCacheUtil;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.workspace.OCVariant;
import com.jetbrains.cidr.projectSettings.XCShowProjectSettingsAction;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import java.util.Objects;
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContextsManager;

/**
 * Project component persisted to xcode.xml under the name XcodeMetaData. The constructor registers
 * it as the CoreXcodeWorkspace of its project, so static helpers reach it through getInstance.
 */
@com.intellij.openapi.components.State(name = "XcodeMetaData", storages = @Storage("xcode.xml"))
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace
{
  /**
   * Link description for reloading as a workspace; createWorkspaceNotificationText and its
   * listener use the same literal "reload".
   */
  @NonNls
  public static final String RELOAD_HREF = "reload";

  /**
   * Link description for hiding workspace notifications; it matches the literal "hide" that the
   * notification listener compares against.
   */
  @NonNls
  public static final String HIDE_HREF = "hide";

  /**
   * Project name that updatePodsLibraryRoot looks up (as the literal "Pods") when adding the
   * CocoaPods project directory as a library root.
   */
  @NonNls
  private static final String PODS_PROJECT = "Pods";

  /**
   * Read from the registry once, when the class loads, defaulting to true. When it is false,
   * enumerateResolveContexts passes an empty SDK/architecture multimap, so each build
   * configuration gets a single resolve configuration for DestinationPair.EMPTY.
   */
  private static boolean ourEffectivePlatformEnabled = Registry.is("appcode.resolve.effective.platform", true);
  /**
   * When true, and the effective platform is enabled, enumerateResolveContexts also adds every
   * available SDK of the base SDK's supported platforms, not only the run destinations.
   */
  private static boolean ourEffectivePlatformForceAll = false;
  
  /**
   * Connection for every subscription made in listenForProjectFileChanges. createCachedValue also
   * flushes its pending events on the dispatch thread before a project-dependent cache computes.
   */
  @NotNull
  private final MessageBusConnection myConnection;
  /**
   * Null when shouldLoadWorkspaceForProject() was false in the constructor.
   * listenForProjectFileChanges calls start on it, so that method needs a project for which the
   * workspace loads.
   */
  private final XcodeProjectModificationWatcher myModificationWatcher;

  @NotNull
  private final OCWorkspace myWorkspace;
  @NotNull
  private final XcodeMetaDataOCWorkspaceSynchronizer myOCWorkspaceSynchronizer;
  @NotNull
  private final XcodeProjectTrackers myXcodeTrackers;

  /**
   * Pointer to the chosen .xcodeproj or .xcworkspace. It stays null until a file is opened,
   * restored by loadState, reopened, or discovered in the base directory. Its URL still gives a
   * path after the file disappears.
   */
  @Nullable
  private volatile VirtualFilePointer myProjectOrWorkspaceFile;
  /**
   * Last root file that resolved. doLoadWorkspaceAndProjects falls back to it when the pointer no
   * longer finds its file.
   */
  @Nullable
  private volatile VirtualFile myLastKnownProjectOrWorkspaceFile;

  /**
   * Snapshot replaced as a whole on each load. Readers take one reference and never see a
   * half-built state.
   */
  @NotNull
  private volatile WorkspaceState myWorkspaceState = WorkspaceState.empty();

  /**
   * Bumped right after each state replacement. Every cache that depends on the resolve
   * configurations cache inherits this tracker and recomputes on the next access.
   */
  @NotNull
  private final SimpleModificationTracker myWorkspaceStateTracker = new SimpleModificationTracker();
  
  /**
   * At most one active notification per key. Keys are lower-cased by showNotification and
   * expireNotifications, so "Save" and "save" share a slot.
   */
  @NotNull
  private final ConcurrentMap<Object, Notification> myActiveNotifications = new ConcurrentHashMap<>();

  /**
   * Wrapped with ConcurrencyUtil.once, so the "not supported" warning for Swift packages shows at
   * most once per instance, however often the check runs.
   */
  private final Runnable mySpmNotSupportedNotification = ConcurrencyUtil.once(this::doShowNotificationSwiftPackageManagerNotSupported);

  /**
   * True only while tryToSave runs. Content-change events produced by our own writes are then not
   * treated as external edits.
   */
  private boolean isSavingProjects = false;
  /**
   * True while forceReloadProjects fires workspaceChanged. The project listener then skips a
   * second loadWorkspaceAndProjects for the event this class caused itself.
   */
  private boolean isReloadingProjects = false;
  /**
   * Set in the VFS before() and reset in after(). While it is set, load does not ask the VFS for
   * another refresh of the file it loads.
   */
  private boolean isRefreshing = false;
  /**
   * Serial queue: reloads and OC workspace updates run one after another, never in parallel.
   */
  @NotNull
  private final BackgroundTaskQueue myReloadsQueue;

  /**
   * Parsed loadables keyed by their root file (.xcodeproj or .xcworkspace directory). All access
   * in load and loadWorkspaceAndProjects is synchronized on the map itself. An entry is reused
   * unless a reload is forced or its class differs.
   */
  private final Map<VirtualFile, XCLoadable> myParsedProjectFiles = new HashMap<>();
  /**
   * Paths that failed to load. VFS create and content events under or above one of them make
   * after() request a reload. A path leaves the set once it loads.
   */
  private final Set<String> myMissingProjectFiles = CollectionFactory.createFilePathSet();

  /**
   * Each cache below comes from createCachedValue. A cache listed as a dependency contributes its
   * own trackers, so any tracker change reaches every cache built on it.
   */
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

  /**
   * Null means never set and counts as true. The "hide" link sets it to false, and getState
   * persists it.
   */
  private volatile Boolean myShouldShowWorkspaceNotifications;
  /**
   * Temporary, never persisted; checked together with myShouldShowWorkspaceNotifications before
   * any workspace suggestion is shown.
   */
  private volatile boolean myWorkspaceNotificationsTemporaryDisabled = false;
  /**
   * TRUE once the Pods project directory was added as a library root. It is persisted, so the root
   * is not added again on later loads.
   */
  private Boolean myCocoaPodsProjectExcluded;
  /**
   * TRUE once buck-out folders were excluded. From then on updateBuckRoot does nothing, including
   * on later loads after loadState restores it.
   */
  private Boolean myBuckOutExcluded;

  /**
   * Fed with the current projects each time linkSwiftPackageManagerProjectIfNeeded runs.
   */
  private final XcodeSwiftPackageTargetDependenciesTracker mySwiftPackageDependenciesTracker = new XcodeSwiftPackageTargetDependenciesTracker(myProject);

  /**
   * Weak-keyed store of resolve configurations by build configuration, then by destination pair.
   * Recomputing a cache therefore returns the same XCResolveConfiguration instances while the
   * build configuration is alive.
   */
  @NotNull
  private final Map<XCBuildConfiguration, Map<DestinationPair, XCResolveConfiguration>> myResolveConfigStore = ContainerUtil.createWeakMap();

  /**
   * Parent disposable replaced on every collectConfigurationRoots run; the previous parent is
   * disposed at that moment.
   */
  private final AtomicReference<Disposable> myLibraryRootsParent = new AtomicReference<>();

  /**
   * The number of directories addProjectBuildDirs adds: derived data, products and intermediates.
   */
  private static final int PROJECT_BUILD_DIR_COUNT = 3;

  /**
   * Sticky balloon group, also logged; used for the base SDK warning and the unsupported Swift
   * package warning.
   */
  private static final NotificationGroup NOTIFICATION_GROUP = new NotificationGroup("Xcode Target Configuration",
                                                                                    NotificationDisplayType.STICKY_BALLOON, true);

  /**
   * Same key as the literal "no-base-sdk" used by checkTargetsValidity to show and expire the base
   * SDK warning.
   */
  @NonNls
  private static final String BASE_SDK_NOTIFICATION_KEY = "no-base-sdk";

  /**
   * Falls back to an empty list for a configuration missing from the cached map, for example one
   * created after the last recompute.
   */
  @NotNull
  public List<XCFramework> getXCFrameworks(@NotNull final XCResolveConfiguration resolveConfiguration) {
    return myXCFrameworksCache.getValue().getOrDefault(resolveConfiguration, ContainerUtil.emptyList());
  }

  /**
   * Looks the component up on the project; static helpers below use it to get from a
   * configuration's project to this instance.
   */
  @NotNull
  public static XcodeMetaData getInstance(@NotNull Project project) {
    XcodeMetaData found = project.getComponent(XcodeMetaData.class);
    return found;
  }

  /**
   * Caches must be created in dependency order. createCachedValue copies the tracker list of a
   * cache dependency when it is called, so a dependency has to exist before any cache that names
   * it.
   */
  public XcodeMetaData(final Project project) {
    super(project);
    myConnection = project.getMessageBus().connect();

    myWorkspace = OCWorkspace.getInstance(project);


    // Reload requests are processed one after another
    myReloadsQueue = new BackgroundTaskQueue(project, AppCodeBundle.message("xcode.workspace.synchronizing"));

    myXcodeTrackers = XcodeProjectTrackers.getInstance(project);
    // The synchronizer receives this instance before any cache exists, so it must not read caches
    // during construction.
    myOCWorkspaceSynchronizer = new XcodeMetaDataOCWorkspaceSynchronizer(this, myWorkspace);

    // Without a workspace to load, no watcher is made, and loadState also returns early.
    if (!shouldLoadWorkspaceForProject()) {
      myModificationWatcher = null;
    }
    else {
      myModificationWatcher = new XcodeProjectModificationWatcher(project, this);
    }

    // Root of the chain: it depends on the workspace state tracker plus the targets, references
    // and build settings trackers. It does not flush bus events before computing.
    myResolveConfigurationsCache = createCachedValue(false, () -> ReadAction.compute(this::collectResolveConfigurations),
                                                     myWorkspaceStateTracker,
                                                     myXcodeTrackers.getTargetsTracker(),
                                                     myXcodeTrackers.getReferencesTracker(),
                                                     myXcodeTrackers.getBuildSettingsTracker());

    // Lists only myResolveConfigurationsCache, so it inherits exactly that cache's four trackers.
    myResolveConfigurationsByIdCache = createCachedValue(false, () -> ReadAction.compute(this::collectResolveConfigurationsById),
                                                         myResolveConfigurationsCache);

    // Project-dependent, so computing on the dispatch thread delivers queued events first.
    // VirtualFileManager also serves as a tracker, so VFS changes invalidate it.
    mySourceFilesCache = createCachedValue(true, () -> ReadAction.compute(this::collectSourceFiles),
                                           myXcodeTrackers.getBuildFilesTracker(),
                                           VirtualFileManager.getInstance());
    
    // Flattened to the four resolve trackers plus a second references tracker; duplicate trackers
    // are kept as they are.
    myWorkspaceFrameworksCache = createCachedValue(true, () -> ReadAction.compute(this::collectWorkspaceFrameworks),
                                                   myResolveConfigurationsCache,
                                                   myXcodeTrackers.getReferencesTracker());

    // Depends on the build files tracker as well, because a target's framework references live in
    // its build phases.
    myConfigurationFrameworksCache = createCachedValue(false, () -> ReadAction.compute(this::collectConfigurationFrameworks),
                                                       myResolveConfigurationsCache,
                                                       myXcodeTrackers.getReferencesTracker(),
                                                       myXcodeTrackers.getBuildFilesTracker());

    myConfigurationHeaderSearchPathsCache = createCachedValue(false, () -> ReadAction.compute(this::collectConfigurationHeaderSearchPaths),
                                                              myResolveConfigurationsCache,
                                                              myXcodeTrackers.getProjectsTracker(),
                                                              myXcodeTrackers.getBuildSettingsTracker());

    // Also lists the header search paths cache, because collectConfigurationSearchPaths reads it
    // for each configuration.
    myConfigurationSearchPathsCache = createCachedValue(false, () -> ReadAction.compute(this::collectConfigurationSearchPaths),
                                                        myResolveConfigurationsCache,
                                                        myConfigurationHeaderSearchPathsCache,
                                                        myXcodeTrackers.getProjectsTracker(),
                                                        myXcodeTrackers.getBuildSettingsTracker());

    myXCFrameworksCache = createCachedValue(true, this::collectXCFrameworks,
                                            myResolveConfigurationsCache,
                                            myXcodeTrackers.getProjectsTracker(),
                                            myXcodeTrackers.getBuildSettingsTracker());

    // Built only from other caches: it ends up with the trackers of both, 5 from the workspace
    // frameworks cache and 6 from the configuration frameworks cache, so 11 entries with
    // duplicates.
    myReferencedFrameworksCache = createCachedValue(false, this::collectReferencedFrameworks,
                                                    myWorkspaceFrameworksCache,
                                                    myConfigurationFrameworksCache);

    myProjectHeadersRootCache = createCachedValue(true, () -> ReadAction.compute(this::collectProjectHeadersRoots),
                                                  myResolveConfigurationsCache,
                                                  myXcodeTrackers.getProjectsTracker(),
                                                  myXcodeTrackers.getBuildSettingsTracker(),
                                                  myXcodeTrackers.getReferencesTracker());

    // Project-dependent, and invalidated through the project headers roots and workspace
    // frameworks caches.
    myConfigurationRootsCache = createCachedValue(true, () -> ReadAction.compute(this::collectConfigurationRoots),
                                                  myProjectHeadersRootCache, myWorkspaceFrameworksCache);

    // Depends only on the synchronizer's reload tracker, since it reads the OC workspace
    // configurations that the synchronizer produces.
    myOcConfigurationRootsCache = createCachedValue(false, this::collectOcConfigurationRoots, myOCWorkspaceSynchronizer.getOcWorkspaceReloadTracker());

    // Union of both root caches; it inherits every tracker of each.
    myAllRootsCache = createCachedValue(false, this::collectAllRoots, myConfigurationRootsCache, myOcConfigurationRootsCache);
   
    myWorkspaceSdksCache = createCachedValue(true, () -> ReadAction.compute(this::collectSdks),
                                             myResolveConfigurationsCache,
                                             myXcodeTrackers.getBuildSettingsTracker(),
                                             myXcodeTrackers.getProjectsTracker());
    
    // Registers this object as the project's CoreXcodeWorkspace once every cache is ready.
    CoreXcodeWorkspace.setInstance(project, this);
  }

  /**
   * Builds a cached value whose dependencies are flattened to plain trackers. A
   * ModificationTracker is added as it is. A CachedValue must have been made here, since its
   * provider is cast to MyValueProvider to copy its list. Anything else is logged and dropped.
   * Example: a cache listing myResolveConfigurationsCache plus one tracker gets 4 + 1 = 5
   * trackers.
   */
  @NotNull
  private <T> CachedValue<T> createCachedValue(boolean dependsOnProjectChanges,
                                               @NotNull Computable<? extends T> computable,
                                               Object... dependencies) {
    ArrayList<ModificationTracker> allDependencies = new ArrayList<>();
    // Keeps its trackers so that a cached value used as a dependency can be flattened into them
    class MyValueProvider implements CachedValueProvider<T> {
      /**
       * Flattened tracker list, copied into later caches that name this one as a dependency.
       */
      final List<ModificationTracker> dependencies;

      MyValueProvider(List<ModificationTracker> dependencies) {
        this.dependencies = dependencies;
      }

      /**
       * Recomputes the value; the platform calls it again once any tracker in the list has a new
       * modification count.
       */
      @Override
      public Result<T> compute() {
        // Flushing queued bus events first lets listeners bump trackers (for example on a file
        // change) before the value is built from outdated state. Only the dispatch thread does
        // this.
        if (dependsOnProjectChanges && ApplicationManager.getApplication().isDispatchThread()) {
          // deliver pending message bus events before computing
          myConnection.deliverImmediately();
        }
        return Result.create(computable.compute(), dependencies);
      }
    }

    for (Object each : dependencies) {
      if (each instanceof CachedValue) {
        // Copies the dependency's tracker list rather than depending on the cache object, so a
        // change reaches this cache even if the dependency is never read again.
        allDependencies.addAll(((MyValueProvider)((CachedValue<?>)each).getValueProvider()).dependencies);
      } else if(each instanceof ModificationTracker) {
        allDependencies.add((ModificationTracker)each);
      } else {
        OCLog.LOG.error("unexpected dependency type: "+each);
      }
    }
    allDependencies.trimToSize();

    // The false flag means the value itself is not tracked; only the flattened trackers decide
    // when the cache becomes stale.
    return CachedValuesManager.getManager(myProject).createCachedValue(new MyValueProvider(allDependencies), false);
  }

  /** Linked when there is an Xcode project or workspace file: the one chosen or stored, or one in the project's folder. */
  @Override
  public boolean isLinked() {
    // getBaseDir can be null; then only an already set pointer makes the project linked.
    VirtualFile baseDir = myProject.getBaseDir();
    return myProjectOrWorkspaceFile != null || baseDir != null && XcodeProjectOpenProcessor.getHelper().findSupportedSubFile(baseDir) != null;
  }

  /**
   * Order matters: the external projects manager is initialized before loading, and trackers hear
   * workspaceOpened only after load returns.
   */
  public void projectOpened() {
    ExternalProjectsManagerImpl.getInstance(myProject).init();

    load(true);

    myXcodeTrackers.workspaceOpened();
  }

  @Override
  public boolean load(final boolean projectOpening) {
    // The service instance is requested before loading; the returned value is not used.
    SwiftCachedResolveIOCache.getInstance();
    
    // The open processor hands over the chosen file only once (get-and-clear), and it overrides
    // any file restored from state.
    VirtualFile fileToOpen = (VirtualFile)XcodeProjectOpenProcessor.getHelper().getAndClearFileToOpenData(myProject);
    if (fileToOpen != null) {
      setProjectOrWorkspaceFile(fileToOpen);
    }

    // Once linked, the Swift Package Manager workspace is told it depends on this one, before the
    // base class loads.
    if (isLinked()) {
      SwiftPackageManagerWorkspace.getInstance(myProject).setDependentWorkspace(true);
    }

    return super.load(projectOpening);
  }

  /**
   * Synchronization is cancelled first, so no update task runs against a workspace that is
   * shutting down. Listeners hear shutdown only while the project is alive, and unload runs last.
   */
  public void projectClosed() {
    myOCWorkspaceSynchronizer.cancelSynchronizationIfRunning();
    if (!myProject.isDisposed()) {
      myProject.getMessageBus().syncPublisher(CidrWorkspaceListener.TOPIC).shutdown(this);
    }
    
    unload(true);
  }

  /**
   * Runs the base initialization, then loads projects inside one write action where root changes
   * are merged, so the roots update once. Listeners hear initialized only after loading. File
   * listeners are installed only when the base class reports a fresh initialization.
   */
  @Override
  protected boolean initializeAndStart() {
    boolean didInitialize = super.initializeAndStart();

    WriteAction.run(
      () -> ProjectRootManagerEx.getInstanceEx(myProject).mergeRootsChangesDuring(() -> {

    OCRootsSynchronizer.getInstance(myProject).installLegacyClasspathStorage("AppCode");

    // Loads with roots update and base SDK validation both enabled.
    loadWorkspaceAndProjects(true, true);
    }));

    myProject.getMessageBus().syncPublisher(CidrWorkspaceListener.TOPIC).initialized(this);

    if (didInitialize) {
      listenForProjectFileChanges();
    }

    // Checked after loading, so the current project file is known when looking for sibling
    // workspaces.
    checkForWorkspacesInProject();

    scheduleOCWorkspaceUpdate();

    return didInitialize;
  }

  public boolean isSynchronizingOCWorkspace() {
    return myOCWorkspaceSynchronizer.isSynchronizing();
  }

  /**
   * Does nothing when synchronization is off. RecursionManager keyed on myWorkspace stops a nested
   * call from scheduling again. Once indexing ends, any running synchronization is cancelled and a
   * fresh task goes to the serial reload queue, or runs at once with an empty indicator while the
   * zip cache is being built.
   */
  public void scheduleOCWorkspaceUpdate() {
    if (!XcodeMetaDataOCWorkspaceSynchronizer.shouldSynchronizeOCWorkspace()) return;

    RecursionManager.doPreventingRecursion(myWorkspace, false, () -> {
      DumbService.getInstance(myProject).runWhenSmart(() -> {
        myOCWorkspaceSynchronizer.cancelSynchronizationIfRunning();

        Task.Backgroundable task = myOCWorkspaceSynchronizer.createOCWorkspaceUpdateTask();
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
  
  /**
   * Queues the update as a dumb-mode task that runs on the task's indicator. Unlike
   * scheduleOCWorkspaceUpdate it does not cancel a synchronization that is already running.
   */
  public void updateOCWorkspaceInDumbMode() {
    if (!XcodeMetaDataOCWorkspaceSynchronizer.shouldSynchronizeOCWorkspace()) return;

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


  /**
   * Installed once from initializeAndStart. It needs a non-null myModificationWatcher, and every
   * subscription lives on myConnection.
   */
  private void listenForProjectFileChanges() {
    myModificationWatcher.start();

    myConnection.subscribe(CidrBuildListener.TOPIC, new CidrBuildListener() {
      @Override
      public void afterFinished(@NotNull CidrBuildEvent buildEvent, @NotNull CidrBuildResult result) {
        // Every finished build bumps the build tracker, whatever the result.
        myXcodeTrackers.buildFinished();
      }
    });
    XcodeProjectTrackers.subscribe(myConnection, new XcodeProjectListener() {
      @Override
      public void workspaceChanged(final XcodeProjectEvent event) {
        // A projects change reloads the model, unless forceReloadProjects fired the event itself.
        // Write access is asserted because loading with roots update changes project roots.
        if (event.getProjectsChanged() && !isReloadingProjects) {
          ApplicationManager.getApplication().assertWriteAccessAllowed();
          loadWorkspaceAndProjects(false, true);
        }

        // Any of these four kinds of change schedules a new OC workspace synchronization.
        if (event.getBuildFilesChanged() || event.getTargetsChanged() || event.getReferencesChanged() || event.getBuildSettingsChanged()) {
          scheduleOCWorkspaceUpdate();
        }
      }
    });


    // The roots watcher and the listener below are separate subscribers to the same VFS topic.
    myConnection.subscribe(VirtualFileManager.VFS_CHANGES, new XcodeWorkspaceSearchRootsWatcher(this, myOCWorkspaceSynchronizer));
    // Pairs before() and after() through the identical event list object, because file contents
    // are only comparable if read before the change is applied.
    myConnection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      class EventHandlingState {
        // File changes happen at before() stage and are only handled at after(), so we store pointers to changed files here
        private final Collection<XCLoadable> myChangedFiles = new LinkedHashSet<>();
        /**
         * Text of each affected loadable's data file before the event; after() compares it with
         * the new text.
         */
        private final Map<XCLoadable, CharSequence> myContentsBeforeEvent = new THashMap<>();
      }
      // Keyed by the event list instance, so concurrent batches keep separate state; entries are
      // removed in after().
      private final Map<List<? extends VFileEvent>, EventHandlingState> myStateMap = ContainerUtil.createWeakKeySoftValueMap();

      @Override
      public void before(@NotNull final List<? extends VFileEvent> events) {
        EventHandlingState state = new EventHandlingState();
        myStateMap.put(events, state);
        // Set for the whole batch. load skips its own VFS refresh, and after() resets the flag in
        // finally.
        isRefreshing = true;

        for (VFileEvent event : events) {
          // Deletion counts as a change at once for every parsed loadable whose data file is the
          // deleted file or lies under it.
          if (event instanceof VFileDeleteEvent) {
            state.myChangedFiles.addAll(findParsedFilesUnder(event.getFile()));
          }
          else if (isInterestingContentChange(event)) {
            for (XCLoadable each : findParsedFilesUnder(event.getFile())) {
              state.myContentsBeforeEvent.put(each, LoadTextUtil.loadText(each.getLoadableDataFile()));
            }
          }
        }
      }

      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        final EventHandlingState state = myStateMap.get(events);
        // A missing state means before() did not run for this list; the assertion reports it.
        OCLog.LOG.assertTrue(state != null, "Failed to get VFileEvent processing state, maybe .before() was not called");
        myStateMap.remove(events);

        try {
          // Only text that really differs marks the loadable as changed. A write that leaves the
          // same text, for example a touch, adds nothing.
          for (Map.Entry<XCLoadable, CharSequence> each : state.myContentsBeforeEvent.entrySet()) {
            XCLoadable eachFile = each.getKey();
            if (!Comparing.equal(each.getValue(), LoadTextUtil.loadText(eachFile.getLoadableDataFile()))) {
              state.myChangedFiles.add(eachFile);
            }
          }

          // Becomes true when a created or edited path brings one of the missing project files
          // into existence. The first hit breaks out of both loops.
          boolean missingFilesChanged = false;

          for (VFileEvent event : events) {
            if (event instanceof VFileCreateEvent || isInterestingContentChange(event)) {
              final String eachEventPath = event.getPath();
              for (String eachMissingFile : myMissingProjectFiles) {
                // Created path strictly above a missing one: the missing file counts only if it
                // now exists under the created file. Example: creating /p/a with missing
                // /p/a/b/X.xcodeproj looks up "b/X.xcodeproj" under /p/a.
                if (FileUtil.isAncestor(eachEventPath, eachMissingFile, true)) {
                  // create "a/b/c/d.m" -> parsed reference to "d.m"
                  String relativePath = FileUtil.getRelativePath(eachEventPath, eachMissingFile, '/');
                  if (relativePath == null) {
                    OCLog.LOG.error("relative path is null for parent: '" + eachEventPath + "' child: '" + eachMissingFile + "'");
                  }
                  else {
                    VirtualFile file = event.getFile();
                    missingFilesChanged = file != null && file.findFileByRelativePath(relativePath) != null;
                  }
                }
                else {
                  // Otherwise it matches when the event lies inside or at a missing path. Example:
                  // missing /p/X.xcodeproj and created /p/X.xcodeproj/project.pbxproj.
                  missingFilesChanged = FileUtil.isAncestor(eachMissingFile, eachEventPath, false);
                }
                if (missingFilesChanged) {
                  break;
                }
              }
              // Breaking the event loop also skips the workspace notification check for the
              // remaining events of this batch.
              if (missingFilesChanged) {
                break;
              }
            }
            // A newly created supported file may be a workspace next to the open project;
            // createWorkspaceNotificationIfNeeded checks the remaining conditions.
            if (shouldShowWorkspaceNotifications() && !myWorkspaceNotificationsTemporaryDisabled) {
              if (event instanceof VFileCreateEvent) {
                VFileCreateEvent createEvent = (VFileCreateEvent)event;
                VirtualFile createdFile = createEvent.getFile();
                if (createdFile != null && XcodeProjectOpenProcessor.getHelper().isSupportedFile(createdFile)) {
                  createWorkspaceNotificationIfNeeded(createdFile);
                }
              }
            }
          }

          // Gets a copy of the changed set in insertion order. It runs inside try, so isRefreshing
          // is reset even if scheduling fails.
          reloadProjects(new ArrayList<>(state.myChangedFiles), missingFilesChanged);
        }
        finally {
          isRefreshing = false;
        }
      }

      // Content changes during our own save are ignored, both for snapshots and for the missing
      // files check.
      private boolean isInterestingContentChange(VFileEvent event) {
        return event instanceof VFileContentChangeEvent && !isSavingProjects;
      }

      // Scans every parsed loadable. The ancestor check is not strict, so an event on the data
      // file itself also matches. A null file gives an empty list.
      @NotNull
      private List<XCLoadable> findParsedFilesUnder(@Nullable VirtualFile under) {
        if (under == null) {
          return ContainerUtil.emptyList();
        }
        final List<XCLoadable> result = new SmartList<>();
        for (Map.Entry<VirtualFile, XCLoadable> each : myParsedProjectFiles.entrySet()) {
          if (VfsUtilCore.isAncestor(under, each.getValue().getLoadableDataFile(), false)) {
            result.add(each.getValue());
          }
        }
        return result;
      }
    });
  }

  /**
   * The two link descriptions "reload" and "hide" are the values the listener in
   * createWorkspaceNotificationIfNeeded compares against.
   */
  @NotNull
  @NlsContexts.NotificationContent
  public static String createWorkspaceNotificationText(@NotNull String workspace) {
    String s = new HtmlBuilder().append(AppCodeBundle.message("0.is.found.in.the.project.directory", workspace)).br().br()
      .append(AppCodeBundle.message("switching.to.a.workspace.might.improve.your.workflow.with.multiple.projects.and.projects.with.dependencies")).br()
      .append(AppCodeBundle.message("recommended.in.case.you.are.using.cocoapods")).br()
      .appendLink("reload", AppCodeBundle.message("reload.project.as.workspace")).nbsp(2)
      .appendLink("hide", AppCodeBundle.message("don.t.show.it.again")).toString();
    return s;
  }


  public void enableWorkspaceNotifications() {
    myWorkspaceNotificationsTemporaryDisabled = false;
  }

  public void disableWorkspaceNotifications() {
    myWorkspaceNotificationsTemporaryDisabled = true;
  }

  /**
   * Suggests switching only if notifications are on, the candidate is a workspace, the open file
   * is a project, and both sit in the same directory. Example: open /p/App.xcodeproj and created
   * /p/App.xcworkspace give a notification; a workspace in /q does not. Any earlier
   * "workspace-detected" notification is replaced.
   */
  private void createWorkspaceNotificationIfNeeded(@NotNull VirtualFile projectOrWorkspaceFile) {
    VirtualFile current = getProjectOrWorkspaceFile();
    if (!myWorkspaceNotificationsTemporaryDisabled &&
        shouldShowWorkspaceNotifications() &&
        FileTypeRegistry.getInstance().isFileOfType(projectOrWorkspaceFile, XcodeWorkspaceFileType.INSTANCE) &&
        current != null &&
        FileTypeRegistry.getInstance().isFileOfType(current, XcodeProjFileType.INSTANCE) &&
        current.getParent().equals(projectOrWorkspaceFile.getParent())) {
      Notification workspaceCreated = CidrNotifications.IMPORTANT_MESSAGES.createNotification(
        AppCodeBundle.message("xcode.workspace.file.found"),
        createWorkspaceNotificationText(projectOrWorkspaceFile.getName()),
        NotificationType.INFORMATION,
        new NotificationListener.Adapter() {
          @Override
          public void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            // "reload" reopens with the workspace; "hide" turns suggestions off for good through
            // the persisted flag. Both paths then expire the notification.
            if ("reload".equals(event.getDescription())) {
              reopenWithProjectOrWorkspaceFile(projectOrWorkspaceFile);
            } else if ("hide".equals(event.getDescription())) {
              myShouldShowWorkspaceNotifications = false;
            }

            expireNotifications("workspace-detected");
          }
        });
      showNotification("workspace-detected", workspaceCreated);
    }
  }

  /**
   * Builds both directions in one pass over all targets. A file in two targets maps to both
   * targets' configurations, and a configuration maps to all of its target's sources. Every list
   * is trimmed and wrapped read-only; the ArrayList casts hold because computeIfAbsent only
   * creates ArrayLists.
   */
  private Pair<Map<VirtualFile, List<XCBuildConfiguration>>, Map<XCBuildConfiguration, List<VirtualFile>>> collectSourceFiles() {
    Map<VirtualFile, List<XCBuildConfiguration>> source2configs = CollectionFactory.createSmallMemoryFootprintMap();
    Map<XCBuildConfiguration, List<VirtualFile>> config2sources = CollectionFactory.createSmallMemoryFootprintMap();

    // A null class means targets of every kind.
    for (PBXTarget eachTarget : getTargets((Class<PBXTarget>)null)) {
      List<VirtualFile> sources = eachTarget.getSourceFiles();
      List<XCBuildConfiguration> configs = eachTarget.getBuildConfigurations();
      for (VirtualFile eachFile : sources) {
        List<XCBuildConfiguration> l = source2configs.computeIfAbsent(eachFile, k -> new ArrayList<>());
        l.addAll(configs);
      }
      for (XCBuildConfiguration config : configs) {
        List<VirtualFile> l = config2sources.computeIfAbsent(config, k -> new ArrayList<>());
        l.addAll(sources);
      }
    }

    CollectionFactory.trimMap(config2sources);
    CollectionFactory.trimMap(source2configs);

    for (Map.Entry<VirtualFile, List<XCBuildConfiguration>> each : source2configs.entrySet()) {
      List<XCBuildConfiguration> value = each.getValue();
      ((ArrayList<XCBuildConfiguration>)value).trimToSize();
      each.setValue(Collections.unmodifiableList(value));
    }

    for (Map.Entry<XCBuildConfiguration, List<VirtualFile>> each : config2sources.entrySet()) {
      List<VirtualFile> value = each.getValue();
      ((ArrayList<VirtualFile>)value).trimToSize();
      each.setValue(Collections.unmodifiableList(value));
    }

    return Pair.create(Collections.unmodifiableMap(source2configs),
                       Collections.unmodifiableMap(config2sources));
  }

  /**
   * Only framework and static library targets count. Sorting by name, ignoring case, keeps the
   * result order stable. One LocalFramework is made per distinct product name per target, from the
   * first configuration and destination that yields the name. Example: Debug and Release both
   * naming "Core" give one framework, built from whichever configuration comes first.
   */
  @NotNull
  private Collection<LocalFramework> collectWorkspaceFrameworks() {
    List<LocalFramework> result = new SmartList<>();

    List<PBXNativeTarget> sortedTargets = new ArrayList<>(getTargets(PBXNativeTarget.class));
    sortedTargets.sort((o1, o2) -> StringUtil.compare(o1.getName(), o2.getName(), true));

    for (PBXNativeTarget eachTarget : sortedTargets) {
      if (!(eachTarget.isFramework() || eachTarget.isStaticLibrary())) {
        continue;
      }

      // Public headers plus files copied to the product directory form the framework's header
      // list.
      List<PBXReference> headers =
        ContainerUtil.concat(eachTarget.getHeaders(false),
                             eachTarget.getCopyFiles(PBXCopyFilesBuildPhase.DestinationType.PRODUCT_DIRECTORY));


      Set<String> namesProcessed = new THashSet<>();
      for (XCBuildConfiguration configuration : eachTarget.getBuildConfigurations()) {
        for (XCResolveConfiguration resolveConfiguration : getResolveConfigurationsMap(configuration).values()) {
          XCBuildSettings buildSettings = resolveConfiguration.getBuildSettings();

          String name = buildSettings.getProductName();
          if (name != null && namesProcessed.add(name)) {
            // References are resolved against that configuration's build settings; unresolved ones
            // are dropped.
            List<VirtualFile> headerFiles =
              ContainerUtil.mapNotNull(headers, reference -> reference.findFile(buildSettings));

            LocalFramework framework = new LocalFramework(myProject, eachTarget, buildSettings, name, headerFiles);
            result.add(framework);
          }
        }
      }
    }

    return ContainerUtil.unmodifiableOrEmptyList(result);
  }

  /**
   * Gives every resolve configuration a list, empty when the build configuration has no target or
   * no framework reference resolves.
   */
  @NotNull
  private Map<XCResolveConfiguration, List<RealFramework>> collectConfigurationFrameworks() {
    final Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    final Map<XCResolveConfiguration, List<RealFramework>> result = new HashMap<>(configurations.size());

    for (final XCResolveConfiguration eachConfiguration : configurations) {
      final PBXTarget target = eachConfiguration.getBuildConfiguration().getTarget();
      // A build configuration without a target contributes no frameworks.
      final List<PBXReference> targetFrameworks = target == null ? Collections.emptyList() : target.getFrameworks();
      final List<RealFramework> foundFrameworks =
        ContainerUtil.mapNotNull(targetFrameworks, reference -> {
          VirtualFile root = reference.findFile(eachConfiguration.getBuildSettings());
          return root == null ? null : new RealFramework(myProject, root, null);
        });

      result.put(eachConfiguration, ContainerUtil.unmodifiableOrEmptyList(foundFrameworks));
    }

    return Collections.unmodifiableMap(result);
  }

  /**
   * Each configuration's header search paths are taken straight from its build settings.
   */
  @NotNull
  private Map<XCResolveConfiguration, List<HeadersSearchPath>> collectConfigurationHeaderSearchPaths() {
    final Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    final Map<XCResolveConfiguration, List<HeadersSearchPath>> result = new HashMap<>(configurations.size());

    for (final XCResolveConfiguration eachConfiguration : configurations) {
      result.put(eachConfiguration, eachConfiguration.getBuildSettings().collectHeaderSearchPaths());
    }

    return Collections.unmodifiableMap(result);
  }

  /**
   * Per configuration, framework paths from the build settings and then from the base SDK are
   * merged and compacted in one tree. The header search paths, uncompacted, follow after the
   * compacted framework paths.
   */
  @NotNull
  private Map<XCResolveConfiguration, List<HeadersSearchPath>> collectConfigurationSearchPaths() {
    final Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    final Map<XCResolveConfiguration, List<HeadersSearchPath>> result = new HashMap<>(configurations.size());

    for (final XCResolveConfiguration eachConfiguration : configurations) {
      HeadersSearchPathTree pathTree = new HeadersSearchPathTree();
      // Settings paths go in before SDK paths, so the compacted result keeps that order.
      pathTree.addSearchPathsCompacting(getConfigurationFrameworkSearchPaths(eachConfiguration));
      pathTree.addSearchPathsCompacting(getSdkFrameworkSearchPaths(eachConfiguration));
      result.put(eachConfiguration, ContainerUtil.concat(pathTree.getCompactedPaths(),
                                                         getConfigurationHeaderSearchPaths(eachConfiguration)));
    }

    return Collections.unmodifiableMap(result);
  }

  @NotNull
  private Map<XCResolveConfiguration, List<XCFramework>> collectXCFrameworks() {
    return XCFrameworksCollector.collectXCFrameworks(this);
  }

    /**
     * Workspace frameworks come first, then each configuration's frameworks. The linked set drops
     * repeats and keeps the first position.
     */
    @NotNull
    private Set<AppleFramework> collectReferencedFrameworks() {
        Set<AppleFramework> result = new LinkedHashSet<AppleFramework>(getWorkspaceFrameworks());
        for (List<RealFramework> each : myConfigurationFrameworksCache.getValue().values()) result.addAll(each);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Gives an empty list for a configuration that does not convert to an Xcode one or has no
     * entry in the cache.
     */
    @NotNull
    public List<HeadersSearchRoot> getProjectHeaderSearchRoots(final OCResolveConfiguration configuration) {
        XCResolveConfiguration xcResolveConfiguration = asXCResolveConfiguration(configuration);
        List<HeadersSearchRoot> roots = xcResolveConfiguration != null ?
                myProjectHeadersRootCache.getValue().get(xcResolveConfiguration) : null;
        //noinspection ConstantConditions
        return roots != null ? roots : ContainerUtil.<HeadersSearchRoot>emptyList();
    }

    /**
     * One ExplicitFrameworksRoot covering all workspace frameworks is shared by every
     * configuration, or none when there are none. A configuration adds the project headers roots
     * only when its settings use a header map.
     */
    @NotNull
    private Map<XCResolveConfiguration, HeadersSearchRoots> collectConfigurationRoots() {
        Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
        Collection<LocalFramework> projectsFrameworks = getWorkspaceFrameworks();
        List<FrameworksRoot> projectsFrameworksRoots = projectsFrameworks.isEmpty()
                ? ContainerUtil.<FrameworksRoot>emptyList()
                : Collections.<FrameworksRoot>singletonList(new ExplicitFrameworksRoot(myProject, projectsFrameworks));

        Map<XCResolveConfiguration, HeadersSearchRoots> result = new THashMap<XCResolveConfiguration, HeadersSearchRoots>(configurations.size());
        // The new parent is registered under the project, so it is disposed at the latest with the
        // project; the one it replaces is disposed right away.
        final Disposable newLibraryRootsParent = Disposer.newDisposable();
        Disposer.register(myProject, newLibraryRootsParent);
        Disposable oldLibraryRootsParent = myLibraryRootsParent.getAndSet(newLibraryRootsParent);
        if (oldLibraryRootsParent != null) Disposer.dispose(oldLibraryRootsParent);
        for (XCResolveConfiguration eachConfig : configurations) {
            List<HeadersSearchRoot> projectRoots = eachConfig.getBuildSettings().useHeaderMap()
                    ? ContainerUtil.notNullize(myProjectHeadersRootCache.getValue().get(eachConfig))
                    : ContainerUtil.<HeadersSearchRoot>emptyList();
            result.put(eachConfig, HeadersSearchRoots.create(ContainerUtil.concat(projectRoots, projectsFrameworksRoots)));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * A configuration that does not convert gives an empty list through the null branch of the
     * overload below.
     */
    @NotNull
    public static List<HeadersSearchPath> getConfigurationFrameworkSearchPaths(@NotNull OCResolveConfiguration eachConfig) {
        return getConfigurationFrameworkSearchPaths(asXCResolveConfiguration(eachConfig));
    }

    @NotNull
    static List<HeadersSearchPath> getConfigurationFrameworkSearchPaths(@Nullable XCResolveConfiguration eachConfig) {
        if (eachConfig == null) {
            return ContainerUtil.emptyList();
        }
        // FRAMEWORK_SEARCH_PATHS come first, then SYSTEM_FRAMEWORK_SEARCH_PATHS. Each entry keeps
        // its recursive flag and is marked as a frameworks path.
        List<PathListEntry> paths = ContainerUtil.concat(eachConfig.getBuildSettings().getBuildSetting("FRAMEWORK_SEARCH_PATHS").getPathList(),
                eachConfig.getBuildSettings().getBuildSetting("SYSTEM_FRAMEWORK_SEARCH_PATHS").getPathList());
        List<HeadersSearchPath> result = ContainerUtil.map(paths, entry -> new HeadersSearchPath(entry.getPath(), entry.isRecursive(), HeadersSearchPath.Kind.FRAMEWORKS));
        return result;
    }

    /**
     * Without a base SDK there are no SDK framework paths.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    static List<HeadersSearchPath> getSdkFrameworkSearchPaths(@NotNull XCResolveConfiguration eachConfig) {
        AppleSdk mySdk = eachConfig.getBuildSettings().getBaseSdk();
        List<HeadersSearchPath> frameworkSearchPaths = mySdk == null
                ? Collections.<HeadersSearchPath>emptyList()
                : ContainerUtil.map(mySdk.getAllFrameworkSearchPaths(), frameworkPath -> HeadersSearchPath.frameworks(frameworkPath));
        return frameworkSearchPaths;
    }

    /**
     * Interns roots per project file: one ProjectHeadersRoot per project, shared by two lazy
     * lists. Entry [0] holds the plain root; [1] adds a copy made with the true flag. Example:
     * three configurations of one project, two with ALWAYS_SEARCH_USER_PATHS set, share one root
     * and the same [1] list instance.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private Map<XCResolveConfiguration, List<HeadersSearchRoot>> collectProjectHeadersRoots() {
        Map<PBXProjectFile, NotNullLazyValue<List<HeadersSearchRoot>>[]> interner
                = new THashMap<PBXProjectFile, NotNullLazyValue<List<HeadersSearchRoot>>[]>();
        Map<XCResolveConfiguration, List<HeadersSearchRoot>> result
                = new THashMap<XCResolveConfiguration, List<HeadersSearchRoot>>();
        for (XCResolveConfiguration eachConfig : getXCResolveConfigurations()) {
            // This setting picks which of the two lazy lists the configuration gets.
            boolean userHeadersAsLibraryHeaders = eachConfig.getBuildSettings().getBuildSetting("ALWAYS_SEARCH_USER_PATHS").getBoolean();
            PBXProjectFile projectFile = eachConfig.getBuildConfiguration().getFile();
            // one pair of lazy root lists per project file: [0] plain, [1] with user headers as library headers
            NotNullLazyValue<List<HeadersSearchRoot>>[] lazyRoots = interner.computeIfAbsent(projectFile,
                    (file) -> {
                        final ProjectHeadersRoot root = new ProjectHeadersRoot(file);
                        return ContainerUtil.ar(
                                NotNullLazyValue.createValue(() -> {
                                    return Collections.singletonList(root);
                                }),
                                NotNullLazyValue.createValue(() -> {
                                    return ContainerUtil.<HeadersSearchRoot>immutableList(
                                            root,
                                            new ProjectHeadersRoot(root, true));
                                })
                        );
                    });
            result.put(eachConfig, lazyRoots[userHeadersAsLibraryHeaders ? 1 : 0].getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Gathers every header search root from all compiler settings of the configurations that
     * myWorkspace returns for "XcodeMetaData", in first-seen order.
     */
    @NotNull
    private Set<HeadersSearchRoot> collectOcConfigurationRoots() {
        Set<HeadersSearchRoot> result = new LinkedHashSet<HeadersSearchRoot>();
        for (OCResolveConfiguration configuration : myWorkspace.getConfigurations("XcodeMetaData")) {
            List<HeadersSearchRoot> allConfigurationRoots = configuration.getAllCompilerSettings()
                    .flatMap(settings -> settings.getHeadersSearchRoots().getAllRoots().stream())
                    .collect(Collectors.toList());
            result.addAll(allConfigurationRoots);
        }
        return result;
    }

    /**
     * Xcode configuration roots come first, then roots from the OC workspace; duplicates keep
     * their first position.
     */
    @NotNull
    private Set<HeadersSearchRoot> collectAllRoots() {
        Set<HeadersSearchRoot> result = new LinkedHashSet<HeadersSearchRoot>();
        for (HeadersSearchRoots eachRoots : myConfigurationRootsCache.getValue().values()) {
            result.addAll(eachRoots.getAllRoots());
        }
        result.addAll(myOcConfigurationRootsCache.getValue());
        return Collections.unmodifiableSet(result);
    }

    /**
     * One entry per distinct base SDK over all resolve configurations, in first-seen order.
     */
    private Set<AppleSdk> collectSdks() {
        Set<AppleSdk> result = new LinkedHashSet<AppleSdk>();
        for (XCResolveConfiguration xcResolveConfiguration : this.getXCResolveConfigurations()) {
            result.add(xcResolveConfiguration.getBuildSettings().getBaseSdk());
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Requires read access. Starts from the given content root if any and the OC workspace
     * configurations, then lets XcodeRootsCollector fill in the Xcode roots.
     */
    @NotNull
    public OCRootsSynchronizer.RootsInfo collectRootsInfo(@Nullable File contentRoot) {
        Application application = ApplicationManager.getApplication();
        application.assertReadAccessAllowed();

        List<OCResolveConfiguration> configurations = myWorkspace.getConfigurations("XcodeMetaData");
        OCRootsSynchronizer.RootsInfo info = createRootsInfo(configurations, ContainerUtil.createMaybeSingletonList(contentRoot),
                ContainerUtil.emptyList(), ContainerUtil.emptyList());
        XcodeRootsCollector.fillRoots(this, info);
        return info;
    }

    @NotNull
    public List<File> collectExcludeRoots(@Nullable File contentRoot, boolean includePotentialNotYetExistingExcludes) {
        Application application = ApplicationManager.getApplication();
        application.assertReadAccessAllowed();

        // Build directories are computed with recursion prevention keyed on this instance. A
        // nested call gives null, which is logged with a stack trace and gives no excludes.
        Collection<File> files = RecursionManager.doPreventingRecursion(this, false, this::getProjectBuildDirs);
        if (files == null) {
            OCLog.LOG.error("Recursion while collecting exclude roots. Please review the stacktrace for suspicious calls.",
                    new Throwable());
            return ContainerUtil.emptyList();
        }
        return new ArrayList<File>(files);
    }

    /**
     * True when any source file lies outside all known roots: the content root (or project path),
     * derived data, the Xcode base directory, /usr and /opt.
     */
    protected boolean outsideFilesExist(@NotNull OCRootsSynchronizer.RootsInfo rootsInfo) {
        File projectRoot = myContentRoot != null ? myContentRoot : getProjectPath().toFile();
        List<File> knownRoots = Arrays.asList(projectRoot, getDerivedDataDir(), XcodeBase.getBaseFile(),
                new File("/usr"), new File("/opt"));
        return !OCRootsSynchronizer.isUnder(knownRoots, rootsInfo.sourceFiles);
    }

    @Override
    public void afterUpdateContentRoots(@NotNull OCRootsSynchronizer.RootsInfo rootsInfo) {
        super.afterUpdateContentRoots(rootsInfo);
        // Runs after the base update, so the report sees the new content roots.
        reportFilesOutsideContentRoot(AppCodeBundle.message("xcode.filesOutsideProject"), null);
    }

    @Nullable
    public VirtualFile getProjectOrWorkspaceFile() {
        // The volatile field is read once, so the null check and the use see the same pointer;
        // getFile itself may return null once the file is gone.
        VirtualFilePointer pointer = myProjectOrWorkspaceFile;
        return pointer == null ? null : pointer.getFile();
    }

    @Nullable
    public String getProjectOrWorkspaceFilePath() {
        VirtualFilePointer pointer = myProjectOrWorkspaceFile;
        return pointer == null ? null : UriUtil.splitScheme(pointer.getUrl()).second;
    }

    public void reopenWithProjectOrWorkspaceFile(@NotNull VirtualFile file) {
        // Compared before the pointer is replaced; trackers hear switchedOpenContainer only when
        // the file really changed, but all parsed files are reloaded either way.
        boolean projectOrWorkspaceWasChanged = !file.equals(getProjectOrWorkspaceFile());
        setProjectOrWorkspaceFile(file);
        forceReloadProjects();

        if (projectOrWorkspaceWasChanged) {
            myXcodeTrackers.switchedOpenContainer();
        }
    }

    /**
     * Used by loadState, where only a path is stored; the pointer is tied to the project's
     * lifetime.
     */
    private void setProjectOrWorkspaceFile(@NotNull String path) {
        String url = VirtualFileManager.constructUrl("file", path);
        myProjectOrWorkspaceFile = VirtualFilePointerManager.getInstance().create(url, myProject, null);
    }

    private void setProjectOrWorkspaceFile(@NotNull VirtualFile file) {
        myProjectOrWorkspaceFile = VirtualFilePointerManager.getInstance().create(file, myProject, null);
    }

    /**
     * Looks for workspaces beside the current project file at startup; the checks in
     * createWorkspaceNotificationIfNeeded still apply to each supported sibling.
     */
    private void checkForWorkspacesInProject() {
        if (myWorkspaceNotificationsTemporaryDisabled || !shouldShowWorkspaceNotifications()) return;
        final VirtualFile projectOrWorkspaceFile = getProjectOrWorkspaceFile();
        if (projectOrWorkspaceFile != null) {
            for (VirtualFile child : projectOrWorkspaceFile.getParent().getChildren()) {
                if (XcodeProjectOpenProcessor.getHelper().isSupportedFile(child)) {
                    createWorkspaceNotificationIfNeeded(child);
                }
            }
        }
    }

    /**
     * Loads without forced reloads and with empty change tracking.
     */
    private void loadWorkspaceAndProjects(boolean updateRoots, boolean shouldCheckValidity) {
        loadWorkspaceAndProjects(Collections.<XCLoadable>emptyList(), new ProjectFilesChanges(), updateRoots, shouldCheckValidity);
    }

    /**
     * Publishes a new state, bumps the tracker, and resets every parsed project's references cache
     * under the map lock. The IDE project is renamed after the root file. Optional roots work runs
     * merged, and an optional base SDK check runs last.
     */
    private void loadWorkspaceAndProjects(@NotNull List<XCLoadable> toReload,
                                          @NotNull ProjectFilesChanges changes,
                                          boolean updateRoots,
                                          boolean shouldCheckValidity) {
        myWorkspaceState = doLoadWorkspaceAndProjects(toReload, changes);
        myWorkspaceStateTracker.incModificationCount();

        synchronized (myParsedProjectFiles) {
            for (XCLoadable each : myParsedProjectFiles.values()) {
                if (each instanceof PBXProjectFile) {
                    ((PBXProjectFile)each).resetReferencesCache();
                }
            }
        }
        final VirtualFile projectFile = getProjectOrWorkspaceFile();
        if (projectFile != null) {
            ((ProjectEx)myProject).setProjectName(projectFile.getNameWithoutExtension());
        }
        if (updateRoots) {
            // Pods, Buck, content root and Swift package updates are merged into one configuration
            // change.
            CidrRootConfiguration.getInstance(myProject).mergeConfigurationChangesDuring(() -> {
                updatePodsLibraryRoot();

                // A non-null result from updateBuckRoot replaces the content root; otherwise the
                // current roots are refreshed.
                VirtualFile newContentRoot = updateBuckRoot();
                if (newContentRoot != null) {
                    changeContentRootBlocking(newContentRoot);
                } else {
                    updateContentRootsBlocking();
                }

                linkSwiftPackageManagerProjectIfNeeded();
            });
        }

        if (shouldCheckValidity) {
            checkTargetsValidity();
        }
    }

    /**
     * Needs the workspace derived data directory. If a Swift package project exists and Xcode is
     * older than 11, it warns once and stops. Otherwise it updates the dependency tracker and
     * defers the workspace reopen, clearing the deferral when the package workspace reports no
     * update.
     */
    private void linkSwiftPackageManagerProjectIfNeeded() {
        File derivedDataDir = getWorkspaceDerivedDataDir();
        if (derivedDataDir == null) {
            OCLog.LOG.warn("Derived data folder not set, can not initialise Swift Packages workspace");
            return;
        }

        List<PBXProjectFile> pbxProjects = getAllProjects();
        XcodeEmbeddedSwiftPackagesProject swiftPackageProject =
                XcodeEmbeddedSwiftPackagesProject.create(getProject(), getProjectPath().toFile(), derivedDataDir, getWorkspaceFile(), pbxProjects);

        if (swiftPackageProject != null && XcodeBase.getVersion().lessThan(11)) {
            showNotificationSwiftPackageManagerNotSupported();
            return;
        }

        mySwiftPackageDependenciesTracker.update(pbxProjects);

        XcodeBuildService.deferWorkspaceReopenAfterSwiftPackageUpdate(getProject());
        if (!SwiftPackageManagerWorkspace.getInstance(getProject()).updateSwiftPackageProject(swiftPackageProject)) {
            XcodeBuildService.clearDeferredWorkspaceUpdate(getProject(), false);
        }
    }

    /**
     * Runs until myBuckOutExcluded is TRUE. Every Buck root gets its buck-out folder excluded, and
     * a single root other than the project path becomes the new content root. Example: one root /r
     * with project path /r/app gives /r as content root and excludes /r/buck-out. Two roots
     * exclude both and change no content root.
     */
    @Nullable
    private VirtualFile updateBuckRoot() {
        VirtualFile newContentRoot = null;
        if (myBuckOutExcluded != Boolean.TRUE) {
            Iterator<File> roots = findBuckRoots().iterator();
            if (roots.hasNext()) {
                myBuckOutExcluded = true;
                File root = roots.next();
                if (!roots.hasNext() && !FileUtil.filesEqual(getProjectPath().toFile(), root)) {
                    newContentRoot = VfsUtil.findFileByIoFile(root, true);
                }
                CidrRootConfiguration rootConfiguration = CidrRootConfiguration.getInstance(this.myProject);

                // Excludes buck-out under the current root, then moves to the next; returns after
                // the last one.
                do {
                    rootConfiguration.addExcludeRoot(new File(root, "buck-out"));
                    if (!roots.hasNext()) {
                        return newContentRoot;
                    }

                    root = roots.next();
                } while (true);
            }
        }
        return newContentRoot;
    }

    /**
     * For every project whose container directory holds a BUCK file, walks up to the first
     * directory holding .buckconfig. The visited set is shared, so walks stop at directories seen
     * before. Example: /r/a and /r/b under /r with .buckconfig both give /r; the second walk stops
     * at /r.
     */
    @NotNull
    private Set<@NotNull File> findBuckRoots() {
        Set<@NotNull File> results = FileCollectionFactory.createCanonicalFileSet();
        Set<File> processedFiles = FileCollectionFactory.createCanonicalFileSet();
        for (PBXProjectFile projectFile : this.getAllProjects()) {
            File curRoot = projectFile.getContainerBaseDir();
            if ((new File(curRoot, "BUCK")).exists()) {
                while (curRoot != null && processedFiles.add(curRoot)) {
                    if ((new File(curRoot, ".buckconfig")).exists()) {
                        results.add(curRoot);
                        break;
                    }

                    curRoot = curRoot.getParentFile();
                }
            }
        }

        return results;
    }


    /**
     * With a Podfile, the base directory of the first project named "Pods" becomes a library root
     * once. Without a Podfile and with the flag TRUE, the first library root named Pods that no
     * longer exists is removed. The flag is cleared only when such a root was removed.
     */
    private void updatePodsLibraryRoot() {
        boolean podFileExists = CocoaPodsUtils.findPodFile(myProject) != null;
        if (podFileExists) {
            if (myCocoaPodsProjectExcluded != Boolean.TRUE) {
                PBXProjectFile pods = ContainerUtil.getFirstItem(getProjectsByName("Pods"));
                if (pods != null) {
                    myCocoaPodsProjectExcluded = true;
                    CidrRootConfiguration.getInstance(myProject).addLibraryRoot(pods.getBaseDir());
                }
            }
        }
        else if (myCocoaPodsProjectExcluded == Boolean.TRUE) {
            CidrRootConfiguration rootConfiguration = CidrRootConfiguration.getInstance(myProject);
            for (File root : rootConfiguration.getLibraryRoots()) {
                if ("Pods".equals(root.getName()) && !root.exists()) {
                    rootConfiguration.removeRoot(root);
                    myCocoaPodsProjectExcluded = false;
                    break;
                }
            }
        }
    }

  /**
   * Picks the root file, loads it as a project (plus its embedded workspace) or as a workspace
   * (plus each project item). It then follows linked projects. Loadables still in toReload but no
   * longer reachable are reloaded with throwaway change tracking.
   */
  @NotNull
  private WorkspaceState doLoadWorkspaceAndProjects(@NotNull List<XCLoadable> toReload,
                                                    @NotNull ProjectFilesChanges changes) {
    VirtualFile rootFile = getProjectOrWorkspaceFile();

    @NonNls final String key = "root file not found";
    // The stale "root file not found" error is expired before every attempt, so it only stays if
    // this attempt fails again.
    expireNotifications(key);

    // Discovery runs only when no pointer exists at all; a pointer whose file is gone falls
    // through to the last known file.
    if (myProjectOrWorkspaceFile == null) {
      VirtualFile baseDir = myProject.getBaseDir();
      if (baseDir != null) {
        final VirtualFile[] children = baseDir.getChildren();

        // Workspaces win over projects. Each search also offers the other candidates of its type
        // in a notification.
        rootFile = processProjectFileCandidates(
          children,
          AppCodeBundle.message("xcode.workspace.other.found"),
          AppCodeBundle.message("xcode.workspace.open.other.instead"),
          XcodeWorkspaceFileType.INSTANCE
        );
        if (rootFile == null) {
          rootFile = processProjectFileCandidates(
            children,
            AppCodeBundle.message("xcode.project.other.found"),
            AppCodeBundle.message("xcode.project.open.other.instead"),
            XcodeProjFileType.INSTANCE
          );
        }
      }

      if (rootFile == null) {
        showError(
          key,
          AppCodeBundle.message("notification.title.no.project.file.found"),
          baseDir == null ? "" : baseDir.getPresentableUrl(),
          null
        );
        // With no root file found, the model becomes empty and no project is loaded.
        return WorkspaceState.empty();
      }
      setProjectOrWorkspaceFile(rootFile);
    }

    // Keeps the model loadable from the last resolved file while the pointer cannot find it.
    if (rootFile == null) rootFile = myLastKnownProjectOrWorkspaceFile;
    myLastKnownProjectOrWorkspaceFile = rootFile;

    // loadables to reload, keyed by their root file
    final Map<VirtualFile, XCLoadable> toReloadMap = ContainerUtil.map2Map(toReload, each -> Pair.create(each.getLoadableRootFile(), each));

    // Stays null when the root is a project without an embedded project.xcworkspace, or when that
    // workspace fails to load.
    XCWorkspaceFile workspace = null;
    final List<PBXProjectFile> workspaceProjects = new SmartList<>();

    if (rootFile != null) {
      final FileType type = rootFile.getFileType();
      if (type == XcodeProjFileType.INSTANCE) {
        // Taking the entry out of toReloadMap forces a reload, and the leftovers loop at the end
        // skips it.
        final PBXProjectFile proj = loadProject(rootFile, toReloadMap.remove(rootFile) != null, changes);
        if (proj != null) {
          workspaceProjects.add(proj);
          VirtualFile workspaceFile = rootFile.findChild("project.xcworkspace");
          if (workspaceFile != null) {
            // The embedded workspace is not a root, so a missing contents file gives null quietly
            // instead of an error.
            workspace = loadWorkspace(workspaceFile, false, toReloadMap.remove(workspaceFile) != null, changes);
          }
        }
      }
      else if (type == XcodeWorkspaceFileType.INSTANCE) {
        workspace = loadWorkspace(rootFile, true, toReloadMap.remove(rootFile) != null, changes);
        if (workspace != null) {
          // Workspace items are handled once per path, even if listed in several groups.
          final Set<String> alreadyProcessed = new HashSet<>();
          for (XCWorkspaceItem each : ReadAction.compute(workspace::getAllItems)) {
            if (each.isProject()) {
              String path = each.getPath();
              if (path != null && alreadyProcessed.add(path)) {
                // The path may not resolve; loadProject then records it as missing and returns
                // null.
                VirtualFile xcodeprojFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
                ContainerUtil.addIfNotNull(workspaceProjects, loadProject(xcodeprojFile, path, toReloadMap.remove(xcodeprojFile) != null, changes));
              }
            }
          }
        }
      }
    }

    // Root projects are marked visited up front, so the linked-project walk never loads them a
    // second time.
    final Set<@NotNull Object> alreadyReloadedOrMissingFiles = new THashSet<>();
    for (PBXProjectFile each : workspaceProjects) {
      alreadyReloadedOrMissingFiles.add(each.getXcodeProjFile());
    }
    List<PBXProjectFile> allProjects = collectAllProjects(workspaceProjects, toReloadMap.keySet(), alreadyReloadedOrMissingFiles, changes);

    // Loadables that were changed but are no longer reachable are still reparsed, so their cached
    // state stays current, but with throwaway change tracking.
    for (XCLoadable each : toReloadMap.values()) {
      ProjectFilesChanges dummyChanges = new ProjectFilesChanges();
      if (each instanceof PBXProjectFile) {
        loadProject(each.getLoadableRootFile(), true, dummyChanges);
      }
      else {
        loadWorkspace(each.getLoadableRootFile(), false, true, dummyChanges);
      }
    }

    return new WorkspaceState(workspace, Collections.unmodifiableList(workspaceProjects), Collections.unmodifiableList(allProjects));
  }

  /**
   * Keeps files of the given type in getChildren order and returns the first. With more than one,
   * a notification links to the rest. Example: A.xcworkspace and B.xcworkspace open A; link "1"
   * reopens with B.
   */
  @Nullable
  private VirtualFile processProjectFileCandidates(VirtualFile @NotNull [] files,
                                                   @NotNull @Nls String elementFoundMessage,
                                                   @NotNull @Nls String openOtherMessage,
                                                   @NotNull FileType fileType) {
    final List<VirtualFile> candidates = ContainerUtil.filter(files, file -> file.getFileType() == fileType);
    if (candidates.size() > 1) {
      showNotification("workspace-detected", CidrNotifications.IMPORTANT_MESSAGES.createNotification(
        elementFoundMessage,
        createAnotherProjectFileCandidatesNotificationText(candidates, openOtherMessage),
        NotificationType.INFORMATION,
        new NotificationListener.Adapter() {
          @Override
          public void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            // The description is the candidate index written by
            // createAnotherProjectFileCandidatesNotificationText.
            int i = Integer.parseInt(event.getDescription());
            reopenWithProjectOrWorkspaceFile(candidates.get(i));
            expireNotifications("workspace-detected");
          }
        }
      ));
    }
    return candidates.isEmpty() ? null : candidates.get(0);
  }

  @NotNull
  @NlsContexts.NotificationContent
  private static String createAnotherProjectFileCandidatesNotificationText(@NotNull List<? extends VirtualFile> files, @NotNull @Nls String message) {
    HtmlBuilder builder = new HtmlBuilder();
    builder.append(message).br();
    // Starts at 1 because candidate 0 is the one being opened.
    for (int i = 1; i < files.size(); i++) {
      builder.appendLink(String.valueOf(i), files.get(i).getName()).br();
    }
    return builder.toString();
  }

  /**
   * Walks links depth-first from each workspace project; the linked set keeps discovery order and
   * drops repeats.
   */
  @NotNull
  private List<PBXProjectFile> collectAllProjects(@NotNull List<@NotNull PBXProjectFile> workspaceProjects,
                                                  @NotNull Set<@NotNull VirtualFile> toReload,
                                                  @NotNull Set<@NotNull Object> alreadyReloadedOrMissing,
                                                  @NotNull ProjectFilesChanges changes) {
    Set<PBXProjectFile> result = new LinkedHashSet<>();
    for (PBXProjectFile each : workspaceProjects) {
      doCollectLinkedProjects(each, toReload, alreadyReloadedOrMissing, changes, result);
    }

    return new SmartList<>(result);
  }

  /**
   * result.add doubles as the visited check for recursion. Linked files are marked in
   * alreadyReloadedOrMissing by file, or by path string when they do not resolve. Removing a file
   * from toReload forces its reload once and keeps the leftovers loop from reparsing it.
   */
  private void doCollectLinkedProjects(@NotNull PBXProjectFile project,
                                       @NotNull Set<@NotNull VirtualFile> toReload,
                                       @NotNull Set<@NotNull Object> alreadyReloadedOrMissing,
                                       @NotNull ProjectFilesChanges changes,
                                       @NotNull Set<@NotNull PBXProjectFile> result) {
    if (!result.add(project)) {
      return;
    }

    List<Pair<VirtualFile, String>> directlyLinked = ReadAction.compute(project::getDirectlyLinkedProjectFilesWithPaths);
    for (Pair<@Nullable VirtualFile, @NotNull String> each : directlyLinked) {
      VirtualFile file = each.first;
      String path = each.second;

      // Skips a link seen before, including root projects and unresolved paths, so cycles between
      // projects end.
      if (!alreadyReloadedOrMissing.add(file != null ? file : path)) {
        continue;
      }
      PBXProjectFile linkedProject = loadProject(file, path, file != null && toReload.remove(file), changes);
      if (linkedProject == null) {
        continue;
      }
      doCollectLinkedProjects(linkedProject, toReload, alreadyReloadedOrMissing, changes, result);
    }
  }

  /**
   * A workspace needs a contents.xcworkspacedata file. When it is missing, a root workspace fails
   * with an error, while an embedded one just gives null. Error notifications follow
   * isProjectRoot.
   */
  @Nullable
  private XCWorkspaceFile loadWorkspace(@NotNull VirtualFile xcworkspaceFile, boolean isProjectRoot, boolean reload, @NotNull ProjectFilesChanges changes) {
    return load(xcworkspaceFile, xcworkspaceFile.getPath(), XCWorkspaceFile.class, reload, isProjectRoot, changes, new CreateLoadableFunction<XCWorkspaceFile>() {
      @Override
      public XCWorkspaceFile create(@NotNull VirtualFile file) throws IOException, InvalidSpecException {
        VirtualFile contentsFile = file.findChild("contents.xcworkspacedata");
        if (contentsFile != null && !contentsFile.isDirectory()) {
          return new XCWorkspaceFile(file, contentsFile, isProjectRoot);
        }
        else if (isProjectRoot) {
          throw fileNotFound(file.getPath() + File.separator + "contents.xcworkspacedata");
        }
        return null;
      }
    });
  }

  /**
   * Public entry: reuses the parsed instance if present, parses only when it is new.
   */
  @Nullable
  public PBXProjectFile loadProject(@NotNull VirtualFile xcodeProjFile) {
    return loadProject(xcodeProjFile, false, new ProjectFilesChanges());
  }

  @Nullable
  private PBXProjectFile loadProject(@NotNull VirtualFile xcodeProjFile, boolean reload, @NotNull ProjectFilesChanges changes) {
    return loadProject(xcodeProjFile, xcodeProjFile.getPath(), reload, changes);
  }

  /**
   * Always loaded as a root, so failures show an error. A null file with a path still records the
   * path as missing.
   */
  @Nullable
  private PBXProjectFile loadProject(@Nullable VirtualFile xcodeProjFile,
                                     @NotNull String xcodeProjFilePath,
                                     boolean reload,
                                     @NotNull ProjectFilesChanges changes) {
    return load(xcodeProjFile, xcodeProjFilePath, PBXProjectFile.class, reload, true, changes,
                new CreateLoadableFunction<PBXProjectFile>() {
                  @Override
                  public PBXProjectFile create(@NotNull VirtualFile file) throws IOException, InvalidSpecException {
                    // A missing or directory-valued project.pbxproj makes the whole .xcodeproj
                    // fail.
                    VirtualFile pbxprojFile = file.findChild("project.pbxproj");
                    if (pbxprojFile == null || pbxprojFile.isDirectory()) {
                      throw fileNotFound(file.getPath() + File.separator + "project.pbxproj");
                    }
                    return new PBXProjectFile(myProject, file.getParent(), pbxprojFile);
                  }
                });
  }

  /**
   * Shared loader. It asserts the dispatch thread once initialized, refreshes the file unless a
   * VFS batch is in progress, and works under the parsed-map lock. It reuses a parsed loadable of
   * the right class or creates one and forces its load. Successes are locked and stored; failures
   * are forgotten and their path marked missing.
   */
  @Nullable
  private <T extends XCLoadable> T load(@Nullable VirtualFile file, @NotNull String filePath, @NotNull Class<? extends T> loadableClass,
                                        boolean forceReload, boolean isRootWorkspaceOrProject, @NotNull ProjectFilesChanges changes,
                                        @NotNull CreateLoadableFunction<? extends T> createProject) {
    if (isInitialized()) {
      ApplicationManager.getApplication().assertIsDispatchThread();
    }

    if (file != null && !isRefreshing) {
      VfsUtil.markDirtyAndRefresh(false, true, true, file);
    }
    synchronized (myParsedProjectFiles) {
      // Each file has its own notification key, so a new attempt first clears that file's previous
      // error.
      @NonNls final String key = "loading " + filePath;
      expireNotifications(key);
      T result = null;
      try {
        // A missing, invalid or non-directory file fails like a missing file; xcodeproj and
        // xcworkspace are directories.
        if (file == null || !file.isValid() || !file.isDirectory()) {
          throw fileNotFound(filePath);
        }
        //noinspection unchecked
        result = (T)ReadAction.compute(() -> {
          XCLoadable parsedFile = myParsedProjectFiles.get(file);
          boolean actualForceReload = forceReload;
          // An entry of another loadable class for the same file is replaced by a new one.
          if (parsedFile == null || !loadableClass.isInstance(parsedFile)) {
            parsedFile = createProject.create(file);
            actualForceReload = true;
          }
          // A factory may return null (an embedded workspace without contents); then nothing loads
          // and the cast yields null.
          if (parsedFile != null && actualForceReload) {
            parsedFile.load(changes);
          }
          return loadableClass.cast(parsedFile);
        });

      }
      catch (Exception e) {
        // Only root files report failures; for linked projects the failure shows up only as a
        // missing path.
        if (isRootWorkspaceOrProject) {
          showOpeningError(key, filePath, file, false, e);
        }
      }

      if (result != null) {
        try {
          // An incompatible version still keeps the loaded result; the error offers "open in
          // Xcode" only for root files.
          ReadAction.run(result::checkCompatibility);
        }
        catch (IncompatibleVersionException e) {
          showOpeningError(key, filePath, file, isRootWorkspaceOrProject, e);
        }
        result.lock();
        // Stored under the loadable's own root file, which is the key later events and reloads
        // use.
        myParsedProjectFiles.put(result.getLoadableRootFile(), result);
        myMissingProjectFiles.remove(result.getLoadableRootFile().getPath());
      }
      else {
        myParsedProjectFiles.remove(file);
        // A failure drops any earlier parsed entry for the file and adds its path to the missing
        // set that VFS events watch.
        myMissingProjectFiles.add(filePath);
      }

      return result;
    }
  }

  /**
   * Returns rather than throws, so callers write throw fileNotFound(...).
   */
  private static IOException fileNotFound(String filePath) {
    return new IOException("File not found: " + filePath);
  }

  @NotNull
  CidrToolEnvironment getEnvironment() {
    return myEnvironment;
  }

  /**
   * Returns null when there is nothing to load and no error to report.
   */
  private interface CreateLoadableFunction<T> {
    @Nullable
    T create(@NotNull VirtualFile file) throws IOException, InvalidSpecException;
  }

  @TestOnly
  protected Collection<VirtualFile> getParsedFiles() {
    synchronized (myParsedProjectFiles) {
      // Copy taken under the lock, so callers can iterate it freely.
      return new HashSet<>(myParsedProjectFiles.keySet());
    }
  }

  /**
   * Logs the failure, shows the message cut to 500 characters with newlines turned into <br>, and
   * adds an "open in Xcode" link only when the file is known and asked for. The title is the last
   * path component.
   */
  private void showOpeningError(@NotNull @NonNls String key,
                                @NotNull String presentablePath, @Nullable VirtualFile projectFile,
                                boolean openInXcode, @NotNull Exception e) {
    OCLog.LOG.info("Cannot open " + presentablePath, e);

    String errorMessage = e.getMessage();
    HtmlBuilder message = new HtmlBuilder();
    if (errorMessage == null) {
      message.append(AppCodeBundle.message("project.error.cannotOpenProjectFile"));
    }
    else {
      @NlsSafe String formattedError = StringUtil.first(errorMessage, 500, true).replaceAll("\n", "<br>");
      message.append(AppCodeBundle.message("cannot.open.project.file.with.error")).br()
        .append(formattedError);
    }
    NotificationListener listener = null;
    if (projectFile != null && openInXcode) {
      message.br().appendLink("open", AppCodeBundle.message("project.openInXcode"));
      listener = new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
          if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            Xcode.openProjectInXcode(projectFile, null);
          }
        }
      };
    }
    @NlsSafe String fileName = new File(presentablePath).getName();
    showError(key, fileName, message.toString(), listener);
  }

  private void showError(@NotNull @NonNls String key,
                         @NotNull @NlsContexts.NotificationTitle String title,
                         @NotNull @NlsContexts.NotificationContent String message,
                         @Nullable NotificationListener listener) {
    Notification notification = CidrNotifications.IMPORTANT_MESSAGES.createNotification(title, message, NotificationType.ERROR, listener);

    // Removes the map entry only if it still points to this very notification, so a newer one
    // under the same key survives.
    notification.whenExpired(() -> {
      for (Map.Entry<Object, Notification> each : myActiveNotifications.entrySet()) {
        if (each.getValue() == notification) {
          myActiveNotifications.remove(each.getKey());
          break;
        }
      }
    });

    showNotification(key, notification);
  }

  /**
   * Replaces any notification under the same key, stores the new one under the lower-cased key,
   * shows it, and tells test listeners.
   */
  private void showNotification(@NotNull @NonNls String key, @NotNull Notification notification) {
    expireNotifications(key);
    myActiveNotifications.put(StringUtil.toLowerCase(key), notification);
    notification.notify(myProject);
    myProject.getMessageBus().syncPublisher(XcodeProjectTestListener.TOPIC).notificationShown(notification);
  }

  /**
   * Does nothing when no notification is active for the key.
   */
  private void expireNotifications(@NotNull @NonNls String key) {
    Notification removedNotification = myActiveNotifications.remove(StringUtil.toLowerCase(key));
    if (removedNotification != null) {
      removedNotification.expire();
      myProject.getMessageBus().syncPublisher(XcodeProjectTestListener.TOPIC).notificationExpired(removedNotification);
    }
  }

  private void showNotificationSwiftPackageManagerNotSupported() {
    mySpmNotSupportedNotification.run();
  }

  private void doShowNotificationSwiftPackageManagerNotSupported() {
    // The project may be disposed by the time this runs; notify(null) shows the warning without a
    // project.
    if (myProject.isDisposed()) return;
    Notification notification = NOTIFICATION_GROUP.createNotification(AppCodeBundle.message("swiftPackage.warning.notSupported"), null,
                                                                      AppCodeBundle.message("swiftPackage.warning.notSupported.description"),
                                                                      NotificationType.WARNING);
    notification.notify(null);
  }

  /**
   * Every getter below reads the current snapshot; between loads the same objects come back.
   */
  @Nullable
  public XCWorkspaceFile getWorkspaceFile() {
    return myWorkspaceState.myWorkspaceFile;
  }

  @NotNull
  public Collection<PBXProjectFile> getWorkspaceProjects() {
    return myWorkspaceState.myWorkspaceProjects;
  }

  @Override
  @NotNull
  public List<PBXProjectFile> getAllProjects() {
    return myWorkspaceState.myAllProjects;
  }

  /**
   * A null comparator returns the snapshot list itself; otherwise a sorted read-only copy.
   */
  @NotNull
  public List<PBXProjectFile> getAllProjects(@Nullable Comparator<PBXProjectFile> comparator) {
    List<PBXProjectFile> unsorted = myWorkspaceState.myAllProjects;

    if (comparator == null) {
      return unsorted;
    }

    ArrayList<PBXProjectFile> result = new ArrayList<PBXProjectFile>(unsorted);
    Collections.sort(result, comparator);
    return Collections.unmodifiableList(result);
  }

  @NotNull
  public Collection<PBXProjectFile> getProjectsByName(@Nullable @NonNls final String name) {
    if (name == null) {
      return Collections.emptyList();
    }
    // Every project with that name, in load order; a null name matches none.
    return ContainerUtil.findAll(getAllProjects(), project -> name.equals(project.getName()));
  }

  /**
   * Linear scan by .xcodeproj identity; null in, null out.
   */
  @Nullable
  @Override
  public PBXProjectFile findProject(@Nullable final VirtualFile xcodeProjFile) {
    if (xcodeProjFile == null) {
      return null;
    }
    for (PBXProjectFile each : getAllProjects()) {
      if (each.getXcodeProjFile().equals(xcodeProjFile)) {
        return each;
      }
    }
    return null;
  }

  @Deprecated
  @Nullable
  public PBXProjectFile findContainingProject(@Nullable final VirtualFile file) {
    if (file == null) {
      return null;
    }
    for (PBXProjectFile each : getAllProjects()) {
      if (each.containsFile(file)) {
        return each;
      }
    }
    return null;
  }

  @NotNull
  public List<PBXProjectFile> findAllContainingProjects(@Nullable final VirtualFile file) {
    if (file == null) {
      return Collections.emptyList();
    }

    final ArrayList<PBXProjectFile> answer = new ArrayList<PBXProjectFile>();
    for (PBXProjectFile each : getAllProjects()) {
      if (each.containsFile(file)) {
        answer.add(each);
      }
    }
    return Collections.unmodifiableList(answer);
  }

  /**
   * The file, null included, is passed to every project; results follow project order.
   */
  @NotNull
  public List<PBXReference> findAllReferences(@Nullable final VirtualFile file) {
    List<PBXReference> result = new SmartList<PBXReference>();
    for (PBXProjectFile project : getAllProjects()) {
      result.addAll(project.findReferences(file));
    }
    return Collections.unmodifiableList(result);
  }

  @NotNull
  public List<PBXBuildFile> findAllBuildFiles(@Nullable final VirtualFile file) {
    return CollectionsKt.flatMap(getAllProjects(), project -> project.findBuildFiles(file));
  }

  /**
   * One entry per referencing project: if a project refers to the linked one more than once, the
   * last reference wins.
   */
  @NotNull
  public Map<PBXProjectFile, PBXReference> findReferencingProjects(@Nullable final PBXProjectFile linkedProject) {
    if (linkedProject == null) {
      return Collections.emptyMap();
    }

    final List<PBXReference> references = findAllReferences(linkedProject.getXcodeProjFile());

    final THashMap<PBXProjectFile, PBXReference> result = new THashMap<PBXProjectFile, PBXReference>(references.size());
    for (PBXReference each : references) {
      result.put(each.getFile(), each);
    }
    return Collections.unmodifiableMap(result);
  }

  /**
   * Picks the deepest project base directory containing the file. Example: projects at /p and
   * /p/sub with file /p/sub/x.m give /p/sub. When two base directories are equal, the later
   * project wins.
   */
  @Nullable
  public PBXProjectFile findClosestRootProject(@Nullable VirtualFile file) {
    if (file == null) {
      return null;
    }

    PBXProjectFile result = null;
    for (PBXProjectFile eachProject : getAllProjects()) {
      if (VfsUtilCore.isAncestor(eachProject.getBaseDir(), file, false)) {
        if (result == null || VfsUtilCore.isAncestor(result.getBaseDir(), eachProject.getBaseDir(), false)) {
          result = eachProject;
        }
      }
    }
    return result;
  }

  @NotNull
  public Collection<LocalFramework> getWorkspaceFrameworks() {
    return myWorkspaceFrameworksCache.getValue();
  }

  @NotNull
  public List<RealFramework> getConfigurationFrameworks(@Nullable OCResolveConfiguration configuration) {
    return getConfigurationFrameworks(asXCResolveConfiguration(configuration));
  }

  @NotNull
  public List<RealFramework> getConfigurationFrameworks(@Nullable XCResolveConfiguration resolveConfiguration) {
    List<RealFramework> result = resolveConfiguration == null
        ? null
        : myConfigurationFrameworksCache.getValue().get(resolveConfiguration);

    // An unknown or null configuration gives an empty list, never null.
    return result != null ? result : Collections.emptyList();
  }

  @NotNull
  public List<HeadersSearchPath> getConfigurationHeaderSearchPaths(@Nullable OCResolveConfiguration configuration) {
    return getConfigurationHeaderSearchPaths(asXCResolveConfiguration(configuration));
  }

  @NotNull
  public List<HeadersSearchPath> getConfigurationHeaderSearchPaths(@Nullable XCResolveConfiguration resolveConfiguration) {
    List<HeadersSearchPath> result = resolveConfiguration == null
        ? null
        : myConfigurationHeaderSearchPathsCache.getValue().get(resolveConfiguration);

    return result != null ? result : Collections.emptyList();
  }

  /**
   * Unites every configuration's header paths, dropping repeats but keeping first order.
   */
  @NotNull
  public List<HeadersSearchPath> getAllConfigurationHeaderSearchPaths() {
    LinkedHashSet<HeadersSearchPath> result = new LinkedHashSet<HeadersSearchPath>();
    for (List<HeadersSearchPath> paths : myConfigurationHeaderSearchPathsCache.getValue().values()) {
      result.addAll(paths);
    }
    return new ArrayList<HeadersSearchPath>(result);
  }

  @NotNull
  public List<HeadersSearchPath> getConfigurationSearchPaths(@Nullable XCResolveConfiguration resolveConfiguration) {
    List<HeadersSearchPath> result = resolveConfiguration == null
        ? null
        : myConfigurationSearchPathsCache.getValue().get(resolveConfiguration);
    return result != null ? result : Collections.emptyList();
  }

  @NotNull
  public Set<AppleFramework> getReferencedFrameworks() {
    return myReferencedFrameworksCache.getValue();
  }

  @Deprecated
  @Nullable
  public AppleFramework findContainingReferencedFramework(@Nullable final VirtualFile file) {
    if (file == null) {
      return null;
    }
    for (final AppleFramework framework : getReferencedFrameworks()) {
      if (framework.containsHeader(file)) {
        return framework;
      }
    }
    return null;
  }

  @Nullable
  public LocalFramework findWorkspaceFramework(@Nullable final String name) {
    if (name == null) {
      return null;
    }
    for (LocalFramework framework : getWorkspaceFrameworks()) {
      if (name.equals(framework.getName())) {
        return framework;
      }
    }
    return null;
  }

  @Nullable
  public AppleFramework findContainingWorkspaceFramework(@Nullable VirtualFile file) {
    if (file == null) {
      return null;
    }
    for (LocalFramework framework : getWorkspaceFrameworks()) {
      if (framework.containsHeader(file)) {
        return framework;
      }
    }
    return null;
  }

  /**
   * Reads the roots from the compiler settings of the given language, not from this class's
   * caches.
   */
  @NotNull
  public HeadersSearchRoots getAllConfigurationRoots(@Nullable OCResolveConfiguration resolveConfiguration,
                                                     @NotNull OCLanguageKind kind) {
    return resolveConfiguration == null
           ? HeadersSearchRoots.EMPTY
           : resolveConfiguration.getCompilerSettings(kind).getHeadersSearchRoots();
  }

  @NotNull
  public HeadersSearchRoots getConfigurationRoots(@Nullable final XCResolveConfiguration resolveConfiguration) {
    if (resolveConfiguration == null) {
      return HeadersSearchRoots.EMPTY;
    }
    // Configurations created after the last recompute are missing from the map and get EMPTY.
    final HeadersSearchRoots result = myConfigurationRootsCache.getValue().get(resolveConfiguration);
    return result != null ? result : HeadersSearchRoots.EMPTY;
  }


  @NotNull
  public Collection<VirtualFile> getSourceFiles() {
    // Every file that appears in any target's sources.
    return mySourceFilesCache.getValue().first.keySet();
  }

  @NotNull
  public Collection<VirtualFile> getSourceFilesByBuildConfiguration(@NotNull XCBuildConfiguration configuration) {
    return ContainerUtil.notNullize(mySourceFilesCache.getValue().second.get(configuration));
  }

  @NotNull
  public Collection<HeadersSearchRoot> getAllRoots() {
    return myAllRootsCache.getValue();
  }

  /**
   * True when some target containing the file lists it in a non-source build phase, such as
   * resources or copy files.
   */
  public boolean isFromNonSourceBuildPhase(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    List<PBXTarget> targets = getTargetsForFile(file, null);
    for (PBXTarget target : targets) {
      for (PBXBuildPhase phase : target.getBuildPhases()) {
        // Sources build phases are skipped; only the other phases count here
        if (phase instanceof PBXSourcesBuildPhase) {
          // Sources phases are skipped; only the other phases count here.
          continue;
        }
        for (PBXBuildFile buildFile : phase.getFiles()) {
          if (file.equals(buildFile.findFile())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @NotNull
  public <T extends PBXTarget> List<T> getTargets(@Nullable Class<T> targetClass) {
    return getTargets(null, targetClass);
  }

  @NotNull
  public <T extends PBXTarget> List<T> getTargets(@Nullable Comparator<PBXProjectFile> projectsSorter, @Nullable Class<T> targetClass) {
    // Targets come out grouped by project, in the sorted project order when a sorter is given.
    return CollectionsKt.flatMap(getAllProjects(projectsSorter), project -> project.findTargets(targetClass));
  }

  /**
   * At most one target per project, whatever findTarget returns for each.
   */
  @NotNull
  public <T extends PBXTarget> List<T> findTargets(@Nullable String name, @Nullable Class<T> targetClass) {
    List<T> result = new SmartList<T>();
    for (PBXProjectFile each : getAllProjects()) {
      ContainerUtil.addIfNotNull(result, each.findTarget(name, targetClass));
    }
    return Collections.unmodifiableList(result);
  }

  @NotNull
  public List<PBXNativeTarget> getExecutableTargets() {
    final List<PBXNativeTarget> targets = getTargets(PBXNativeTarget.class);
    final ArrayList<PBXNativeTarget> result = new ArrayList<PBXNativeTarget>(targets.size());
    for (PBXNativeTarget each : targets) {
      if (each.isExecutable()) {
        result.add(each);
      }
    }
    return Collections.unmodifiableList(result);
  }


  /**
   * Uses non-effective values.
   */
  @NotNull
  public <T extends PBXTarget> List<T> getTargetsForFile(@Nullable final VirtualFile file, @Nullable Class<T> targetClass) {
    return getTargetsForFile(file, targetClass, false);
  }

  @NotNull
  public <T extends PBXTarget> List<T> getTargetsForFile(@Nullable final VirtualFile file, @Nullable Class<T> targetClass, boolean effectiveValues) {
    return CollectionsKt.flatMap(getAllProjects(), each -> each.findTargetsByFile(file, targetClass, effectiveValues));
  }

  @NotNull
  public List<XCBuildConfiguration> getBuildsConfigurationsForFile(@Nullable VirtualFile sourceFile) {
    // Answers from the source files cache; an unknown or null file gives an empty list.
    List<XCBuildConfiguration> configurations = sourceFile != null ? mySourceFilesCache.getValue().first.get(sourceFile) : null;
    return configurations != null ? configurations : Collections.emptyList();
  }


  @NotNull
  public <T extends PBXTarget> List<XCBuildConfiguration> getConfigurations(@Nullable Class<T> targetClass) {
    return CollectionsKt.flatMap(getTargets(targetClass), PBXTarget::getBuildConfigurations);
  }

  @NotNull
  ImmutableCollection<XCResolveConfiguration> getXCResolveConfigurations() {
    // Every resolve configuration in the table, over all build configurations and destinations.
    return myResolveConfigurationsCache.getValue().getFirst().values();
  }

  @NotNull
  private ImmutableMap<DestinationPair, XCResolveConfiguration> getResolveConfigurationsMap(@NotNull XCBuildConfiguration buildConfiguration) {
    // Row of the table: destination pair to resolve configuration, empty for an unknown build
    // configuration.
    return myResolveConfigurationsCache.getValue().first.row(buildConfiguration);
  }

  @NotNull
  private ImmutableCollection<OCUnloadedResolveContext> getUnloadedContextsMap(@NotNull XCBuildConfiguration buildConfiguration) {
    // Guava multimap get, empty rather than null for unknown keys.
    return myResolveConfigurationsCache.getValue().second.get(buildConfiguration);
  }

  @NotNull
  public List<XCBuildConfiguration> getBuildConfigurations() {
    // May repeat a configuration shared by targets; enumerateResolveContexts skips repeats.
    return CollectionsKt.flatMap(getTargets(null), PBXTarget::getBuildConfigurations);
  }

  public static @Nullable @Contract("null -> null")
  XCBuildConfiguration getBuildConfigurationFor(@Nullable OCResolveConfiguration config) {
    return getBuildConfigurationFor(asXCResolveConfiguration(config));
  }

  public static @Nullable @Contract("null -> null")
  DestinationPair getDestinationPairFor(@Nullable OCResolveConfiguration config) {
    XCResolveConfiguration xcConfig = asXCResolveConfiguration(config);
    return xcConfig != null ? xcConfig.getDestinationPair() : null;
  }

  /**
   * Null maps to null, anything else to its build configuration.
   */
  public static @Nullable @Contract("null -> null; !null -> !null")
  XCBuildConfiguration getBuildConfigurationFor(@Nullable XCResolveConfiguration config) {
    return config != null ? config.getBuildConfiguration() : null;
  } // destinationPair != null

  public static boolean isEffectivePlatformEnabled() { return ourEffectivePlatformEnabled; }
  public static boolean isEffectivePlatformForceAll() { return ourEffectivePlatformForceAll; }

  @ApiStatus.Internal
  public static void setEffectivePlatformEnabled(final Boolean requestedValue) {
    // A null request resets to the registry value. Cached resolve configurations rebuild only on
    // the next tracker change.
    ourEffectivePlatformEnabled = requestedValue != null ? requestedValue : Registry.is("appcode.resolve.effective.platform", true);
  }

  @ApiStatus.Internal
  public static void setEffectivePlatformForceAll(final boolean requestedValue) { ourEffectivePlatformForceAll = requestedValue; }

  /**
   * Interning: under the store lock, an equal destination pair for the same build configuration
   * returns the instance made before, so recomputed caches keep object identity.
   */
  private @NotNull XCResolveConfiguration createResolveConfiguration(@NotNull XCBuildConfiguration mpBuildConfig,
                                                                    @NotNull DestinationPair destinationPair) {
    final Map<DestinationPair, XCResolveConfiguration> map;

    synchronized (myResolveConfigStore) {
      map = myResolveConfigStore.computeIfAbsent(mpBuildConfig, cfg -> new THashMap<>());
      return map.computeIfAbsent(destinationPair,
                                 dp -> new XCResolveConfiguration(mpBuildConfig, dp.getSdk(), dp.getArchitecture()));
    }
  }

  /**
   * For each build configuration: no SDK/architecture pairs give one configuration for
   * DestinationPair.EMPTY. Otherwise each pair becomes a resolve configuration if its SDK platform
   * loads and its architecture passes the optional filter, and an unloaded context if not.
   * Example: simulator arm64 and x86_64, filter keeping arm64, give one of each.
   */
  private @NotNull Pair<ImmutableTable<XCBuildConfiguration, DestinationPair, XCResolveConfiguration>, ImmutableMultimap<XCBuildConfiguration, OCUnloadedResolveContext>> collectResolveConfigurations() {
    XCUnloadedResolveContextsSettings.Holder unloadedSettings = XCUnloadedResolveContextsSettings.getInstance(myProject).getState();
    ImmutableSetMultimap.Builder<XCBuildConfiguration, OCUnloadedResolveContext> unloaded = ImmutableSetMultimap.builder();
    ImmutableTable.Builder<XCBuildConfiguration, DestinationPair, XCResolveConfiguration> configs = ImmutableTable.builder();

    enumerateResolveContexts((buildConfig, sdkArchs) -> {
      if (sdkArchs.isEmpty()) {
        configs.put(buildConfig, DestinationPair.EMPTY, createResolveConfiguration(buildConfig, DestinationPair.EMPTY));
        return;
      }

      for (Map.Entry<AppleSdk, Collection<ArchitectureValue>> sdkArchEntry : sdkArchs.asMap().entrySet()) {
        AppleSdk sdk = sdkArchEntry.getKey();
        ImmutableCollection<ArchitectureValue> supportedArchs = (ImmutableCollection<ArchitectureValue>)sdkArchEntry.getValue();
        // Platform-level switch: an SDK whose platform is not loaded turns all its architectures
        // into unloaded contexts.
        boolean sdkShouldBeLoaded = unloadedSettings.loadedSdks.shouldLoad(sdk.getPlatformType());
        // Null means no architecture restriction; it is only computed when the SDK loads and
        // restrictArchs is on.
        Collection<ArchitectureValue> loadableArchs = sdkShouldBeLoaded && unloadedSettings.restrictArchs ? unloadedSettings.loadedArchs.getArchsToLoad(
          supportedArchs.asList()) : null;

        for (ArchitectureValue arch : supportedArchs) {
          if (sdkShouldBeLoaded && (loadableArchs == null || loadableArchs.contains(arch))) {
            DestinationPair destinationPair = new DestinationPair(sdk, arch);
            configs.put(buildConfig, destinationPair, createResolveConfiguration(buildConfig, destinationPair));
          }
          else {
            unloaded.put(buildConfig, new XCUnloadedResolveContext(buildConfig, sdk, arch));
          }
        }
      }
    });

    return Pair.create(configs.build(), unloaded.build());
  }

  private @NotNull Map<String, XCResolveConfiguration> collectResolveConfigurationsById() {
    // Indexes every resolve configuration by its unique id.
    return ContainerUtil.newMapFromValues(getXCResolveConfigurations().iterator(), XCResolveConfiguration::getUniqueId);
  }

  /**
   * Requires read access. Visits each distinct build configuration once and hands the consumer its
   * SDK/architecture pairs. With the effective platform on, the pairs come from the first
   * compatible run configuration type's destinations, falling back to the app type. The set
   * multimap drops repeated pairs.
   */
  public void enumerateResolveContexts(@NotNull BiConsumer<XCBuildConfiguration, ImmutableMultimap<AppleSdk, ArchitectureValue>> consumer) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    List<AppCodeRunConfigurationType> configurationTypes = AppCodeRunConfigurationType.getConfigurationTypes();
    Set<XCBuildConfiguration> processedConfigs = new HashSet<>();
    for (XCBuildConfiguration buildConfig : getBuildConfigurations()) {
      if (!processedConfigs.add(buildConfig)) continue;

      ImmutableMultimap.Builder<AppleSdk, ArchitectureValue> sdkArchs = ImmutableSetMultimap.builder();

      if (isEffectivePlatformEnabled()) {
        PBXTarget target = buildConfig.getTarget();
        // Every enumerated build configuration must belong to a target.
        assert target != null;

        AppCodeRunConfigurationType configurationType =
          ContainerUtil.find(configurationTypes, type -> type.isCompatibleWith(target)
          );
        // fall back to the application run configuration type
        if (configurationType == null) {
          // Falls back to the application run configuration type when none is compatible.
          configurationType = AppCodeAppRunConfigurationType.getInstance();
        }

        List<BuildDestination> destinations = configurationType.getHelper(getProject()).getDestinations(buildConfig);

        for (BuildDestination destination : destinations) {
          sdkArchs.putAll(destination.getSdk(), destination.getResolveArchitectures());
        }

        // Adds extra SDKs only when regular destinations exist and a base SDK is set. Simulator
        // SDKs get simulator build architectures derived from the valid ones. Only architectures
        // matching the platform's simulator kind, plus universal, are kept.
        if (isEffectivePlatformForceAll() && !destinations.isEmpty()) {
          XCBuildSettings buildSettings = XCBuildSettings.getRawBuildSettings(buildConfig);
          AppleSdk baseSdk = buildSettings.getBaseSdk();
          if (baseSdk != null) {
            List<ArchitectureValue> validArchs = buildSettings.getValidArchitectureBuildSetting().getArchitectures().asList();
            AppCodeBuildConfigurationHelper
                              .getAvailableSdksForSupportedPlatforms(buildConfig, baseSdk)
                              .forEach(sdk -> {
              ApplePlatform platform = sdk.getPlatform();
              List<ArchitectureValue> archs = platform.isSimulator() ? ArchitectureValues.getSimulatorBuildArchs(validArchs).asList() : validArchs;
              archs = ContainerUtil.filter(archs, arch -> platform.isSimulator() == arch.isSimulatorArch() || arch == ArchitectureValue.universal);
              sdkArchs.putAll(sdk, archs);
            });
          }
        }
      }

      consumer.accept(buildConfig, sdkArchs.build());
    }
  }

  /**
   * Returns the value for the key, or else the first value in the row. Example: a null or
   * unmatched pair picks the first destination; an empty row gives null.
   */
  private static <K, V> @Nullable V getOrFirstValue(@NotNull Map<?, V> row, @Nullable K key) {
    V ret = key != null ? row.get(key) : null;
    return ret != null ? ret : ContainerUtil.getFirstItem(row.values());
  }

  /**
   * Prefers the destination of the selected resolve configuration, then the active execution
   * target's SDK and run architecture, and else the first configuration of the build
   * configuration.
   */
  private XCResolveConfiguration getResolveConfigurationImpl(@NotNull XCBuildConfiguration buildConfig) {
    OCResolveConfiguration current = OCWorkspaceRunConfigurationListener.getSelectedResolveConfiguration(getProject());
    DestinationPair currentPair = getDestinationPair(current);
    if (currentPair == null) {
      ExecutionTarget target = ExecutionTargetManager.getInstance(getProject()).getActiveTarget();
      BuildDestination destination = AppCodeExecutionTarget.getDestination(target);
      if (destination != null) {
        currentPair = new DestinationPair(destination.getSdk(), destination.getRunArchitecture());
      }
    }

    return getOrFirstValue(getResolveConfigurationsMap(buildConfig), currentPair);
  }

  private static @Nullable @Contract("null -> null") DestinationPair getDestinationPair(@Nullable OCResolveConfiguration config) {
    if (config == null) return null;
    XCResolveConfiguration xcResolveConfiguration = asXCResolveConfiguration(config);
    return xcResolveConfiguration != null ? xcResolveConfiguration.getDestinationPair() : null;
  }

  public @Nullable XCResolveConfiguration getConfigurationById(@NotNull String uniqueId) {
    return myResolveConfigurationsByIdCache.getValue().get(uniqueId);
  }

  /**
   * Matches on the destination's run architecture, not its resolve architectures.
   */
  public static @Nullable OCResolveConfiguration getResolveConfiguration(@NotNull XCBuildConfiguration buildConfig,
                                                                         @NotNull BuildDestination destination) {
    return asOCResolveConfiguration(getResolveConfiguration(buildConfig, new DestinationPair(destination.getSdk(), destination.getRunArchitecture())));
  }

  public static @Nullable XCResolveConfiguration getResolveConfiguration(@NotNull XCBuildConfiguration config,
                                                                         @Nullable DestinationPair destinationPair) {
    // Finds this class through the configuration's project; an unmatched pair falls back to the
    // first entry.
    return getOrFirstValue(getInstance(config.getProject()).getResolveConfigurationsMap(config), destinationPair);
  }

  /**
   * Keeps the same destination pair as the given configuration while switching build
   * configuration, falling back to the first one.
   */
  public static @Nullable @Contract("_, null -> null") OCResolveConfiguration findSimilarResolveConfigurationFor(@Nullable OCResolveConfiguration resolveConfiguration,
                                                                                                                 @Nullable XCBuildConfiguration buildConfig) {
    if (buildConfig == null) return null;
    return asOCResolveConfiguration(getResolveConfiguration(buildConfig, getDestinationPair(resolveConfiguration)));
  }

  public static @Nullable OCResolveConfiguration findSimilarResolveConfigurationFor(@NotNull OCResolveConfiguration resolveConfiguration,
                                                                                    @NotNull PBXTarget target) {
    // Moves to the target's configuration that corresponds to the given one, keeping the
    // destination pair.
    return findSimilarResolveConfigurationFor(resolveConfiguration, target.findSimilarOfPreferredConfiguration(getBuildConfigurationFor(resolveConfiguration)));
  }

  public static @NotNull Collection<OCResolveConfiguration> getAllResolveConfigurationsFor(@NotNull XCBuildConfiguration buildConfig) {
    return getInstance(buildConfig.getProject()).getAllResolveConfigurations(buildConfig);
  }

  public @NotNull Collection<OCResolveConfiguration> getAllResolveConfigurations(@NotNull XCBuildConfiguration mpBuildConfig) {
    // Converted through the synchronizer, in the row's destination order.
    return ContainerUtil.map(getResolveConfigurationsMap(mpBuildConfig).values(), myOCWorkspaceSynchronizer::asOCResolveConfiguration);
  }

  /**
   * Static conversions go through the instance of the configuration's own project.
   */
  private static @Nullable @Contract("null -> null") XCResolveConfiguration asXCResolveConfiguration(@Nullable OCResolveConfiguration config) {
    if (config == null) return null;
    final XcodeMetaData data = getInstance(config.getProject());
    return data.myOCWorkspaceSynchronizer.asXCResolveConfiguration(config);
  }

  static @Nullable @Contract("null -> null") OCResolveConfiguration asOCResolveConfiguration(@Nullable XCResolveConfiguration config) {
    if (config == null) return null;
    final XcodeMetaData data = getInstance(config.getProject());
    return data.myOCWorkspaceSynchronizer.asOCResolveConfiguration(config);
  }

  public static @Nullable @Contract("null -> null") XCBuildSettings getBuildSettings(@Nullable OCResolveConfiguration config) {
    if (config == null) return null;
    final XcodeMetaData data = getInstance(config.getProject());
    final XCResolveConfiguration xcConfig = data.myOCWorkspaceSynchronizer.asXCResolveConfiguration(config);
    return xcConfig != null ? xcConfig.getBuildSettings() : null;
  }

  public static @Nullable @Contract("null -> null; !null -> !null") XCBuildSettings getBuildSettings(@Nullable XCResolveConfiguration config) {
    return config != null ? config.getBuildSettings() : null;
  }

  public static @Nullable @Contract("null -> null") PBXTarget getTargetFor(@Nullable OCResolveConfiguration config) {
    final XCBuildConfiguration buildConfig = getBuildConfigurationFor(config);
    return buildConfig != null ? buildConfig.getTarget() : null;
  }

  public static @Nullable @Contract("null -> null") PBXTarget getTargetFor(@Nullable XCResolveConfiguration config) {
    final XCBuildConfiguration buildConfig = getBuildConfigurationFor(config);
    return buildConfig != null ? buildConfig.getTarget() : null;
  }

  public Set<AppleSdk> getSdks() {
    return myWorkspaceSdksCache.getValue();
  }

  public boolean shouldUseDerivedBuildLocation() {
    // Anything but an explicit TRUE, including null, uses the derived location.
    return Boolean.TRUE != getBuildLocationSettings().isDeterminedByTarget();
  }

  public boolean shouldUseLegacyBuildSystem() {
    // Without a workspace the default build system type decides; only Original counts as legacy.
    XCWorkspaceFile workspaceFile = getWorkspaceFile();
    XcodeBuildSystemType buildSystemType = workspaceFile != null
                                           ? workspaceFile.getBuildSystemType()
                                           : XcodeBuildSystemType.defaultBuildSystemType();

    return XcodeBuildSystemType.Original == buildSystemType;
  }

  public @Nullable
  File getWorkspaceDerivedDataDir() {
    return getBuildLocationSettings().getWorkspaceDerivedDataDir(this);
  }

  /**
   * Uses the common build directory; the products path is a fallback only for a custom location.
   */
  public @Nullable
  File getDerivedBuildOrProductsDir() {
    BuildLocation settings = getBuildLocationSettings();
    File result = settings.getCommonBuildDirectory(this);
    if (result == null && settings.getType() == BuildLocation.Type.CUSTOM_LOCATION) {
      result = settings.getProductsPath(this);
    }

    return result;
  }

  public @Nullable
  File getDerivedProductsBuildDir() {
    return getBuildLocationSettings().getProductsPath(this);
  }

  public @Nullable
  File getDerivedIntermediatesBuildDir() {
    return getBuildLocationSettings().getIntermediatesPath(this);
  }

  /**
   * Workspace settings win unless they are missing or defer to the app preferences; then the
   * Xcode-wide location is used.
   */
  public @NotNull
  BuildLocation getBuildLocationSettings() {
    BuildLocation result = null;
    XCWorkspaceFile workspace = getWorkspaceFile();
    if (workspace != null) {
      result = workspace.getBuildLocationSettings();
    }
    if (result == null || result.getType() == BuildLocation.Type.USE_APP_PREFERENCES) {
      result = XcodeEx.getBuildLocation();
    }

    return result;
  }

  @Override
  public @Nullable BuildLocationPaths getDerivedBuildLocationPaths() {
    // Null when targets determine their own build location.
    return shouldUseDerivedBuildLocation() ? getBuildLocationSettings().new Holder(this) : null;
  }

  public @NotNull
  File getDerivedDataDir() {
    return getDerivedDataLocation().getDerivedDataPath(this);
  }

  public @NotNull
  File getDerivedDataSubFile(@NotNull String child) {
    return new File(getDerivedDataDir(), child);
  }

  /**
   * Workspace derived data settings win unless missing or DEFAULT; then the Xcode-wide setting is
   * used.
   */
  public @NotNull
  DerivedDataLocation getDerivedDataLocation() {
    DerivedDataLocation result = null;
    XCWorkspaceFile workspace = getWorkspaceFile();
    if (workspace != null) {
      result = workspace.getDerivedDataLocationSettings();
    }
    if (result == null || result.getType() == DerivedDataLocation.Type.DEFAULT) {
      result = XcodeEx.getDerivedDataLocation();
    }

    return result;
  }

  private static <E> void addToBuilderIfNotNull(@NotNull ImmutableCollection.Builder<E> builder, @Nullable E element) {
    if (element != null) {
      builder.add(element);
    }
  }

  /**
   * Adds the workspace derived data, products and intermediates directories, skipping any that are
   * null.
   */
  private @NotNull
  <T extends ImmutableCollection.Builder<File>> T addProjectBuildDirs(@NotNull T builder) {
    addToBuilderIfNotNull(builder, getWorkspaceDerivedDataDir());
    addToBuilderIfNotNull(builder, getDerivedProductsBuildDir());
    addToBuilderIfNotNull(builder, getDerivedIntermediatesBuildDir());

    return builder;
  }

  public @NotNull
  Collection<File> getProjectBuildDirs() {
    // ImmutableSet collapses equal directories.
    return addProjectBuildDirs(ImmutableSet.builderWithExpectedSize(PROJECT_BUILD_DIR_COUNT)).build();
  }

  /**
   * Adds OBJROOT and SYMROOT of every resolve configuration, then the project build directories.
   * Example: 4 configurations give a size hint of 3 + 2 × 4 = 11 before repeats collapse.
   */
  public @NotNull
  Collection<File> getAllBuildDirs() {
    Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    ImmutableCollection.Builder<File> allDirs = ImmutableSet.builderWithExpectedSize(PROJECT_BUILD_DIR_COUNT + 2 * configurations.size());

    for (XCResolveConfiguration config : configurations) {
      XCBuildSettings settings = config.getBuildSettings();
      addToBuilderIfNotNull(allDirs, settings.getBuildSetting("OBJROOT").getAbsoluteFile());
      addToBuilderIfNotNull(allDirs, settings.getBuildSetting("SYMROOT").getAbsoluteFile());
    }

    return addProjectBuildDirs(allDirs).build();
  }

  /**
   * Starts from the base state; null flags are not written, so they stay unset after reload.
   */
  @Override
  public Element getState() {
    final Element state = getBaseState().createElement();

    final String file = getProjectOrWorkspaceFilePath();
    if (file != null) {
      state.setAttribute("PROJECT_FILE", file);
    }
    writeBooleanAttributeValue(state, "SHOW_WORKSPACE_NOTIFICATIONS", myShouldShowWorkspaceNotifications);
    writeBooleanAttributeValue(state, "COCOAPODS_PROJECT_EXCLUDED", myCocoaPodsProjectExcluded);
    writeBooleanAttributeValue(state, "BUCK_OUT_EXCLUDED", myBuckOutExcluded);
    return state;
  }

  /**
   * Does nothing for projects that do not load a workspace. Before initialization it loads without
   * roots updates; afterwards it reloads in a write action with roots updates. Neither path checks
   * base SDKs.
   */
  @Override
  public void loadState(@NotNull Element state) {
    if (!shouldLoadWorkspaceForProject()) {
      return;
    }

    loadBaseState(CidrWorkspace.State.loadStateElement(state));

    String file = state.getAttributeValue("PROJECT_FILE");
    if (file != null) {
      setProjectOrWorkspaceFile(file);
    }
    myShouldShowWorkspaceNotifications = readBooleanAttributeValue(state, "SHOW_WORKSPACE_NOTIFICATIONS");
    myCocoaPodsProjectExcluded = readBooleanAttributeValue(state, "COCOAPODS_PROJECT_EXCLUDED");
    myBuckOutExcluded = readBooleanAttributeValue(state, "BUCK_OUT_EXCLUDED");

    if (!isInitialized()) {
      loadWorkspaceAndProjects(false, false);
    }
    else {
      WriteAction.run(() -> loadWorkspaceAndProjects(true, false));
    }
  }

  /**
   * A missing attribute gives null; Boolean.valueOf turns anything other than "true" (any case)
   * into false.
   */
  @Nullable
  private static Boolean readBooleanAttributeValue(@NotNull Element state, @NonNls @NotNull String attname) {
    final String value = state.getAttributeValue(attname);
    return value == null ? null : Boolean.valueOf(value);
  }

  private static void writeBooleanAttributeValue(@NotNull Element state, @NonNls @NotNull String attname, @Nullable Boolean value) {
    if (value != null) {
      state.setAttribute(attname, value.toString());
    }
  }

  /**
   * Expires the previous save error, then reports every project file that failed, with a singular
   * or plural message.
   */
  public void save() {
    @NonNls final String notificationKey = "save";
    expireNotifications(notificationKey);

    final List<String> failedToSavePaths = tryToSave();
    if (failedToSavePaths.isEmpty()) return;

    final StringBuilder builder = new StringBuilder();
    for (String each : failedToSavePaths) {
      builder.append("\n\t").append(each);
    }

    final @Nls(capitalization = Nls.Capitalization.Sentence) String message;
    if (failedToSavePaths.size() > 1) {
      message = AppCodeBundle.message("notification.content.project.files.cannot.be.saved", builder);
    }
    else {
      message = AppCodeBundle.message("notification.content.project.file.cannot.be.saved", builder);
    }
    showError(notificationKey, AppCodeBundle.message("notification.title.error.writing.file"), message, null);
  }

  /**
   * Saves every project, collecting failed pbxproj paths instead of stopping. The saving flag
   * covers all writes and is reset in finally.
   */
  private List<String> tryToSave() {
    final List<String> failedToSavePaths = new ArrayList<>();

    isSavingProjects = true;
    try {
      for (PBXProjectFile each : getAllProjects()) {
        try {
          each.save();
        }
        catch (IOException e) {
          OCLog.LOG.info(e);
          failedToSavePaths.add(each.getPBXProjFile().getPath());
        }
      }
    }
    finally {
      isSavingProjects = false;
    }
    return failedToSavePaths;
  }

  /**
   * Nothing to do when no file changed and no missing file appeared. Otherwise a background task
   * waits for the dispatch thread, where load requires reloads to run.
   */
  private void reloadProjects(@NotNull List<XCLoadable> changedFiles, boolean missingFilesChanged) {
    if (changedFiles.isEmpty() && !missingFilesChanged) {
      return;
    }
    myReloadsQueue.run(new Task.Backgroundable(myProject, AppCodeBundle.message("reloading.xcode.projects"), false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        ApplicationManager.getApplication().invokeAndWait(() -> forceReloadProjects(changedFiles, missingFilesChanged));
      }
    });
  }

  @TestOnly
  public void forceReloadProjects() {
    // Reloads every parsed loadable, without missing-file handling.
    forceReloadProjects(new ArrayList<>(myParsedProjectFiles.values()), false);
  }

  /**
   * Runs in a write action: tells test listeners, reloads with change tracking, then fires
   * workspaceChanged with the reentrancy flag set. The first four flags are always true; the fifth
   * comes from the collected changes.
   */
  private void forceReloadProjects(@NotNull List<XCLoadable> changedFiles, boolean missingFilesChanged) {
    ApplicationManager.getApplication().runWriteAction((Runnable)() -> {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        XcodeProjectTestListener testListener = myProject.getMessageBus().syncPublisher(XcodeProjectTestListener.TOPIC);
        if (missingFilesChanged) {
          testListener.missingFilesWillReload();
        }
        if (!changedFiles.isEmpty()) {
          testListener.projectWillReload(ContainerUtil.map(changedFiles, XCLoadable::getLoadableRootFile));
        }
      }

      final ProjectFilesChanges changes = new ProjectFilesChanges();
      loadWorkspaceAndProjects(changedFiles, changes, true, true);
      isReloadingProjects = true;
      try {
        myXcodeTrackers.workspaceChanged(new XcodeProjectEventImpl(true, true, true, true, changes.areBuildSettingsChanged()));
      }
      finally {
        isReloadingProjects = false;
      }
    });
  }

  /**
   * Requires read access. A target is listed once if any of its configurations lacks a base SDK in
   * the raw settings; the list is sorted by target name.
   */
  @NotNull
  public ArrayList<Pair<PBXProjectFile, PBXTarget>> collectTargetsWithoutBaseSDK() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final ArrayList<Pair<PBXProjectFile, PBXTarget>> targetList = new ArrayList<>();
    for (PBXProjectFile pbxProject : getAllProjects()) {
      for (PBXTarget target : pbxProject.getTargets(null)) {
        for (XCBuildConfiguration configuration : target.getBuildConfigurations()) {
          if (XCBuildSettings.getRawBuildSettings(configuration).getBaseSdk() == null) {
            targetList.add(Pair.create(pbxProject, target));
            break;
          }
        }
      }
    }

    targetList.sort(Comparator.comparing(p -> p.second.getName()));
    return targetList;
  }

  @NotNull
  public String getModuleCachePath() {
    return getDerivedDataSubFile("ModuleCache.noindex").getAbsolutePath();
  }


  /**
   * Each link description is the index into the captured list; a non-numeric description parses to
   * -1 and is ignored. With nothing to report, an earlier warning is expired.
   */
  private void checkTargetsValidity() {
    final ArrayList<Pair<PBXProjectFile, PBXTarget>> targetList = collectTargetsWithoutBaseSDK();
    if (!targetList.isEmpty()) {
      final HtmlBuilder contents = new HtmlBuilder();
      contents.append(AppCodeBundle.message("some.targets.do.not.have.their.base.sdk.configured.properly"));
      contents.br();
      for (int i = 0; i < targetList.size(); i++) {
        final Pair<PBXProjectFile, PBXTarget> p = targetList.get(i);
        contents.br();
        contents.appendLink(Integer.toString(i), AppCodeBundle.message("configure.0", p.second.getName()));
      }
      final Notification notification =
        NOTIFICATION_GROUP.createNotification("", contents.toString(), NotificationType.WARNING, new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            final int idx = StringUtil.parseInt(event.getDescription(), -1);
            if (idx >= 0) {
              final Pair<PBXProjectFile, PBXTarget> p = targetList.get(idx);
              XCShowProjectSettingsAction.showSettings(myProject, p.first, p.second);
            }
          }
        });
      showNotification("no-base-sdk", notification);
    }
    else {
      expireNotifications("no-base-sdk");
    }
  }

  private boolean shouldShowWorkspaceNotifications() {
    // Unset counts as enabled; only an explicit false turns suggestions off.
    return myShouldShowWorkspaceNotifications == null || myShouldShowWorkspaceNotifications == Boolean.TRUE;
  }

  /**
   * Without a platform the variant is just the configuration name. Otherwise it is the SDK's short
   * name plus " [arch]" when an architecture is known, with the configuration name second.
   * Example: architecture id "arm64" adds " [arm64]".
   */
  @NotNull
  public static OCVariant createVariant(@NotNull XCBuildConfiguration buildConfiguration,
                                        @Nullable AppleSdk sdk,
                                        @Nullable ArchitectureValue architecture) {
    final String name = buildConfiguration.getName();

    final ApplePlatform platform = sdk != null ? sdk.getPlatform() : null;
    if (platform == null) {
      return new OCVariant(name);
    }
    else {
      final @NlsSafe String archInfo = architecture != null ? String.format(" [%s]", architecture.getId()) : "";
      return new OCVariant(sdk.getShortDisplayName() + archInfo, name);
    }
  }

  @NotNull
  @Nls
  public static String getTargetName(@Nullable PBXTarget target) {
    return target != null ? target.getDisplayName() : AppCodeBundle.message("xcode.target.unknown");
  }

  @Override
  public boolean ensureFilesWritable(VirtualFile @NotNull ... files) {
    return ReadonlyStatusHandler.ensureFilesWritable(myProject, files);
  }

  /**
   * For references in a group named "Products", tries the active configuration moved to the target
   * that produces the reference; otherwise returns the active configuration, possibly null.
   */
  @Nullable
  @Override
  public BuildSettingsProvider getPreferredBuildSettingsProvider(@NotNull final PBXReference reference) {
    final BuildConfiguration activeConfiguration = BuildConfigurationManager.getInstance(myProject).getSelectedConfiguration();
    if (reference.getParent() != null && "Products".equals(reference.getParent().getName())) {
      final BuildSettingsProvider provider = findTargetSettingsProvider(reference, activeConfiguration);
      if (provider != null) {
        return provider;
      }
    }

    return activeConfiguration;
  }

  @Nullable
  private static BuildSettingsProvider findTargetSettingsProvider(@NotNull final PBXReference reference,
                                                                  @Nullable final BuildConfiguration activeConfiguration) {
    // Finds the native target whose product reference is this reference; the cast holds because
    // only native targets are searched.
    PBXTarget target = ContainerUtil
      .find(reference.getFile().getTargets(PBXNativeTarget.class),
            given -> reference.equals(((PBXNativeTarget)given).getProductReference()));
    return (activeConfiguration != null && target != null) ? activeConfiguration.getWithTarget(target, false) : null;
  }

  /**
   * Invalidates includes of changed files, decodes bits 1, 2, 4, 8 and 16 into the five event
   * flags in order, and fires the event. Projects that disappear or appear meanwhile update the
   * symbol tables. Example: changes = 5 sets only the first and third flags.
   */
  @Override
  public void fireProjectChangedNotifications(@NotNull Notifications notifications) {
    if (notifications.getChangedFiles() != null && !myProject.isDefault()) {
      FileSymbolTablesCache.getInstance(myProject).invalidateDirtyIncludes(notifications.getChangedFiles());
    }

    // Snapshot taken before the event, because listeners may reload and replace the project list.
    final Set<PBXProjectFile> projectsBefore = new HashSet<>(getAllProjects());
    XcodeProjectEvent event = new XcodeProjectEventImpl((notifications.getChanges() & 1) == 1,
                                                        (notifications.getChanges() & 2) == 2,
                                                        (notifications.getChanges() & 4) == 4,
                                                        (notifications.getChanges() & 8) == 8,
                                                        (notifications.getChanges() & 16) == 16);
    myXcodeTrackers.workspaceChanged(event);
    final Set<PBXProjectFile> projectsAfter = new HashSet<>(getAllProjects());

    Set<PBXProjectFile> removedProjects = new HashSet<>(projectsBefore);
    removedProjects.removeAll(projectsAfter);
    for (PBXProjectFile projectFile : removedProjects) {
      AppCodeFileSymbolTablesCacheUtil.removeLinkedProject(projectFile);
    }

    projectsAfter.removeAll(projectsBefore);
    for (PBXProjectFile projectFile : projectsAfter) {
      AppCodeFileSymbolTablesCacheUtil.addLinkedProject(projectFile);
    }

    final Set<PBXReference> changedReferences = notifications.getChangedReferences();
    // Roots are updated only when some changed reference matters for them.
    if (changedReferences != null && ContainerUtil.exists(changedReferences, XcodeRootsCollector::shouldUpdateRootsFor)) {
      updateContentRootsBlocking();
    }
    // Clears the resolve cache and then saves the changed projects back to disk.
    ResolveCache.getInstance(myProject).clearCache(true);
    save();
  }

  @TestOnly
  @NotNull
  public List<RealFramework> getConfigurationFrameworks(@NotNull XCBuildConfiguration config) {
    // Uses the build configuration's current resolve configuration, as getResolveConfigurationImpl
    // chooses it.
    return getConfigurationFrameworks(getResolveConfigurationFor(config));
  }

  @TestOnly
  @NotNull
  public static XCBuildSettings getBuildSettings(@NotNull XCBuildConfiguration config) {
    return Objects.requireNonNull(getInstance(config.getProject()).getResolveConfigurationImpl(config)).getBuildSettings();
  }

  @TestOnly
  @NotNull
  public HeadersSearchRoots getAllConfigurationRoots(@NotNull XCBuildConfiguration config, @NotNull OCLanguageKind languageKind) {
    return getAllConfigurationRoots(getResolveConfigurationFor(config), languageKind);
  }

  @TestOnly
  @NotNull
  public static OCResolveConfiguration getResolveConfigurationFor(@NotNull XCBuildConfiguration config) {
    // Throws when the build configuration has no resolve configuration to convert.
    return Objects.requireNonNull(asOCResolveConfiguration(getInstance(config.getProject()).getResolveConfigurationImpl(config)));
  }

  @TestOnly
  @NotNull
  public OCResolveConfiguration createMockResolveConfiguration(@NotNull XCBuildConfiguration buildConfig,
                                                               @Nullable AppleSdk sdk,
                                                               @Nullable ArchitectureValue architecture) {
    // Registered with the synchronizer so asOCResolveConfiguration can convert it.
    XCResolveConfiguration configuration = new XCResolveConfiguration(buildConfig, sdk, architecture);
    myOCWorkspaceSynchronizer.addMockConfiguration(configuration);

    return Objects.requireNonNull(asOCResolveConfiguration(configuration));
  }

  /**
   * Serves unloaded resolve contexts. The no-argument instance builds a per-project view for each
   * call. A view over a project that is not initialized reports ready and has no contexts.
   */
  public static final class Unloaded implements OCUnloadedResolveContextsManager {
    @Nullable
    private final XcodeMetaData myMetaData;

    /** The extension instance: it looks at the project each question names. */
    public Unloaded() {
      myMetaData = null;
    }

    @SuppressWarnings("AssignmentToNull")
    public Unloaded(@NotNull Project project) {
      final XcodeMetaData metaData = XcodeMetaData.getInstance(project);
      myMetaData = metaData.isInitialized() ? metaData : null;
    }

    @Override
    public boolean isReady(@NotNull Project project) {
      return new Unloaded(project).isReady();
    }

    @NotNull
    @Override
    public List<OCUnloadedResolveContext> getAllUnloadedContexts(@NotNull Project project) {
      return new Unloaded(project).getAllUnloadedContexts();
    }

    @NotNull
    @Override
    public List<OCUnloadedResolveContext> getAllUnloadedContextsForFile(@NotNull Project project, @NotNull VirtualFile sourceFile) {
      return new Unloaded(project).getAllUnloadedContextsForFile(sourceFile);
    }

    /**
     * Ready when not initialized, or when no OC workspace synchronization is running.
     */
    public boolean isReady() {
      return myMetaData == null || !myMetaData.isSynchronizingOCWorkspace();
    }

    @NotNull
    public List<OCUnloadedResolveContext> getAllUnloadedContexts() {
      // Every unloaded context from the resolve configurations cache, over all build
      // configurations.
      final List<OCUnloadedResolveContext> result = myMetaData != null
        ? myMetaData.myResolveConfigurationsCache.getValue().second.values().asList()
        : ContainerUtil.emptyList();

      return result;
    }

    @NotNull
    public List<OCUnloadedResolveContext> getAllUnloadedContextsForFile(@NotNull VirtualFile sourceFile) {
      // Unloaded contexts of every build configuration that compiles the file.
      final List<OCUnloadedResolveContext> result = myMetaData != null
        ? ContainerUtil.immutableList(CollectionsKt.flatMap(myMetaData.getBuildsConfigurationsForFile(sourceFile), myMetaData::getUnloadedContextsMap))
        : ContainerUtil.emptyList();

      return result;
    }

  }

  /**
   * Immutable snapshot of one load: the workspace, the projects it names directly, and all
   * projects including linked ones.
   */
  private static final class WorkspaceState {
    @Nullable
    final XCWorkspaceFile myWorkspaceFile;
    @NotNull
    final List<PBXProjectFile> myWorkspaceProjects;
    @NotNull
    final List<PBXProjectFile> myAllProjects;

    private
    WorkspaceState(@Nullable XCWorkspaceFile workspaceFile, @NotNull List<PBXProjectFile> workspaceProjects, @NotNull List<PBXProjectFile> allProjects) {
      myWorkspaceFile = workspaceFile;
      myWorkspaceProjects = workspaceProjects;
      myAllProjects = allProjects;
    }

    @NotNull
    static WorkspaceState empty() {
      return new WorkspaceState(null, Collections.<PBXProjectFile>emptyList(), Collections.<PBXProjectFile>emptyList());
    }

    public boolean isEmpty() {
      // True only when no workspace and no projects were loaded, as in empty().
      return myWorkspaceFile == null && myWorkspaceProjects.isEmpty() && myAllProjects.isEmpty();
    }
  }
}

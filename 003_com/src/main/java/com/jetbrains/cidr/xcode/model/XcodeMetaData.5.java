package com.jetbrains.cidr.xcode.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableTable;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContext;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.xcode.frameworks.DestinationPair;
import com.jetbrains.cidr.xcode.frameworks.LocalFramework;

import gnu.trove.THashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kotlin.collections.CollectionsKt;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "XcodeMetaData", storages = @Storage("xcode.xml"))
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace
{
  /**
   * Replaced as a whole and read through a volatile field, so each getter sees one consistent
   * snapshot of the workspace file and its project lists, never a mix of old and new parts.
   */
  @NotNull
  private volatile WorkspaceState myWorkspaceState = WorkspaceState.empty();

  /**
   * Keys are lower-cased on both put and remove, so a notification key matches regardless of
   * letter case.
   */
  @NotNull
  private final ConcurrentMap<Object, Notification> myActiveNotifications = new ConcurrentHashMap<>();
  /**
   * ConcurrencyUtil.once makes the warning show at most once per instance, even when several
   * threads report the unsupported package at the same time.
   */
  private final Runnable mySpmNotSupportedNotification = ConcurrencyUtil.once(this::doShowNotificationSwiftPackageManagerNotSupported);
  private final CachedValue<Map<XCResolveConfiguration, List<RealFramework>>> myConfigurationFrameworksCache;
  private final CachedValue<Pair<Map<VirtualFile, List<XCBuildConfiguration>>, Map<XCBuildConfiguration, List<VirtualFile>>>> mySourceFilesCache;
  private final CachedValue<Collection<LocalFramework>> myWorkspaceFrameworksCache;
  private final CachedValue<Pair<ImmutableTable<XCBuildConfiguration, DestinationPair, XCResolveConfiguration>, ImmutableMultimap<XCBuildConfiguration, OCUnloadedResolveContext>>> myResolveConfigurationsCache;
  private final CachedValue<Set<AppleFramework>> myReferencedFrameworksCache;
  /**
   * Values are keyed by XCResolveConfiguration; getConfigurationHeaderSearchPaths returns an empty
   * list for a null configuration or a missing key, so callers never get null.
   */
  private final CachedValue<Map<XCResolveConfiguration, List<HeadersSearchPath>>> myConfigurationHeaderSearchPathsCache;
  private final CachedValue<Map<XCResolveConfiguration, List<HeadersSearchPath>>> myConfigurationSearchPathsCache;
  private final CachedValue<Map<XCResolveConfiguration, HeadersSearchRoots>> myConfigurationRootsCache;
  private final CachedValue<Set<HeadersSearchRoot>> myAllRootsCache;
  private static final NotificationGroup NOTIFICATION_GROUP = new NotificationGroup("Xcode Target Configuration",
                                                                                    NotificationDisplayType.STICKY_BALLOON, true);

  /**
   * Any notification already stored under the same key is expired first, so at most one
   * notification per key stays active; the test listener hears of the expiry before it hears of
   * the new one.
   */
  private void showNotification(@NotNull @NonNls String key, @NotNull Notification notification) {
    expireNotifications(key);
    myActiveNotifications.put(StringUtil.toLowerCase(key), notification);
    notification.notify(myProject);
    myProject.getMessageBus().syncPublisher(XcodeProjectTestListener.TOPIC).notificationShown(notification);
  }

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

  /**
   * Does nothing for a disposed project. The notification is sent with a null project, so it is
   * not tied to this project's frame.
   */
  private void doShowNotificationSwiftPackageManagerNotSupported() {
    if (myProject.isDisposed()) return;
    Notification notification = NOTIFICATION_GROUP.createNotification(AppCodeBundle.message("swiftPackage.warning.notSupported"), null,
                                                                      AppCodeBundle.message("swiftPackage.warning.notSupported.description"),
                                                                      NotificationType.WARNING);
    notification.notify(null);
  }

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
   * A null comparator returns the stored list itself; otherwise a sorted, unmodifiable copy is
   * returned and the stored list keeps its order.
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
    return ContainerUtil.findAll(getAllProjects(), project -> name.equals(project.getName()));
  }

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

  /**
   * Returns only the first project in getAllProjects order that contains the file;
   * findAllContainingProjects returns every match.
   */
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
   * If several references come from the same project file, the later one in the list replaces the
   * earlier in the map, so each project keeps only one reference.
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
   * Picks the deepest base directory that contains the file. isAncestor is called with
   * strict=false, so a file that is itself a base dir also counts. For example, with projects at
   * /a and /a/b and the file /a/b/c.m, a later /a/b replaces /a because /a is an ancestor of /a/b.
   */
  @Nullable
  public PBXProjectFile findClosestRootProject(@Nullable VirtualFile file) {
    if (file == null) {
      return null;
    }

    PBXProjectFile result = null;
    for (PBXProjectFile eachProject : getAllProjects()) {
      // When two projects share the same base dir, the later one wins, since a non-strict
      // isAncestor is true for equal dirs.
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
   * LinkedHashSet drops paths shared by several configurations and keeps the order in which each
   * path first appears.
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
   * Unlike getConfigurationRoots, this asks the configuration's compiler settings for the given
   * language kind instead of reading the cache.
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
    final HeadersSearchRoots result = myConfigurationRootsCache.getValue().get(resolveConfiguration);
    return result != null ? result : HeadersSearchRoots.EMPTY;
  }


  @NotNull
  public Collection<VirtualFile> getSourceFiles() {
    // The key set of the file-to-configurations map, so it holds only files that belong to at
    // least one build configuration.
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
   * True only if the file is a build file of a non-Sources phase in a target that
   * getTargetsForFile links to the file; when the file appears only in Sources phases, the result
   * is false.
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
    return CollectionsKt.flatMap(getAllProjects(projectsSorter), project -> project.findTargets(targetClass));
  }

  /**
   * Each project adds at most one match, so the result has at most one target per project, in
   * project order.
   */
  @NotNull
  public <T extends PBXTarget> List<T> findTargets(@Nullable String name, @Nullable Class<T> targetClass) {
    List<T> result = new SmartList<T>();
    for (PBXProjectFile each : getAllProjects()) {
      ContainerUtil.addIfNotNull(result, each.findTarget(name, targetClass));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Keeps only executable native targets, in the same order as getTargets.
   */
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


  @NotNull
  public <T extends PBXTarget> List<T> getTargetsForFile(@Nullable final VirtualFile file, @Nullable Class<T> targetClass) {
    return getTargetsForFile(file, targetClass, false);
  }

  /**
   * effectiveValues is handed to each project's findTargetsByFile; results are joined in project
   * order and may repeat if projects overlap.
   */
  @NotNull
  public <T extends PBXTarget> List<T> getTargetsForFile(@Nullable final VirtualFile file, @Nullable Class<T> targetClass, boolean effectiveValues) {
    return CollectionsKt.flatMap(getAllProjects(), each -> each.findTargetsByFile(file, targetClass, effectiveValues));
  }

  /**
   * Answers only from the source-file cache; a null file or a file outside the cache gives an
   * empty list.
   */
  @NotNull
  public List<XCBuildConfiguration> getBuildsConfigurationsForFile(@Nullable VirtualFile sourceFile) {
    List<XCBuildConfiguration> configurations = sourceFile != null ? mySourceFilesCache.getValue().first.get(sourceFile) : null;
    return configurations != null ? configurations : Collections.emptyList();
  }


  @NotNull
  public <T extends PBXTarget> List<XCBuildConfiguration> getConfigurations(@Nullable Class<T> targetClass) {
    return CollectionsKt.flatMap(getTargets(targetClass), PBXTarget::getBuildConfigurations);
  }

  /**
   * Each (build configuration, destination) cell of the cached table holds one resolve
   * configuration.
   */
  @NotNull
  ImmutableCollection<XCResolveConfiguration> getXCResolveConfigurations() {
    return myResolveConfigurationsCache.getValue().getFirst().values();
  }

  @NotNull
  private ImmutableMap<DestinationPair, XCResolveConfiguration> getResolveConfigurationsMap(@NotNull XCBuildConfiguration buildConfiguration) {
    // row() returns an empty map for a build configuration that has no entries.
    return myResolveConfigurationsCache.getValue().first.row(buildConfiguration);
  }

  @NotNull
  private ImmutableCollection<OCUnloadedResolveContext> getUnloadedContextsMap(@NotNull XCBuildConfiguration buildConfiguration) {
    // An ImmutableMultimap get returns an empty collection, not null, for an unknown key.
    return myResolveConfigurationsCache.getValue().second.get(buildConfiguration);
  }

  @NotNull
  public List<XCBuildConfiguration> getBuildConfigurations() {
    return CollectionsKt.flatMap(getTargets(null), PBXTarget::getBuildConfigurations);
  }
}

package com.jetbrains.cidr.xcode.model;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrNotifications;
import com.jetbrains.cidr.execution.build.CidrBuildEvent;
import com.jetbrains.cidr.execution.build.CidrBuildListener;
import com.jetbrains.cidr.execution.build.CidrBuildResult;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPathTree;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.project.XcodeProjectOpenProcessor;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.xcode.frameworks.LocalFramework;
import com.jetbrains.cidr.xcode.frameworks.XCFramework;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "XcodeMetaData", storages = {@Storage("xcode.xml")})
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace {
  @NotNull private final MessageBusConnection myConnection;

  private final XcodeProjectModificationWatcher myModificationWatcher;
  @NotNull private final XcodeMetaDataOCWorkspaceSynchronizer myOCWorkspaceSynchronizer;
  @NotNull private final XcodeProjectTrackers myXcodeTrackers;
  private boolean isSavingProjects = false;
  private boolean isReloadingProjects = false;
  private boolean isRefreshing = false;
  private final Map<VirtualFile, XCLoadable> myParsedProjectFiles = new HashMap<>();
  private final Set<String> myMissingProjectFiles = CollectionFactory.createFilePathSet();

  private volatile Boolean myShouldShowWorkspaceNotifications;
  private volatile boolean myWorkspaceNotificationsTemporaryDisabled = false;

  private void listenForProjectFileChanges() {
    myModificationWatcher.start();

    myConnection.subscribe(CidrBuildListener.TOPIC, new CidrBuildListener() {
      @Override
      public void afterFinished(@NotNull CidrBuildEvent buildEvent, @NotNull CidrBuildResult result) {
        myXcodeTrackers.buildFinished();
      }
    });
    XcodeProjectTrackers.subscribe(myConnection, new XcodeProjectListener() {
      @Override
      public void workspaceChanged(final XcodeProjectEvent event) {
        // Skipped while a reload is already running, so a reload does not start itself again.
        // Reloading requires write access, and the assertion enforces that.
        if (event.getProjectsChanged() && !isReloadingProjects) {
          ApplicationManager.getApplication().assertWriteAccessAllowed();
          loadWorkspaceAndProjects(false, true);
        }

        // Any structural change that affects resolve data, such as build files, targets,
        // references or settings, schedules an OC workspace update. This can happen together with
        // a project reload.
        if (event.getBuildFilesChanged() || event.getTargetsChanged() || event.getReferencesChanged() || event.getBuildSettingsChanged()) {
          scheduleOCWorkspaceUpdate();
        }
      }
    });


    myConnection.subscribe(VirtualFileManager.VFS_CHANGES, new XcodeWorkspaceSearchRootsWatcher(this, myOCWorkspaceSynchronizer));
    myConnection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      class EventHandlingState {
        // File changes happen at before() stage and are only handled at after(), so we store pointers to changed files here
        private final Collection<XCLoadable> myChangedFiles = new LinkedHashSet<>();
        private final Map<XCLoadable, CharSequence> myContentsBeforeEvent = new THashMap<>();
      }
      // Keyed by the identity of the event list, so the state captured in before() is found again
      // in after() for the same batch. Weak keys and soft values keep an abandoned batch from
      // pinning memory.
      private final Map<List<? extends VFileEvent>, EventHandlingState> myStateMap = ContainerUtil.createWeakKeySoftValueMap();

      @Override
      public void before(@NotNull final List<? extends VFileEvent> events) {
        EventHandlingState state = new EventHandlingState();
        // Nothing in the shown listener clears this flag here; it is reset only in the finally
        // block of after(), so it stays true for the whole batch.
        myStateMap.put(events, state);
        isRefreshing = true;

        for (VFileEvent event : events) {
          if (event instanceof VFileDeleteEvent) {
            // A deleted directory can contain several parsed project files, so every parsed file
            // at or below the deleted path counts as changed.
            state.myChangedFiles.addAll(findParsedFilesUnder(event.getFile()));
          }
          else if (isInterestingContentChange(event)) {
            for (XCLoadable each : findParsedFilesUnder(event.getFile())) {
              // Snapshot the text before the write lands. after() compares it with the new text,
              // so a content event that leaves the text identical does not trigger a reload.
              state.myContentsBeforeEvent.put(each, LoadTextUtil.loadText(each.getLoadableDataFile()));
            }
          }
        }
      }

      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        final EventHandlingState state = myStateMap.get(events);
        OCLog.LOG.assertTrue(state != null, "Failed to get VFileEvent processing state, maybe .before() was not called");
        // Drop the entry at once so the map does not keep the state after this batch.
        myStateMap.remove(events);

        try {
          for (Map.Entry<XCLoadable, CharSequence> each : state.myContentsBeforeEvent.entrySet()) {
            XCLoadable eachFile = each.getKey();
            // Only files whose text really differs are queued. If the file was deleted in the same
            // batch, it was already queued by the delete branch.
            if (!Comparing.equal(each.getValue(), LoadTextUtil.loadText(eachFile.getLoadableDataFile()))) {
              state.myChangedFiles.add(eachFile);
            }
          }

          // Becomes true when any event may have created a file that a project references but that
          // was absent on the last load.
          boolean missingFilesChanged = false;

          for (VFileEvent event : events) {
            if (event instanceof VFileCreateEvent || isInterestingContentChange(event)) {
              final String eachEventPath = event.getPath();
              // Two directions are checked. Either the event path is a strict ancestor of a
              // missing path, for example creating "a/b" when "a/b/c/d.m" is missing, or the
              // missing path is an ancestor of or equal to the event path.
              for (String eachMissingFile : myMissingProjectFiles) {
                if (FileUtil.isAncestor(eachEventPath, eachMissingFile, true)) {
                  // create "a/b/c/d.m" -> parsed reference to "d.m"
                  String relativePath = FileUtil.getRelativePath(eachEventPath, eachMissingFile, '/');
                  if (relativePath == null) {
                    OCLog.LOG.error("relative path is null for parent: '" + eachEventPath + "' child: '" + eachMissingFile + "'");
                  }
                  else {
                    VirtualFile file = event.getFile();
                    // When a directory is created, the missing file counts as found only if it now
                    // exists under it. For example, creating "a/b" with "c/d.m" inside it resolves
                    // a missing "a/b/c/d.m".
                    missingFilesChanged = file != null && file.findFileByRelativePath(relativePath) != null;
                  }
                }
                else {
                  // This overwrites the value from earlier iterations, which is correct only
                  // because the loop breaks as soon as it turns true.
                  missingFilesChanged = FileUtil.isAncestor(eachMissingFile, eachEventPath, false);
                }
                if (missingFilesChanged) {
                  break;
                }
              }
              if (missingFilesChanged) {
                // Leaving the event loop here also skips the workspace-notification check for the
                // remaining events in this batch.
                break;
              }
            }
            // Both a persistent "don't show again" choice and a temporary switch suppress the
            // offer to reopen as a workspace.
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

          // Copies the files because the state object is no longer reachable from the map after
          // this call. Insertion order is kept by the LinkedHashSet.
          reloadProjects(new ArrayList<>(state.myChangedFiles), missingFilesChanged);
        }
        finally {
          isRefreshing = false;
        }
      }

      private boolean isInterestingContentChange(VFileEvent event) {
        // Writes made while projects are being saved are ignored, so saving a project does not
        // reload it.
        return event instanceof VFileContentChangeEvent && !isSavingProjects;
      }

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

  private void createWorkspaceNotificationIfNeeded(@NotNull VirtualFile projectOrWorkspaceFile) {
    VirtualFile current = getProjectOrWorkspaceFile();
    // The offer is made only when the new file is a workspace and the currently open file is a
    // project in the same directory.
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
            // These descriptions must match the link ids passed to appendLink in
            // createWorkspaceNotificationText.
            if ("reload".equals(event.getDescription())) {
              reopenWithProjectOrWorkspaceFile(projectOrWorkspaceFile);
            } else if ("hide".equals(event.getDescription())) {
              // "Hide" switches the offer off persistently, unlike disableWorkspaceNotifications,
              // which only suppresses it temporarily.
              myShouldShowWorkspaceNotifications = false;
            }

            // Every link click closes the notification, whichever link was chosen.
            expireNotifications("workspace-detected");
          }
        });
      showNotification("workspace-detected", workspaceCreated);
    }
  }

  private Pair<Map<VirtualFile, List<XCBuildConfiguration>>, Map<XCBuildConfiguration, List<VirtualFile>>> collectSourceFiles() {
    Map<VirtualFile, List<XCBuildConfiguration>> source2configs = CollectionFactory.createSmallMemoryFootprintMap();
    Map<XCBuildConfiguration, List<VirtualFile>> config2sources = CollectionFactory.createSmallMemoryFootprintMap();

    // A null class returns targets of every kind.
    for (PBXTarget eachTarget : getTargets((Class<PBXTarget>)null)) {
      List<VirtualFile> sources = eachTarget.getSourceFiles();
      List<XCBuildConfiguration> configs = eachTarget.getBuildConfigurations();
      for (VirtualFile eachFile : sources) {
        // A source file shared by several targets accumulates the configurations of all of them.
        // No deduplication is done.
        List<XCBuildConfiguration> l = source2configs.computeIfAbsent(eachFile, k -> new ArrayList<>());
        l.addAll(configs);
      }
      for (XCBuildConfiguration config : configs) {
        List<VirtualFile> l = config2sources.computeIfAbsent(config, k -> new ArrayList<>());
        l.addAll(sources);
      }
    }

    // Trimming happens before wrapping. The casts below hold only because every list was created
    // as an ArrayList in the loop above.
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

  @NotNull
  private Collection<LocalFramework> collectWorkspaceFrameworks() {
    List<LocalFramework> result = new SmartList<>();

    List<PBXNativeTarget> sortedTargets = new ArrayList<>(getTargets(PBXNativeTarget.class));
    // Case-insensitive name order makes the framework list stable between loads.
    sortedTargets.sort((o1, o2) -> StringUtil.compare(o1.getName(), o2.getName(), true));

    for (PBXNativeTarget eachTarget : sortedTargets) {
      // Only targets that produce a framework or a static library can provide headers to other
      // targets.
      if (!(eachTarget.isFramework() || eachTarget.isStaticLibrary())) {
        continue;
      }

      List<PBXReference> headers =
        ContainerUtil.concat(eachTarget.getHeaders(false),
                             eachTarget.getCopyFiles(PBXCopyFilesBuildPhase.DestinationType.PRODUCT_DIRECTORY));


      // Deduplicates by product name within one target. If several configurations resolve to the
      // same product name, the first one supplies the settings and headers.
      Set<String> namesProcessed = new THashSet<>();
      for (XCBuildConfiguration configuration : eachTarget.getBuildConfigurations()) {
        for (XCResolveConfiguration resolveConfiguration : getResolveConfigurationsMap(configuration).values()) {
          XCBuildSettings buildSettings = resolveConfiguration.getBuildSettings();

          String name = buildSettings.getProductName();
          // Configurations without a product name produce no framework.
          if (name != null && namesProcessed.add(name)) {
            List<VirtualFile> headerFiles =
              ContainerUtil.mapNotNull(headers, reference -> _lambda$collectWorkspaceFrameworks$17(buildSettings, reference));

            LocalFramework framework = new LocalFramework(myProject, eachTarget, buildSettings, name, headerFiles);
            result.add(framework);
          }
        }
      }
    }

    return ContainerUtil.unmodifiableOrEmptyList(result);
  }

  @NotNull
  private Map<XCResolveConfiguration, List<RealFramework>> collectConfigurationFrameworks() {
    final Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    // Presized to the configuration count, since exactly one entry is stored per configuration.
    final Map<XCResolveConfiguration, List<RealFramework>> result = new HashMap<>(configurations.size());

    for (final XCResolveConfiguration eachConfiguration : configurations) {
      final PBXTarget target = eachConfiguration.getBuildConfiguration().getTarget();
      // A configuration without a target gets an empty framework list rather than being left out.
      final List<PBXReference> targetFrameworks = target == null ? Collections.emptyList() : target.getFrameworks();
      final List<RealFramework> foundFrameworks =
        ContainerUtil.mapNotNull(targetFrameworks, reference -> _lambda$collectConfigurationFrameworks$18(eachConfiguration, reference));

      result.put(eachConfiguration, ContainerUtil.unmodifiableOrEmptyList(foundFrameworks));
    }

    return Collections.unmodifiableMap(result);
  }

  @NotNull
  private Map<XCResolveConfiguration, List<HeadersSearchPath>> collectConfigurationHeaderSearchPaths() {
    final Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    final Map<XCResolveConfiguration, List<HeadersSearchPath>> result = new HashMap<>(configurations.size());

    for (final XCResolveConfiguration eachConfiguration : configurations) {
      result.put(eachConfiguration, eachConfiguration.getBuildSettings().collectHeaderSearchPaths());
    }

    return Collections.unmodifiableMap(result);
  }

  @NotNull
  private Map<XCResolveConfiguration, List<HeadersSearchPath>> collectConfigurationSearchPaths() {
    final Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    final Map<XCResolveConfiguration, List<HeadersSearchPath>> result = new HashMap<>(configurations.size());

    for (final XCResolveConfiguration eachConfiguration : configurations) {
      // Framework search paths from the configuration are added first, then SDK paths, and the
      // tree compacts them together. Header search paths are appended after them without
      // compaction, so they always come last.
      HeadersSearchPathTree pathTree = new HeadersSearchPathTree();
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

}

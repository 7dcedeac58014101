package com.jetbrains.cidr.xcode.model;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.progress.BackgroundTaskQueue;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildConfigurationManager;
import com.jetbrains.cidr.lang.AppCodeFileSymbolTablesCacheUtil;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCVariant;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.projectSettings.XCShowProjectSettingsAction;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

@com.intellij.openapi.components.State(name = "XcodeMetaData", storages = {@Storage("xcode.xml")})
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace {
  @NotNull
  private final XcodeMetaDataOCWorkspaceSynchronizer myOCWorkspaceSynchronizer;
  @NotNull
  private final XcodeProjectTrackers myXcodeTrackers;
  private boolean isSavingProjects = false;
  private boolean isReloadingProjects = false;

  @NotNull
  private final BackgroundTaskQueue myReloadsQueue;
  // Keyed by the project or workspace file that was parsed.
  private final Map<VirtualFile, XCLoadable> myParsedProjectFiles = new HashMap<>();
  private volatile Boolean myShouldShowWorkspaceNotifications;
  private Boolean myCocoaPodsProjectExcluded;
  private Boolean myBuckOutExcluded;
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("Xcode Target Configuration", NotificationDisplayType.STICKY_BALLOON, true);

  @Override
  public Element getState() {
    final Element state = getBaseState().createElement();

    final String file = getProjectOrWorkspaceFilePath();
    if (file != null) {
      state.setAttribute("PROJECT_FILE", file);
    }
    // Null flags are not written at all, so loadState reads them back as null and the "never set"
    // state survives a save/load round trip.
    writeBooleanAttributeValue(state, "SHOW_WORKSPACE_NOTIFICATIONS", myShouldShowWorkspaceNotifications);
    writeBooleanAttributeValue(state, "COCOAPODS_PROJECT_EXCLUDED", myCocoaPodsProjectExcluded);
    writeBooleanAttributeValue(state, "BUCK_OUT_EXCLUDED", myBuckOutExcluded);
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // When the workspace should not be loaded for this project, the stored state is ignored
    // entirely, including the base state and the project file path.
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

    // The first load happens without a write action. Once the workspace is initialized, a reload
    // changes the live model and must run inside a write action.
    if (!isInitialized()) {
      loadWorkspaceAndProjects(false, false);
    }
    else {
      WriteAction.run(() -> loadWorkspaceAndProjects(true, false));
    }
  }

  @Nullable
  private static Boolean readBooleanAttributeValue(@NotNull Element state, @NonNls @NotNull String attname) {
    final String value = state.getAttributeValue(attname);
    // Any value other than "true" (case ignored) reads as false. Only a missing attribute yields
    // null.
    return value == null ? null : Boolean.valueOf(value);
  }

  private static void writeBooleanAttributeValue(@NotNull Element state, @NonNls @NotNull String attname, @Nullable Boolean value) {
    if (value != null) {
      state.setAttribute(attname, value.toString());
    }
  }

  public void save() {
    @NonNls final String notificationKey = "save";
    // Any earlier save error is withdrawn first, so only the outcome of this attempt stays
    // visible.
    expireNotifications(notificationKey);

    final List<String> failedToSavePaths = tryToSave();
    if (failedToSavePaths.isEmpty()) return;

    final StringBuilder builder = new StringBuilder();
    for (String each : failedToSavePaths) {
      builder.append("\n\t").append(each);
    }

    final @Nls(capitalization = Nls.Capitalization.Sentence) String message;
    // Separate singular and plural messages. Each failed path goes on its own indented line.
    if (failedToSavePaths.size() > 1) {
      message = AppCodeBundle.message("notification.content.project.files.cannot.be.saved", builder);
    }
    else {
      message = AppCodeBundle.message("notification.content.project.file.cannot.be.saved", builder);
    }
    showError(notificationKey, AppCodeBundle.message("notification.title.error.writing.file"), message, null);
  }

  private List<String> tryToSave() {
    final List<String> failedToSavePaths = new ArrayList<>();

    // Marks that the project files are being written by this component. It is reset in finally
    // even if a save throws an unchecked exception.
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

  private void reloadProjects(@NotNull List<XCLoadable> changedFiles, boolean missingFilesChanged) {
    if (changedFiles.isEmpty() && !missingFilesChanged) {
      return;
    }
    // Reloads go through a single queue, so a later change cannot start until the previous reload
    // has finished.
    myReloadsQueue.run(new Task.Backgroundable(myProject, AppCodeBundle.message("reloading.xcode.projects"), false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // The background task only hops to the dispatch thread and blocks there. The reload itself
        // needs a write action, which is only available on that thread.
        ApplicationManager.getApplication().invokeAndWait(() -> forceReloadProjects(changedFiles, missingFilesChanged));
      }
    });
  }

  @TestOnly
  public void forceReloadProjects() {
    // Reloads every parsed project from a copy of the values, so the map can change during the
    // reload.
    forceReloadProjects(new ArrayList<>(myParsedProjectFiles.values()), false);
  }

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
      // The flag is raised only while listeners are notified, after the model has already been
      // reloaded. Code reacting to the event can check it to tell a reload from an edit.
      isReloadingProjects = true;
      try {
        myXcodeTrackers.workspaceChanged(new XcodeProjectEventImpl(true, true, true, true, changes.areBuildSettingsChanged()));
      }
      finally {
        isReloadingProjects = false;
      }
    });
  }

  @NotNull
  public ArrayList<Pair<PBXProjectFile, PBXTarget>> collectTargetsWithoutBaseSDK() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final ArrayList<Pair<PBXProjectFile, PBXTarget>> targetList = new ArrayList<>();
    for (PBXProjectFile pbxProject : getAllProjects()) {
      for (PBXTarget target : pbxProject.getTargets(null)) {
        for (XCBuildConfiguration configuration : target.getBuildConfigurations()) {
          if (XCBuildSettings.getRawBuildSettings(configuration).getBaseSdk() == null) {
            targetList.add(Pair.create(pbxProject, target));
            // Stop at the first configuration without a base SDK, so each target is listed at most
            // once.
            break;
          }
        }
      }
    }

    // The list is sorted by target name so that link i in the warning refers to element i. The
    // listener looks targets up by that index.
    targetList.sort(Comparator.comparing(p -> p.second.getName()));
    return targetList;
  }

  @NotNull
  public String getModuleCachePath() {
    return getDerivedDataSubFile("ModuleCache.noindex").getAbsolutePath();
  }


  private void checkTargetsValidity() {
    final ArrayList<Pair<PBXProjectFile, PBXTarget>> targetList = collectTargetsWithoutBaseSDK();
    if (!targetList.isEmpty()) {
      final HtmlBuilder contents = new HtmlBuilder();
      contents.append(AppCodeBundle.message("some.targets.do.not.have.their.base.sdk.configured.properly"));
      contents.br();
      for (int i = 0; i < targetList.size(); i++) {
        final Pair<PBXProjectFile, PBXTarget> p = targetList.get(i);
        contents.br();
        // The link's description is the list index as a string, for example "0" for the first
        // target. The listener parses it back.
        contents.appendLink(Integer.toString(i), AppCodeBundle.message("configure.0", p.second.getName()));
      }
      final Notification notification =
        NOTIFICATION_GROUP.createNotification("", contents.toString(), NotificationType.WARNING, new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            // A description that is not a number parses to -1 and is ignored.
            final int idx = StringUtil.parseInt(event.getDescription(), -1);
            if (idx >= 0) {
              // The listener holds this exact list, so indices stay valid even if the projects
              // change after the notification was shown.
              final Pair<PBXProjectFile, PBXTarget> p = targetList.get(idx);
              XCShowProjectSettingsAction.showSettings(myProject, p.first, p.second);
            }
          }
        });
      // A fixed key is used so a new warning replaces the previous one. When all targets are
      // fixed, the else branch removes it.
      showNotification("no-base-sdk", notification);
    }
    else {
      expireNotifications("no-base-sdk");
    }
  }

  private boolean shouldShowWorkspaceNotifications() {
    // An unset preference (null) counts as enabled, so workspace notifications show until the user
    // explicitly stores false.
    return myShouldShowWorkspaceNotifications == null || myShouldShowWorkspaceNotifications == Boolean.TRUE;
  }

  @NotNull
  public static OCVariant createVariant(@NotNull XCBuildConfiguration buildConfiguration,
                                        @Nullable AppleSdk sdk,
                                        @Nullable ArchitectureValue architecture) {
    final String name = buildConfiguration.getName();

    final ApplePlatform platform = sdk != null ? sdk.getPlatform() : null;
    // Without an SDK or platform, the variant carries only the build configuration name.
    if (platform == null) {
      return new OCVariant(name);
    }
    else {
      // The architecture suffix is added only when a platform is known. For an architecture id x
      // the variant name becomes the SDK short name followed by " [x]".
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

  @Nullable
  @Override
  public BuildSettingsProvider getPreferredBuildSettingsProvider(@NotNull final PBXReference reference) {
    final BuildConfiguration activeConfiguration = BuildConfigurationManager.getInstance(myProject).getSelectedConfiguration();
    // References inside the "Products" group are build outputs. Their settings come from the
    // target that produces them, when such a target exists.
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
    PBXTarget target = ContainerUtil
      .find(reference.getFile().getTargets(PBXNativeTarget.class),
            given -> reference.equals(((PBXNativeTarget)given).getProductReference()));
    // Returns null when there is no selected configuration or no producing target. The caller then
    // falls back to the selected configuration itself.
    return (activeConfiguration != null && target != null) ? activeConfiguration.getWithTarget(target, false) : null;
  }

  @Override
  public void fireProjectChangedNotifications(@NotNull Notifications notifications) {
    // Include invalidation is skipped for the default project.
    if (notifications.getChangedFiles() != null && !myProject.isDefault()) {
      FileSymbolTablesCache.getInstance(myProject).invalidateDirtyIncludes(notifications.getChangedFiles());
    }

    // Projects are captured before listeners run because handling the event can add or remove
    // projects. The difference drives the linked-project updates below.
    final Set<PBXProjectFile> projectsBefore = new HashSet<>(getAllProjects());
    // Each bit of the change mask maps to one event flag in constructor order: 1, 2, 4, 8, 16.
    // Changing the mask layout means changing this mapping too.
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

    // This reuses projectsAfter, which now holds only the newly added projects. Nothing after this
    // point may treat it as the full set.
    projectsAfter.removeAll(projectsBefore);
    for (PBXProjectFile projectFile : projectsAfter) {
      AppCodeFileSymbolTablesCacheUtil.addLinkedProject(projectFile);
    }

    final Set<PBXReference> changedReferences = notifications.getChangedReferences();
    if (changedReferences != null && ContainerUtil.exists(changedReferences, XcodeRootsCollector::shouldUpdateRootsFor)) {
      updateContentRoots();
    }
    // The resolve cache is dropped after every change notification, since resolved symbols may
    // depend on the changed project model.
    ResolveCache.getInstance(myProject).clearCache(true);
    // Every model change is written back to disk at once. Failures surface as an error
    // notification rather than an exception.
    save();
  }

  @TestOnly
  @NotNull
  public List<RealFramework> getConfigurationFrameworks(@NotNull XCBuildConfiguration config) {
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
    return Objects.requireNonNull(asOCResolveConfiguration(getInstance(config.getProject()).getResolveConfigurationImpl(config)));
  }

  @TestOnly
  @NotNull
  public OCResolveConfiguration createMockResolveConfiguration(@NotNull XCBuildConfiguration buildConfig,
                                                               @Nullable AppleSdk sdk,
                                                               @Nullable ArchitectureValue architecture) {
    XCResolveConfiguration configuration = new XCResolveConfiguration(buildConfig, sdk, architecture);
    myOCWorkspaceSynchronizer.addMockConfiguration(configuration);

    return Objects.requireNonNull(asOCResolveConfiguration(configuration));
  }
}

package com.jetbrains.cidr.xcode.model;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrNotifications;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.Xcode;
import gnu.trove.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.event.HyperlinkEvent;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

@com.intellij.openapi.components.State(name = "XcodeMetaData", storages = @Storage("xcode.xml"))
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace {
  @Nullable
  private volatile VirtualFilePointer myProjectOrWorkspaceFile;
  @Nullable
  private volatile VirtualFile myLastKnownProjectOrWorkspaceFile;

  @NotNull
  private final ConcurrentMap<Object, Notification> myActiveNotifications = new ConcurrentHashMap<>();

  private boolean isRefreshing = false;

  private final Map<VirtualFile, XCLoadable> myParsedProjectFiles = new HashMap<>();

  private final Set<String> myMissingProjectFiles = CollectionFactory.createFilePathSet();

  private final CidrToolEnvironment myEnvironment = new CidrToolEnvironment();

  @NotNull
  private WorkspaceState doLoadWorkspaceAndProjects(@NotNull List<XCLoadable> toReload,
                                                    @NotNull ProjectFilesChanges changes) {
    VirtualFile rootFile = getProjectOrWorkspaceFile();

    // A single key lets a later load clear the previous root-not-found error before deciding
    // again.
    @NonNls final String key = "root file not found";
    expireNotifications(key);

    // Only when no root was ever chosen: workspaces in the base directory win over projects, and
    // the first match becomes the root.
    if (myProjectOrWorkspaceFile == null) {
      VirtualFile baseDir = myProject.getBaseDir();
      if (baseDir != null) {
        final VirtualFile[] children = baseDir.getChildren();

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
        return WorkspaceState.empty();
      }
      setProjectOrWorkspaceFile(rootFile);
    }

    // Falls back to the last file seen when the pointer no longer resolves, e.g. after the root
    // was deleted, so the last root is used instead of nothing.
    if (rootFile == null) rootFile = myLastKnownProjectOrWorkspaceFile;
    myLastKnownProjectOrWorkspaceFile = rootFile;

    // loadables to reload, keyed by their root file
    final Map<VirtualFile, XCLoadable> toReloadMap = ContainerUtil.map2Map(toReload, each -> Pair.create(each.getLoadableRootFile(), each));

    XCWorkspaceFile workspace = null;
    final List<PBXProjectFile> workspaceProjects = new SmartList<>();

    if (rootFile != null) {
      final FileType type = rootFile.getFileType();
      if (type == XcodeProjFileType.INSTANCE) {
        // Removing the root from toReloadMap both reads the reload flag and keeps the root out of
        // the leftover reload pass.
        final PBXProjectFile proj = loadProject(rootFile, toReloadMap.remove(rootFile) != null, changes);
        if (proj != null) {
          workspaceProjects.add(proj);
          // The workspace embedded in a project is optional, so it is loaded as non-root and a
          // missing contents file yields null instead of an error.
          VirtualFile workspaceFile = rootFile.findChild("project.xcworkspace");
          if (workspaceFile != null) {
            workspace = loadWorkspace(workspaceFile, false, toReloadMap.remove(workspaceFile) != null, changes);
          }
        }
      }
      else if (type == XcodeWorkspaceFileType.INSTANCE) {
        workspace = loadWorkspace(rootFile, true, toReloadMap.remove(rootFile) != null, changes);
        if (workspace != null) {
          // Paths seen twice in a workspace are loaded only once.
          final Set<String> alreadyProcessed = new HashSet<>();
          for (XCWorkspaceItem each : ReadAction.compute(workspace::getAllItems)) {
            if (each.isProject()) {
              String path = each.getPath();
              if (path != null && alreadyProcessed.add(path)) {
                // Refresh first so a project created on disk since the last VFS scan can still be
                // found; a null file is reported as missing by load.
                VirtualFile xcodeprojFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
                ContainerUtil.addIfNotNull(workspaceProjects, loadProject(xcodeprojFile, path, toReloadMap.remove(xcodeprojFile) != null, changes));
              }
            }
          }
        }
      }
    }

    // Seeded with the directly loaded projects so the link walk does not load them again.
    final Set<@NotNull Object> alreadyReloadedOrMissingFiles = new THashSet<>();
    for (PBXProjectFile each : workspaceProjects) {
      alreadyReloadedOrMissingFiles.add(each.getXcodeProjFile());
    }
    List<PBXProjectFile> allProjects = collectAllProjects(workspaceProjects, toReloadMap.keySet(), alreadyReloadedOrMissingFiles, changes);

    // Whatever is left in toReloadMap was not reached from the current root; it is still reloaded
    // so its cached state stays current, but into throwaway changes that are not reported.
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

  @Nullable
  private VirtualFile processProjectFileCandidates(VirtualFile @NotNull [] files,
                                                   @NotNull @Nls String elementFoundMessage,
                                                   @NotNull @Nls String openOtherMessage,
                                                   @NotNull FileType fileType) {
    final List<VirtualFile> candidates = ContainerUtil.filter(files, file -> file.getFileType() == fileType);
    // With several candidates the first is used and the others are offered as links, indexed from
    // 1 to match the link text built below.
    if (candidates.size() > 1) {
      showNotification("workspace-detected", CidrNotifications.IMPORTANT_MESSAGES.createNotification(
        elementFoundMessage,
        createAnotherProjectFileCandidatesNotificationText(candidates, openOtherMessage),
        NotificationType.INFORMATION,
        new NotificationListener.Adapter() {
          @Override
          public void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            // The link description is the candidate index written by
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
    // Starts at 1 because candidate 0 is already the opened one.
    for (int i = 1; i < files.size(); i++) {
      builder.appendLink(String.valueOf(i), files.get(i).getName()).br();
    }
    return builder.toString();
  }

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

  private void doCollectLinkedProjects(@NotNull PBXProjectFile project,
                                       @NotNull Set<@NotNull VirtualFile> toReload,
                                       @NotNull Set<@NotNull Object> alreadyReloadedOrMissing,
                                       @NotNull ProjectFilesChanges changes,
                                       @NotNull Set<@NotNull PBXProjectFile> result) {
    // A project already in result has had its links walked; returning here stops recursion on link
    // cycles.
    if (!result.add(project)) {
      return;
    }

    List<Pair<VirtualFile, String>> directlyLinked = ReadAction.compute(project::getDirectlyLinkedProjectFilesWithPaths);
    for (Pair<@Nullable VirtualFile, @NotNull String> each : directlyLinked) {
      VirtualFile file = each.first;
      String path = each.second;

      // Linked projects are deduplicated by file, or by path when the file cannot be resolved, so
      // a missing project is tried once and cycles between projects end here.
      if (!alreadyReloadedOrMissing.add(file != null ? file : path)) {
        continue;
      }
      // Only links still present in toReload are force-reloaded; removing them here keeps the
      // final leftover pass in doLoadWorkspaceAndProjects from loading them twice.
      PBXProjectFile linkedProject = loadProject(file, path, file != null && toReload.remove(file), changes);
      if (linkedProject == null) {
        continue;
      }
      doCollectLinkedProjects(linkedProject, toReload, alreadyReloadedOrMissing, changes, result);
    }
  }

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

  @Nullable
  public PBXProjectFile loadProject(@NotNull VirtualFile xcodeProjFile) {
    return loadProject(xcodeProjFile, false, new ProjectFilesChanges());
  }

  @Nullable
  private PBXProjectFile loadProject(@NotNull VirtualFile xcodeProjFile, boolean reload, @NotNull ProjectFilesChanges changes) {
    return loadProject(xcodeProjFile, xcodeProjFile.getPath(), reload, changes);
  }

  @Nullable
  private PBXProjectFile loadProject(@Nullable VirtualFile xcodeProjFile,
                                     @NotNull String xcodeProjFilePath,
                                     boolean reload,
                                     @NotNull ProjectFilesChanges changes) {
    return load(xcodeProjFile, xcodeProjFilePath, PBXProjectFile.class, reload, true, changes,
                new CreateLoadableFunction<PBXProjectFile>() {
                  @Override
                  public PBXProjectFile create(@NotNull VirtualFile file) throws IOException, InvalidSpecException {
                    VirtualFile pbxprojFile = file.findChild("project.pbxproj");
                    if (pbxprojFile == null || pbxprojFile.isDirectory()) {
                      throw fileNotFound(file.getPath() + File.separator + "project.pbxproj");
                    }
                    // The project is rooted at the directory containing the .xcodeproj bundle.
                    return new PBXProjectFile(myProject, file.getParent(), pbxprojFile);
                  }
                });
  }

  @Nullable
  private <T extends XCLoadable> T load(@Nullable VirtualFile file, @NotNull String filePath, @NotNull Class<? extends T> loadableClass,
                                        boolean forceReload, boolean isRootWorkspaceOrProject, @NotNull ProjectFilesChanges changes,
                                        @NotNull CreateLoadableFunction<? extends T> createProject) {
    // Before initialization loads may run off the dispatch thread; afterwards they must run on it.
    if (isInitialized()) {
      ApplicationManager.getApplication().assertIsDispatchThread();
    }

    // Refresh is skipped while isRefreshing is set, so a load triggered from inside a refresh does
    // not start another one.
    if (file != null && !isRefreshing) {
      VfsUtil.markDirtyAndRefresh(false, true, true, file);
    }
    // All cache and missing-set updates for one load happen under this lock, so a concurrent load
    // of the same path cannot interleave its put and remove.
    synchronized (myParsedProjectFiles) {
      @NonNls final String key = "loading " + filePath;
      expireNotifications(key);
      T result = null;
      try {
        // A loadable root must be an existing directory bundle; anything else takes the same
        // not-found path as a missing file.
        if (file == null || !file.isValid() || !file.isDirectory()) {
          throw fileNotFound(filePath);
        }
        //noinspection unchecked
        result = (T)ReadAction.compute(() -> {
          XCLoadable parsedFile = myParsedProjectFiles.get(file);
          boolean actualForceReload = forceReload;
          // A cached entry of another class for the same directory is replaced, not cast, so a
          // workspace and a project sharing a root never return the wrong type.
          if (parsedFile == null || !loadableClass.isInstance(parsedFile)) {
            parsedFile = createProject.create(file);
            actualForceReload = true;
          }
          if (parsedFile != null && actualForceReload) {
            parsedFile.load(changes);
          }
          return loadableClass.cast(parsedFile);
        });

      }
      catch (Exception e) {
        // Failures of linked projects or nested workspaces are silent; only the root workspace or
        // project raises a notification.
        if (isRootWorkspaceOrProject) {
          showOpeningError(key, filePath, file, false, e);
        }
      }

      // An incompatible version is reported but the result is still cached and returned; only a
      // failed load or a null from the factory clears the cache entry.
      if (result != null) {
        try {
          ReadAction.run(result::checkCompatibility);
        }
        catch (IncompatibleVersionException e) {
          showOpeningError(key, filePath, file, isRootWorkspaceOrProject, e);
        }
        // Results are locked before caching, so every entry in myParsedProjectFiles is locked.
        result.lock();
        myParsedProjectFiles.put(result.getLoadableRootFile(), result);
        myMissingProjectFiles.remove(result.getLoadableRootFile().getPath());
      }
      else {
        myParsedProjectFiles.remove(file);
        myMissingProjectFiles.add(filePath);
      }

      return result;
    }
  }

  private static IOException fileNotFound(String filePath) {
    return new IOException("File not found: " + filePath);
  }

  @NotNull
  CidrToolEnvironment getEnvironment() {
    return myEnvironment;
  }

  private interface CreateLoadableFunction<T> {
    @Nullable
    T create(@NotNull VirtualFile file) throws IOException, InvalidSpecException;
  }

  @TestOnly
  protected Collection<VirtualFile> getParsedFiles() {
    synchronized (myParsedProjectFiles) {
      return new HashSet<>(myParsedProjectFiles.keySet());
    }
  }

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
      // Error text is cut to 500 characters and newlines become line breaks for the HTML
      // notification.
      @NlsSafe String formattedError = StringUtil.first(errorMessage, 500, true).replaceAll("\n", "<br>");
      message.append(AppCodeBundle.message("cannot.open.project.file.with.error")).br()
        .append(formattedError);
    }
    NotificationListener listener = null;
    // The open-in-Xcode link is offered only when there is a file to open and the caller asked for
    // it.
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

    // Drops this notification from the active map when it expires, so expireNotifications does not
    // keep stale entries; the map is searched by value because the key is not captured.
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
}

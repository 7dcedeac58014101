/*
 * Starts the clangd-backed language service for a project and keeps it in step with the IDE. The
 * startup path first registers message-bus, document and editor listeners, then, if clangd is on,
 * starts two services from the provider, a main service and an indexer, and replays the project's
 * open editors to both. Once the workspace is loaded, project roots are sent to the services as a
 * compilation database, and the indexer's finished index and graph results are forwarded to the
 * main service. The nested listeners relay moves, renames, saves, edits, editor opens and closes
 * to whichever services have started, and restart or stop them when the WSL id or the clangd
 * setting changes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager;
import com.intellij.profile.ProfileChangeAdapter;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.EditorOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyStatusBarWidgetFactory;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInitializationUtil;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangLanguageServiceStartupActivity implements StartupActivity.DumbAware {
  @Override
  public void runActivity(@NotNull Project project) {
    // Unit-test mode skips everything here, but runStartupActivity is public and static, so
    // calling it directly bypasses this check.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    runStartupActivity(project);
  }

  public static void runStartupActivity(@NotNull Project project) {
    // The default project and an already disposed project get neither listeners nor services.
    if (project.isDefault() || project.isDisposed()) {
      return;
    }
    // Initialize the modules state service eagerly on the calling thread.
    project.getService(CppModulesState.class);
    // Disposal is checked again inside the read action because the project can be disposed between
    // the first check and taking the read lock. A project without a provider gets nothing.
    ReadAction.run(() -> {
      if (project.isDisposed()) return;
      ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(project);
      if (provider == null) return;

      // Listeners are installed even when clangd is off, so a later settings change can still
      // reach MyClangdSettingsListener and start the service.
      installProjectListeners(project, provider);
      if (ClangUtils.isClangdOn(project)) {
        initLanguageService(provider, project);
      }
    });
  }

  private static void installProjectListeners(@NotNull final Project project, final ClangLanguageServiceProvider provider) {
    // All four message-bus subscriptions below share this one connection.
    MessageBusConnection messageBusConnection = project.getMessageBus().connect();

    messageBusConnection.subscribe(ProfileChangeAdapter.TOPIC, new ProfileChangeAdapter() {

      @Override
      public void profileChanged(@NotNull final InspectionProfile profile) {
        // The status bar manager service may be missing, so the Clang-Tidy widget is refreshed
        // only when it exists; any profile change triggers the refresh.
        final StatusBarWidgetsManager manager = project.getService(StatusBarWidgetsManager.class);
        if (manager != null) {
          manager.updateWidget(ClangTidyStatusBarWidgetFactory.class);
        }
      }
    });
    messageBusConnection.subscribe(OCWorkspaceListener.TOPIC, new MyClangdWorkspaceListener(project, provider));
    messageBusConnection.subscribe(ClangdSettingsListener.TOPIC, new MyClangdSettingsListener(project, provider));
    messageBusConnection.subscribe(VirtualFileManager.VFS_CHANGES, new MyClangdBulkFilesListener(provider));

    // Both listeners take the project as their parent disposable, so they are removed when the
    // project is disposed.
    EditorFactory.getInstance().getEventMulticaster().addDocumentListener(new MyClangdDocumentsListener(project, provider), project);
    EditorFactory.getInstance().addEditorFactoryListener(new MyClangdEditorsListener(project, provider), project);
  }

  /**
   * Also used as the restart path by the workspace and settings listeners. Both services are
   * obtained or started on the calling thread; everything that may wait runs on pooled threads.
   */
  private static void initLanguageService(@NotNull ClangLanguageServiceProvider provider, @NotNull Project project) {
    final ClangLanguageService service = provider.getOrStart();
    final ClangLanguageService indexer = provider.getOrStartIndexer();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      if (project.isDisposed()) return;
      // Replaying open editors needs a read action because it walks editors and maps documents to
      // files.
      ReadAction.run(() -> {
        openAtService(project, service);
        openAtService(project, indexer);
      });
      // Sending the compilation database waits until the workspace is loaded, and the callback
      // moves to another pooled thread. With empty roots neither service is told anything. The
      // main service gets the roots only when active and in clangd-only mode or with the
      // cidr.disable.symbols registry flag set; the indexer gets them whenever it is active.
      OCWorkspaceInitializationUtil.runWhenOrIfOCWorkspaceIsLoaded(project, provider, () -> {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          Set<VirtualFile> projectRoots = ClangLanguageServiceUtils.getProjectRoots(project);
          if (!projectRoots.isEmpty()) {
            if (service.isActive() && (ClangdBridge.isClangdOnlyMode() || Registry.is("cidr.disable.symbols", false))) {
              service.notifySetCDB(projectRoots);
            }
            if (indexer.isActive()) {
              indexer.notifySetCDB(projectRoots);
            }
          }
        });
        // The callback is a Kotlin function returning Unit, so Unit.INSTANCE must be returned.
        return Unit.INSTANCE;
      });
    });
    // With a real indexer, the main service first loads any graph file and symbols directory
    // already present under the clangd modules path. For example, a modules path of /m leads to a
    // check for /m/compilation_graph.txt and /m/symbols.
    if (!indexer.isDummy()) {
      final File includeGraphFile = Paths.get(service.getClangdModulesPath(), "compilation_graph.txt").toFile();
      if (includeGraphFile.exists()) {
        service.notifyLoadGraph(includeGraphFile.getPath());
      }
      final File symbolsDir = Paths.get(service.getClangdModulesPath(), "symbols").toFile();
      if (symbolsDir.exists()) {
        // The initial load passes an empty list because no symbol paths have been deleted yet.
        service.notifyLoadIndex(Collections.emptyList(), symbolsDir.getPath());
      }
      // Each completion event from the indexer goes to the main service with its arguments
      // unchanged, so new index parts, full indexes and graphs become visible there as the indexer
      // produces them.
      indexer.getMessageBus().connect().subscribe(ClangServerListener.TOPIC, new ClangServerListener() {
        @Override
        public void onIndexingFinished(@NotNull List<String> deletedSymbolsPaths, @NotNull String symbolsDirPath) {
          service.notifyLoadIndex(deletedSymbolsPaths, symbolsDirPath);
        }

        @Override
        public void onGraphFinished(@NotNull String path) {
          service.notifyLoadGraph(path);
        }

        @Override
        public void onIndexPartFinished(@NotNull String s) {
          service.notifyIndexPartFinished(s);
        }
      });
    }
  }

  /**
   * Only active services are told about editors, and only editors whose project is this exact
   * project instance. Editors whose document has no backing file are skipped. Each editor gets its
   * own request id, so two editors on one file produce two open notifications.
   */
  private static void openAtService(@NotNull Project project, @NotNull ClangLanguageService service) {
    if (project.isDisposed()) return;
    if (!service.isActive()) return;
    for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
      Project editorProject = editor.getProject();
      if (editorProject == project) {
        VirtualFile vFile = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (vFile != null) {
          service.notifyDocumentOpened(vFile, new EditorOpenRequestId(editor));
        }
      }
    }
  }

  /**
   * Main service first, then the indexer.
   */
  private static void stopLanguageService(@NotNull ClangLanguageServiceProvider provider) {
    provider.stop();
    provider.stopIndexer();
  }

  private static class MyClangdWorkspaceListener implements OCWorkspaceListener {
    @NotNull
    private final Project myProject;
    @NotNull
    private final ClangLanguageServiceProvider myProvider;

    private MyClangdWorkspaceListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void workspaceChanged(@NotNull OCWorkspaceEvent event) {
      // The WSL id is checked first, which may restart both services, and then the current roots
      // are sent again on a pooled thread. Services that have not started are skipped.
      selectedResolveConfigurationChanged();

      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        if (myProject.isDisposed()) return;
        if (ClangdBridge.isClangdOnlyMode()) {
          ClangLanguageService service = myProvider.getIfStarted();
          if (service != null) {
            // Unlike initLanguageService, no isActive check or empty-roots check is made before
            // sending roots here.
            service.notifySetCDB(ClangLanguageServiceUtils.getProjectRoots(myProject));
          }
        }
        ClangLanguageService indexer = myProvider.getIfStartedIndexer();
        if (indexer != null) {
          indexer.notifySetCDB(ClangLanguageServiceUtils.getProjectRoots(myProject));
        }
      });
    }

    @Override
    public void selectedResolveConfigurationChanged() {
      // Nothing happens if the main service has not started. If the service's WSL id differs from
      // the project's current one, both services are stopped and started again, so they run
      // against the newly selected environment.
      @Nullable ClangLanguageService langService = myProvider.getIfStarted();
      if (langService == null) return;

      final String wslMsId = ClangUtils.getCurrentWslMsId(myProject);
      if (!langService.getWslMsId().equals(wslMsId)) {
        stopLanguageService(myProvider);

        initLanguageService(myProvider, myProject);
      }
    }
  }

  private static class MyClangdBulkFilesListener implements BulkFileListener {
    @NotNull
    private final ClangLanguageServiceProvider myProvider;

    private MyClangdBulkFilesListener(@NotNull ClangLanguageServiceProvider provider) {
      myProvider = provider;
    }

    /**
     * Three event kinds are handled after the VFS applies them: moves, name changes and content
     * changes caused by a save. Every other event is ignored.
     */
    @Override
    public void after(@NotNull List<? extends @NotNull VFileEvent> events) {
      for (VFileEvent e : events) {
        if (e instanceof VFileMoveEvent) {
          VFileMoveEvent event = (VFileMoveEvent)e;
          VirtualFile file = event.getFile();
          String oldUrl = event.getOldParent().getUrl() + "/" + file.getName();
          String newUrl = file.getUrl();

          ClangLanguageService service = myProvider.getIfStarted();
          if (service != null) {
            service.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
          }
          ClangLanguageService indexer = myProvider.getIfStartedIndexer();
          if (indexer != null) {
            indexer.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
          }
        }
        else if (e instanceof VFilePropertyChangeEvent && ((VFilePropertyChangeEvent)e).getPropertyName().equals(VirtualFile.PROP_NAME)) {
          VFilePropertyChangeEvent event = (VFilePropertyChangeEvent)e;
          if (!Objects.equals(event.getNewValue(), event.getOldValue())) {
            String newName = (String)event.getNewValue();
            String newUrl = event.getFile().getUrl();
            assert newUrl.endsWith(newName);
            String oldName = (String)event.getOldValue();
            String oldUrl = newUrl.substring(0, newUrl.length() - newName.length()) + oldName;
            ClangLanguageService service = myProvider.getIfStarted();
            if (service != null) {
              service.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
            }
            ClangLanguageService indexer = myProvider.getIfStartedIndexer();
            if (indexer != null) {
              indexer.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
            }
          }
        }
        else if (e instanceof VFileContentChangeEvent && e.isFromSave()) {
          VirtualFile file = ((VFileContentChangeEvent)e).getFile();
          ClangLanguageService service = myProvider.getIfStarted();
          if (service != null) {
            service.notifyDocumentSaved(file);
          }
          ClangLanguageService indexer = myProvider.getIfStartedIndexer();
          if (indexer != null) {
            indexer.notifyDocumentSaved(file);
          }
        }
      }
    }
  }

  private static class MyClangdDocumentsListener implements DocumentListener {
    @NotNull
    private final Project myProject;
    @NotNull
    private final ClangLanguageServiceProvider myProvider;

    private MyClangdDocumentsListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
      // Documents without a backing file are ignored. The saved state is read after the edit, so
      // an edit that leaves no unsaved changes also yields a saved notification right after the
      // change.
      VirtualFile file = FileDocumentManager.getInstance().getFile(event.getDocument());
      final boolean isDocumentSaved = !FileDocumentManager.getInstance().isDocumentUnsaved(event.getDocument());
      if (file != null) {
        ClangLanguageService service = myProvider.getIfStarted();
        if (service != null) {
          service.notifyDocumentChanged(file, event);
          if (isDocumentSaved) {
            service.notifyDocumentSaved(file);
          }
        }
        ClangLanguageService indexer = myProvider.getIfStartedIndexer();
        if (indexer != null) {
          indexer.notifyDocumentChanged(file, event);
          if (isDocumentSaved) {
            indexer.notifyDocumentSaved(file);
          }
        }
      }
    }
  }

  private static class MyClangdEditorsListener implements EditorFactoryListener {
    @NotNull
    private final Project myProject;
    @NotNull
    private final ClangLanguageServiceProvider myProvider;

    private MyClangdEditorsListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
      VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
      // Opens are relayed only for editors of this project that have a backing file.
      if (file != null && event.getEditor().getProject() == myProject) {
        ClangLanguageService service = myProvider.getIfStarted();
        if (service != null) {
          service.notifyDocumentOpened(file, new EditorOpenRequestId(event.getEditor()));
        }
        ClangLanguageService indexer = myProvider.getIfStartedIndexer();
        if (indexer != null) {
          indexer.notifyDocumentOpened(file, new EditorOpenRequestId(event.getEditor()));
        }
      }
    }

    @Override
    public void editorReleased(@NotNull EditorFactoryEvent event) {
      VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
      if (file != null) {
        ClangLanguageService service = myProvider.getIfStarted();
        if (service != null) {
          // The request id is built from the released editor, the same way it was built on open.
          service.notifyDocumentClosed(file, new EditorOpenRequestId(event.getEditor()));
        }
        ClangLanguageService indexer = myProvider.getIfStartedIndexer();
        if (indexer != null) {
          indexer.notifyDocumentClosed(file, new EditorOpenRequestId(event.getEditor()));
        }
      }
    }
  }

  private static class MyClangdSettingsListener implements ClangdSettingsListener {
    @NotNull
    private final Project myProject;
    @NotNull
    private final ClangLanguageServiceProvider myProvider;

    MyClangdSettingsListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void onClangdOnChanged(boolean value) {
      // The passed value is ignored and the current setting is read again from ClangUtils. Turning
      // clangd on calls initLanguageService; turning it off stops both services.
      if (ClangUtils.isClangdOn(myProject)) {
        initLanguageService(myProvider, myProject);
      } else {
        stopLanguageService(myProvider);
      }
    }
  }
}

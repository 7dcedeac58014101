/*
 * Starts a clangd-based language service and a separate indexer service for a project, and keeps
 * both informed of what happens in the IDE. runStartupActivity checks the project and its provider
 * inside one read action, starts the services when clangd is on, and then registers listeners. The
 * listeners forward editor opens and closes, document edits and saves, file moves and renames,
 * workspace changes and the clangd on/off setting to whichever of the two services is already
 * running. They look services up with getIfStarted, so events arriving while a service is stopped
 * are dropped. initLanguageService sends open editors and the project's source files to the
 * services on a pooled thread and, unless the indexer is a dummy, feeds the indexer's results back
 * into the main service.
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyStatusBarWidgetFactory;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Implements DumbAware, so the platform may run this activity while indexes are still being built.
 */
public class ClangLanguageServiceStartupActivity implements StartupActivity.DumbAware {
  @Override
  public void runActivity(@NotNull Project project) {
    // In unit test mode nothing starts automatically; runStartupActivity is public and returns a
    // future, so it can be invoked directly.
    if (ApplicationManager.getApplication().isUnitTestMode()) return;

    runStartupActivity(project);
  }

  /**
   * The future completes with false for a default or disposed project, a missing provider, or
   * clangd turned off. Otherwise it mirrors initLanguageService's future: true after open files
   * were sent, false if the project was disposed first, or exceptional if that step failed. The
   * listeners are registered even when clangd is off, so turning the setting on later can start
   * the services.
   */
  public static @NotNull CompletableFuture<Boolean> runStartupActivity(@NotNull Project project) {
    if (project.isDefault() || project.isDisposed()) {
      return CompletableFuture.completedFuture(false);
    }
    project.getService(CppModulesState.class); // initialize the CppModulesState service eagerly

    CompletableFuture<Boolean> result = new CompletableFuture<>();

    // check getProvider for null is under one read action
    ApplicationManager.getApplication().runReadAction(() -> {
      // Disposal is checked again because the project can be disposed between the first check and
      // the moment the read action starts.
      if (project.isDisposed()) {
        result.complete(false);
        return;
      }
      final ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(project);
      if (provider == null) {
        result.complete(false);
        return;
      }
      // The result is completed later from the pooled thread, so this read action and the returned
      // future do not wait for clangd.
      if (ClangUtils.isClangdOn(project)) {
        initLanguageService(provider, project).whenComplete((res, ex) -> {
          if (ex != null) {
            result.completeExceptionally(ex);
          }
          else {
            // The open-files future carries a Boolean, so this maps true to true and both false
            // and null to false.
            result.complete(Boolean.TRUE.equals(res));
          }
        });
      }
      else {
        result.complete(false);
      }

      // A single connection carries all project-level subscriptions below.
      final MessageBusConnection connection = project.getMessageBus().connect();
      connection.subscribe(ProfileChangeAdapter.TOPIC, new ProfileChangeAdapter() {
        @Override
        public void profileChanged(@NotNull InspectionProfile profile) {
          // Changing an inspection profile can change the clang-tidy settings, so the clang-tidy
          // status bar widget is refreshed.
          StatusBarWidgetsManager statusBarWidgetsManager = project.getService(StatusBarWidgetsManager.class);
          if (statusBarWidgetsManager != null) {
            statusBarWidgetsManager.updateWidget(ClangTidyStatusBarWidgetFactory.class);
          }
        }
      });

      connection.subscribe(OCWorkspaceListener.TOPIC, new MyClangdWorkspaceListener(project, provider));
      connection.subscribe(ClangdSettingsListener.TOPIC, new MyClangdSettingsListener(project, provider));
      connection.subscribe(VirtualFileManager.VFS_CHANGES, new MyClangdBulkFilesListener(provider));
      // The project is the parent disposable, so both editor-factory listeners are removed when
      // the project is disposed.
      EditorFactory.getInstance().getEventMulticaster().addDocumentListener(new MyClangdDocumentsListener(project, provider), project);
      EditorFactory.getInstance().addEditorFactoryListener(new MyClangdEditorsListener(project, provider), project);
    });

    return result;
  }

  @NotNull
  private static CompletableFuture<Object> initLanguageService(@NotNull ClangLanguageServiceProvider provider, @NotNull Project project) {
    final ClangLanguageService service = provider.getOrStart();
    final ClangLanguageService indexer = provider.getOrStartIndexer();

    final CompletableFuture<Object> openFilesFuture = new CompletableFuture<>();

    // Walking the editors and collecting all configuration sources runs off the caller's thread;
    // only the editor walk is wrapped in a read action.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      if (project.isDisposed()) {
        openFilesFuture.complete(false);
        return;
      }
      ReadAction.run(() -> {
        openAtService(project, service);
        openAtService(project, indexer);
      });

      Set<VirtualFile> roots = getProjectRoots(project);
      if (!roots.isEmpty()) {
        // The main service receives the compilation database only in clangd-only mode, while the
        // indexer receives it whenever it is active. An empty root set sends nothing to either
        // service.
        if (service.isActive() && ClangdBridge.isClangdOnlyMode()) {
          service.notifySetCDB(roots);
        }
        if (indexer.isActive()) {
          indexer.notifySetCDB(roots);
        }
      }
      // Completes with true even when neither service was active and nothing was sent.
      openFilesFuture.complete(true);
    });


    // A dummy indexer produces no results, so nothing is loaded or subscribed in that case.
    if (!indexer.isDummy()) {
      // Results of an earlier indexing run, stored under the clangd modules path, are loaded into
      // the main service if present. The empty list means no symbol files are reported as deleted.
      File graphFile = Paths.get(service.getClangdModulesPath(), "compilation_graph.txt").toFile();
      if (graphFile.exists()) {
        service.notifyLoadGraph(graphFile.getPath());
      }
      File symbolsDir = Paths.get(service.getClangdModulesPath(), "symbols").toFile();
      if (symbolsDir.exists()) {
        service.notifyLoadIndex(Collections.emptyList(), symbolsDir.getPath());
      }

      // Each call opens a new connection on the indexer's message bus. Graph, full index and
      // partial index results are relayed to the main service, so it serves data that the indexer
      // produces.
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
        public void onIndexPartFinished(@NotNull String path) {
          service.notifyIndexPartFinished(path);
        }
      });
    }

    return openFilesFuture;
  }

  /**
   * Union of the source files of every resolve configuration. The set removes files shared by
   * several configurations and is empty when the workspace has no configurations.
   */
  private static Set<VirtualFile> getProjectRoots(@NotNull Project project) {
    Set<VirtualFile> roots = new HashSet<>();
    for (OCResolveConfiguration configuration : OCWorkspace.getInstance(project).getConfigurations()) {
      roots.addAll(configuration.getSources());
    }
    return roots;
  }

  /**
   * Called inside ReadAction.run. Only editors belonging to exactly this project are sent, and
   * editors whose document has no backing file are skipped. Each editor gets its own request id,
   * so two editors on one file produce two open notifications.
   */
  private static void openAtService(@NotNull Project project, @NotNull ClangLanguageService service) {
    if (project.isDisposed()) return;
    if (!service.isActive()) return;

    for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
      Project editorProject = editor.getProject();
      if (editorProject == project) {
        final VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (file != null) {
          service.notifyDocumentOpened(file, new EditorOpenRequestId(editor));
        }
      }
    }
  }

  /**
   * Stops the main service first, then the indexer.
   */
  private static void stopLanguageService(@NotNull ClangLanguageServiceProvider provider) {
    provider.stop();
    provider.stopIndexer();
  }

  /**
   * Reacts to workspace changes by restarting the services when the WSL target changed and by
   * resending the compilation database.
   */
  private static class MyClangdWorkspaceListener implements OCWorkspaceListener {
    @NotNull private final Project myProject;
    @NotNull private final ClangLanguageServiceProvider myProvider;

    private MyClangdWorkspaceListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void workspaceChanged(@NotNull OCWorkspaceEvent event) {
      selectedResolveConfigurationChanged();

      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        if (myProject.isDisposed()) {
          return;
        }

        if (ClangdBridge.isClangdOnlyMode()) {
          ClangLanguageService service = myProvider.getIfStarted();
          if (service != null) {
            service.notifySetCDB(getProjectRoots(myProject));
          }
        }

        ClangLanguageService indexer = myProvider.getIfStartedIndexer();
        if (indexer != null) {
          indexer.notifySetCDB(getProjectRoots(myProject));
        }
      });
    }

    @Override
    public void selectedResolveConfigurationChanged() {
      // When the main service is not running, nothing happens, even if the indexer is running.
      ClangLanguageService langService = myProvider.getIfStarted();
      if (langService == null) return;

      final String wslMsId = ClangUtils.getCurrentWslMsId(myProject);
      // A running service is bound to one WSL id; when the current id differs, both services are
      // stopped and started again. The future from initLanguageService is not awaited.
      if (!langService.getWslMsId().equals(wslMsId)) {
        stopLanguageService(myProvider);

        initLanguageService(myProvider, myProject);
      }
    }
  }

  /**
   * Pairs editor lifetimes with open and close notifications, passing an EditorOpenRequestId built
   * from the editor itself in both cases.
   */
  private static class MyClangdEditorsListener implements EditorFactoryListener {
    @NotNull private final Project myProject;
    @NotNull private final ClangLanguageServiceProvider myProvider;

    private MyClangdEditorsListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
      VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
      // Opens are sent only for editors with a backing file whose project is exactly this one.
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
      // Releases are forwarded for any editor with a backing file; the project is not compared
      // here.
      VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
      if (file != null) {
        ClangLanguageService service = myProvider.getIfStarted();
        if (service != null) {
          service.notifyDocumentClosed(file, new EditorOpenRequestId(event.getEditor()));
        }

        ClangLanguageService indexer = myProvider.getIfStartedIndexer();
        if (indexer != null) {
          indexer.notifyDocumentClosed(file, new EditorOpenRequestId(event.getEditor()));
        }
      }
    }
  }

  /**
   * Registered on the global multicaster, so it receives changes to every document and keeps only
   * those with a backing file.
   */
  private static class MyClangdDocumentsListener implements DocumentListener {
    @NotNull private final Project myProject;
    @NotNull private final ClangLanguageServiceProvider myProvider;

    private MyClangdDocumentsListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
      VirtualFile file = FileDocumentManager.getInstance().getFile(event.getDocument());
      // Computed once after the change has been applied, so both services see the same saved
      // state. When the document is no longer unsaved, a save notification follows the change.
      boolean isSaved = !FileDocumentManager.getInstance().isDocumentUnsaved(event.getDocument());
      if (file != null) {
        ClangLanguageService service = myProvider.getIfStarted();
        if (service != null) {
          service.notifyDocumentChanged(file, event);
          if (isSaved) {
            service.notifyDocumentSaved(file);
          }
        }

        ClangLanguageService indexer = myProvider.getIfStartedIndexer();
        if (indexer != null) {
          indexer.notifyDocumentChanged(file, event);
          if (isSaved) {
            indexer.notifyDocumentSaved(file);
          }
        }
      }
    }
  }

  /**
   * Turns VFS moves, renames and saves into move and save notifications for both services.
   */
  private static class MyClangdBulkFilesListener implements BulkFileListener {
    @NotNull private final ClangLanguageServiceProvider myProvider;

    private MyClangdBulkFilesListener(@NotNull ClangLanguageServiceProvider provider) {
      myProvider = provider;
    }

    @Override
    public void after(@NotNull List<? extends @NotNull VFileEvent> events) {
      for (VFileEvent e : events) {
        if (e instanceof VFileMoveEvent event) {
          VirtualFile file = event.getFile();
          String oldPath = event.getOldParent().getUrl() + "/" + file.getName();
          String newPath = file.getUrl();

          ClangLanguageService service = myProvider.getIfStarted();
          if (service != null) {
            service.notifyDocumentMoved(event.getFile(), oldPath, newPath);
          }

          ClangLanguageService indexer = myProvider.getIfStartedIndexer();
          if (indexer != null) {
            indexer.notifyDocumentMoved(event.getFile(), oldPath, newPath);
          }
        }
        else if (e instanceof VFilePropertyChangeEvent && ((VFilePropertyChangeEvent)e).getPropertyName().equals("name")) {
          VFilePropertyChangeEvent propertyEvent = (VFilePropertyChangeEvent)e;
          if (!Objects.equals(propertyEvent.getNewValue(), propertyEvent.getOldValue())) {
            String newName = (String)propertyEvent.getNewValue();
            String newPath = propertyEvent.getFile().getUrl();
            assert newPath.endsWith(newName);

            String oldName = (String)propertyEvent.getOldValue();
            String oldPath = newPath.substring(0, newPath.length() - newName.length()) + oldName;

            ClangLanguageService service = myProvider.getIfStarted();
            if (service != null) {
              service.notifyDocumentMoved(propertyEvent.getFile(), oldPath, newPath);
            }

            ClangLanguageService indexer = myProvider.getIfStartedIndexer();
            if (indexer != null) {
              indexer.notifyDocumentMoved(propertyEvent.getFile(), oldPath, newPath);
            }
          }
        } 
        else if (e instanceof VFileContentChangeEvent contentChangeEvent && e.isFromSave()) {
          // Only content changes that came from a save are forwarded; other content changes are
          // ignored by this listener.
          VirtualFile file = contentChangeEvent.getFile();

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

  /**
   * Starts or stops both services when the clangd on/off setting changes.
   */
  static private class MyClangdSettingsListener implements ClangdSettingsListener {
    @NotNull private final Project myProject;
    @NotNull private final ClangLanguageServiceProvider myProvider;

    MyClangdSettingsListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider provider) {
      myProject = project;
      myProvider = provider;
    }

    @Override
    public void onClangdOnChanged(boolean value) {
      // Reads the current setting from the project instead of the value parameter, then either
      // starts both services or stops both.
      if (ClangUtils.isClangdOn(myProject)) {
        initLanguageService(myProvider, myProject);
      } else {
        stopLanguageService(myProvider);
      }
    }
  }
}

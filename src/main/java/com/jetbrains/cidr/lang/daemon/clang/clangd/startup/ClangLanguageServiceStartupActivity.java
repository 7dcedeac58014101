/*
 * Sets up clangd integration for each opened project. Inside one read action it gets the project's
 * language service provider and starts its services if clangd is on. It then records which
 * annotators to use and subscribes to clangd settings changes. It also registers document, editor
 * and file-system listeners that forward events to whatever service the provider currently holds;
 * all of these registrations are tied to the project's lifetime. When settings change,
 * MyClangdSettingsListener starts or stops the services and resets the annotator choice. In unit
 * test mode the caller waits up to five seconds for startup to finish.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.jetbrains.cidr.lang.daemon.OCAnnotator;
import com.jetbrains.cidr.lang.daemon.OCConstantAnnotatorEnabler;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.EditorOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class ClangLanguageServiceStartupActivity implements StartupActivity, DumbAware {
  private static final Logger LOG = Logger.getInstance(ClangLanguageServiceStartupActivity.class.getName());

  /**
   * Entry point for running the same setup outside the platform's startup sequence.
   */
  public static void runStartupActivity(@NotNull Project project) {
    new ClangLanguageServiceStartupActivity().runActivity(project);
  }

  @Override
  public void runActivity(@NotNull Project project) {
    // The default project and disposed projects get no language services.
    if (project.isDefault() || project.isDisposed()) return;

    // Carries the startup future out of the read-action lambda so it can be awaited after the lock
    // is released.
    Ref<CompletableFuture<?>> initFuture = Ref.create();
    ApplicationManager.getApplication().runReadAction((Runnable)() -> {
      // Checked again because the project may have been disposed before the read action began.
      if (project.isDisposed()) return;
      ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(project);
      if (provider == null) return;
      // Every loop below iterates this array, which here holds the single provider.
      final ClangLanguageServiceProvider[] providers = new ClangLanguageServiceProvider[]{provider};

      // The forwarding listeners below are registered even when clangd is off. Each event looks up
      // provider.getService() and skips null, so a service started later by the settings listener
      // starts receiving events.
      if (ClangUtils.isClangdOn(project)) {
        CompletableFuture<?> future = initLanguageServices(providers, project);
        initFuture.set(future);
      }
      configureDefaultAnnotators(project);
      // The connection is disposed with the project.
      project.getMessageBus().connect(project).subscribe(ClangdSettingsListener.TOPIC, new MyClangdSettingsListener(project, providers));

      // The multicaster reports changes in every document; only changes whose document maps to a
      // file are forwarded.
      EditorFactory.getInstance().getEventMulticaster().addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(@NotNull DocumentEvent event) {
          VirtualFile file = FileDocumentManager.getInstance().getFile(event.getDocument());
          for (ClangLanguageServiceProvider provider : providers) {
            if (file != null) {
              ClangLanguageService service = provider.getService();
              if (service != null) {
                service.notifyDocumentChanged(file, event);
              }
            }
          }
        }
      }, project);

      EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryListener() {
        @Override
        public void editorCreated(@NotNull EditorFactoryEvent event) {
          VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
          // Only editors belonging to this project announce an opened document.
          if (file != null && event.getEditor().getProject() == project) {
            for (ClangLanguageServiceProvider provider : providers) {
              ClangLanguageService service = provider.getService();
              if (service != null) {
                // A new EditorOpenRequestId is built per notification from the editor; open and
                // close events for the same editor both pass it.
                service.notifyDocumentOpened(file, new EditorOpenRequestId(event.getEditor()));
              }
            }
          }
        }

        @Override
        public void editorReleased(@NotNull EditorFactoryEvent event) {
          VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
          if (file != null) {
            for (ClangLanguageServiceProvider provider : providers) {
              ClangLanguageService service = provider.getService();
              if (service != null) {
                service.notifyDocumentClosed(file, new EditorOpenRequestId(event.getEditor()));
              }
            }
          }
        }
      }, project);

      VirtualFileManager.getInstance().addVirtualFileListener(new VirtualFileListener() {
        @Override
        public void contentsChanged(@NotNull VirtualFileEvent event) {
          // Only content changes caused by saving are reported as saves.
          if (event.isFromSave()) {
            VirtualFile file = event.getFile();
            for (ClangLanguageServiceProvider provider : providers) {
              ClangLanguageService service = provider.getService();
              if (service != null) {
                service.notifyDocumentSaved(file);
              }
            }
          }
        }

        @Override
        public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
          // Only actual renames are forwarded as moves.
          if ("name".equals(event.getPropertyName()) && !Objects.equals(event.getNewValue(), event.getOldValue())) {
            String newName = (String) event.getNewValue();
            String newUrl = event.getFile().getUrl();
            assert newUrl.endsWith(newName);
            String oldName = (String) event.getOldValue();
            String oldUrl = newUrl.substring(0, newUrl.length() - newName.length()) + oldName;

            for (ClangLanguageServiceProvider provider : providers) {
              ClangLanguageService service = provider.getService();
              if (service != null) {
                service.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
              }
            }
          }
        }

        @Override
        public void fileMoved(@NotNull VirtualFileMoveEvent event) {
          VirtualFile file = event.getFile();
          // The file keeps its name on a move, so the old URL is the old parent's URL plus "/" and
          // that name.
          String oldUrl = event.getOldParent().getUrl() + "/" + file.getName();
          String newUrl = file.getUrl();
          for (ClangLanguageServiceProvider provider : providers) {
            ClangLanguageService service = provider.getService();
            if (service != null) {
              service.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
            }
          }
        }
      }, project);
    });

    // Only tests block for startup. Failures and timeouts are logged rather than rethrown.
    if (ApplicationManager.getApplication().isUnitTestMode() && !initFuture.isNull()) {
      try {
        initFuture.get().get(5, TimeUnit.SECONDS);
      }
      catch (InterruptedException | ExecutionException e) {
        LOG.warn("Initialization of language services was interrupted or caused an exception", e);
      }
      catch (TimeoutException e) {
        LOG.warn("Initialization of language services takes more than 5 seconds");
      }
    }
  }

  @NotNull
  private static CompletableFuture<?> initLanguageServices(@NotNull ClangLanguageServiceProvider[] providers,
                                                           @NotNull Project project) {
    // For each provider, starts the service and the indexer, then announces editors that are
    // already open. A failed start is logged and mapped to null, so the combined future always
    // completes normally. The indexer is requested whatever the start result.
    final List<CompletableFuture<?>> futures = new ArrayList<>();
    for (ClangLanguageServiceProvider provider : providers) {
      CompletableFuture<ClangLanguageService> startFuture = provider.start().exceptionally(ex -> {
        LOG.warn(ex);
        return null;
      });
      futures.add(startFuture);
      provider.getOrStartIndexer();

      // Editors opened before the service was ready never produced an editorCreated event for it,
      // so each of this project's open editors is announced here. This runs on a pooled thread
      // under a read lock.
      startFuture.thenAccept(service -> {
        if (service != null) {
          ApplicationManager.getApplication().executeOnPooledThread(() ->
            ReadAction.run(() -> {
              if (project.isDisposed()) return;
              // A service that is no longer active receives no notifications.
              if (!service.isActive()) {
                return;
              }
              for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
                Project editorProject = editor.getProject();
                if (editorProject == project) {
                  VirtualFile vFile = FileDocumentManager.getInstance().getFile(editor.getDocument());
                  if (vFile != null) {
                    service.notifyDocumentOpened(vFile, new EditorOpenRequestId(editor));
                  }
                }
              }
            })
          );
        }
      });
    }
    // Completes once every start attempt has finished, success or not.
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
  }

  /**
   * Stops both the language service and the indexer of every provider.
   */
  private static void stopLanguageServices(@NotNull ClangLanguageServiceProvider[] providers) {
    for (ClangLanguageServiceProvider provider : providers) {
      provider.stop();
      provider.stopIndexer();
    }
  }

  private static class MyClangdSettingsListener implements ClangdSettingsListener {
    @NotNull
    private final Project myProject;
    @NotNull
    private final ClangLanguageServiceProvider[] myProviders;

    MyClangdSettingsListener(@NotNull Project project, @NotNull ClangLanguageServiceProvider[] providers) {
      myProject = project;
      myProviders = providers;
    }

    @Override
    public void onClangdOnChanged(boolean value) {
      configureLanguageServices();
      configureDefaultAnnotators(myProject);
    }

    @Override
    public void onClangdShowErrorsChanged(boolean value) {
      configureDefaultAnnotators(myProject);
    }

    private void configureLanguageServices() {
      if (ClangUtils.isClangdOn(myProject)) {
        initLanguageServices(myProviders, myProject);
      }
      else {
        stopLanguageServices(myProviders);
      }
    }
  }

  static private void configureDefaultAnnotators(@NotNull Project project) {
    // The legacy annotators are used when clangd is off or its error display is disabled. The
    // choice is stored on the project as user data.
    final boolean legacy = !ClangUtils.isClangdOn(project) || !ClangUtils.isClangdShowErrors(project);
    project.putUserData(OCAnnotator.CLANGD_ANNOTATOR_ENABLER, new OCConstantAnnotatorEnabler(legacy));
  }
}

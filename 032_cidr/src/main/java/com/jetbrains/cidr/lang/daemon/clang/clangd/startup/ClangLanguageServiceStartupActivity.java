/*
 * Starts the clangd-backed language service for a project when clangd is enabled, and forwards the
 * IDE's document, editor and file-system events to it. One provider is looked up under a read
 * action and wrapped in a one-element array that every listener shares, so a service that the
 * settings listener later starts or stops is seen by all of them. Events reach a service only if
 * the provider has already started it. A clangd settings change turns the service on or off and
 * re-chooses the legacy annotator, which is also set once at startup.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup;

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
import com.jetbrains.cidr.lang.daemon.OCLegacyAnnotator;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.EditorOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ClangLanguageServiceStartupActivity implements StartupActivity.DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
        // In unit-test mode nothing is started or registered and annotators are left as they are;
        // runStartupActivity stays public and static, so it can still be called on its own.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return;
        }
        runStartupActivity(project);
        configureDefaultAnnotators(project);
    }

    public static void runStartupActivity(@NotNull final Project project) {
        // The default project and disposed projects get no service and no listeners.
        if (project.isDefault() || project.isDisposed()) {
            return;
        }
        ApplicationManager.getApplication().runReadAction(() -> {
            // Checked again because the project can be disposed between the check above and the
            // moment the read action runs.
            if (project.isDisposed()) return;
            final ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(project);
            if(provider == null) {
                return;
            }
            // The single provider is kept in an array so the anonymous listeners below and
            // MyClangdSettingsListener all loop over the same shared providers.
            final ClangLanguageServiceProvider[] providers = {provider};
            // The service is started here only if clangd is already on, but the listeners are
            // registered either way so that turning clangd on later through settings works.
            if (ClangUtils.isClangdOn(project)) {
                initLanguageServices(providers, project);
            }
            // The connection has no parent disposable, so it lasts as long as the project's
            // message bus.
            project.getMessageBus().connect().subscribe(ClangdSettingsListener.TOPIC, new MyClangdSettingsListener(project, providers));
            // The multicaster sees documents from every project and nothing here filters by
            // project; passing the project as disposable removes the listener when the project is
            // disposed.
            EditorFactory.getInstance().getEventMulticaster().addDocumentListener(new DocumentListener() {
                @Override
                public void documentChanged(@NotNull DocumentEvent event) {
                    final VirtualFile file = FileDocumentManager.getInstance().getFile(event.getDocument());
                    for (final ClangLanguageServiceProvider provider : providers) {
                        // Documents with no backing file, such as in-memory ones, are skipped; the
                        // check sits inside the loop but does not depend on the provider.
                        if (file == null) {
                            continue;
                        }
                        // An edit never starts a service; only one that is already running is told
                        // about it.
                        final ClangLanguageService service = provider.getIfStarted();
                        if (service != null) {
                            service.notifyDocumentChanged(file, event);
                        }
                    }
                }
            }, project);
            EditorFactory.getInstance().addEditorFactoryListener(new EditorFactoryListener() {
                @Override
                public void editorCreated(@NotNull EditorFactoryEvent event) {
                    final VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
                    // Unlike the document listener, editors belonging to other projects are
                    // ignored.
                    if (file == null || event.getEditor().getProject() != project) {
                        return;
                    }
                    for (final ClangLanguageServiceProvider provider : providers) {
                        final ClangLanguageService service = provider.getIfStarted();
                        if (service != null) {
                            // The open request id is built from the editor itself, so each editor
                            // showing the same file gets its own open notification.
                            service.notifyDocumentOpened(file, new EditorOpenRequestId(event.getEditor()));
                        }
                    }
                }

                @Override
                public void editorReleased(@NotNull EditorFactoryEvent event) {
                    final VirtualFile file = FileDocumentManager.getInstance().getFile(event.getEditor().getDocument());
                    if (file == null || event.getEditor().getProject() != project) {
                        return;
                    }
                    for (final ClangLanguageServiceProvider provider : providers) {
                        final ClangLanguageService service = provider.getIfStarted();
                        if (service != null) {
                            service.notifyDocumentClosed(file, new EditorOpenRequestId(event.getEditor()));
                        }
                    }
                }
            }, project);
            // after() runs once the events are applied, so a moved or renamed file already reports
            // its new URL.
            project.getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
                @Override
                public void after(@NotNull List<? extends VFileEvent> events) {
                    for (VFileEvent e : events) {
                        if (e instanceof VFileMoveEvent) {
                            final VFileMoveEvent event = (VFileMoveEvent) e;
                            final VirtualFile file = event.getFile();
                            String oldUrl = event.getOldParent().getUrl() + "/" + file.getName();
                            String newUrl = file.getUrl();
                            for (final ClangLanguageServiceProvider provider : providers) {
                                final ClangLanguageService service = provider.getIfStarted();
                                if (service != null) {
                                    service.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
                                }
                            }
                        } else if (e instanceof VFilePropertyChangeEvent) {
                            final VFilePropertyChangeEvent event = (VFilePropertyChangeEvent) e;
                            // A rename arrives as a name property change; an event whose old and
                            // new names are equal is not forwarded.
                            if (event.getPropertyName().equals(VirtualFile.PROP_NAME) &&
                                    !Objects.equals(event.getNewValue(), event.getOldValue())) {
                                String newName = (String) event.getNewValue();
                                String newUrl = event.getFile().getUrl();
                                assert newUrl.endsWith(newName);
                                String oldName = (String) event.getOldValue();
                                // a rename keeps the parent, so the old URL is the new one with the name swapped
                                String oldUrl = newUrl.substring(0, newUrl.length() - newName.length()) + oldName;
                                for (final ClangLanguageServiceProvider provider : providers) {
                                    final ClangLanguageService service = provider.getIfStarted();
                                    if (service != null) {
                                        service.notifyDocumentMoved(event.getFile(), oldUrl, newUrl);
                                    }
                                }
                            }
                        } else if (e instanceof VFileContentChangeEvent) {
                            final VFileContentChangeEvent event = (VFileContentChangeEvent) e;
                            // Only content changes caused by a save are forwarded; other disk
                            // content changes are not.
                            if (e.isFromSave()) {
                                final VirtualFile file = event.getFile();
                                for (final ClangLanguageServiceProvider provider : providers) {
                                    final ClangLanguageService service = provider.getIfStarted();
                                    if (service != null) {
                                        service.notifyDocumentSaved(file);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        });
    }

    /**
     * getOrStart runs on the calling thread for each provider. A pooled task then reports every
     * editor already open in this project, because the editor listener only sees editors created
     * after the service exists.
     */
    private static void initLanguageServices(@NotNull final ClangLanguageServiceProvider[] providers, @NotNull final Project project) {
        for (final ClangLanguageServiceProvider provider : providers) {
            final ClangLanguageService service = provider.getOrStart();
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                // The read action keeps the editor list and the document-to-file lookups
                // consistent while they are being walked.
                ReadAction.run(() -> {
                    if (project.isDisposed()) {
                        return;
                    }
                    // The service may not be active when the task runs, for example if it was
                    // stopped in the meantime, so no open notifications are sent.
                    if (!service.isActive()) {
                        return;
                    }

                    // Editors from other projects are skipped, and so are editors whose document
                    // has no backing file.
                    for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
                        Project editorProject = editor.getProject();
                        if (editorProject != project) {
                            continue;
                        }

                        VirtualFile vFile = FileDocumentManager.getInstance().getFile(editor.getDocument());
                        if (vFile != null) {
                            service.notifyDocumentOpened(vFile, new EditorOpenRequestId(editor));
                        }
                    }
                });
            });
        }
    }

    /**
     * Called when clangd is switched off; it stops each provider, after which getIfStarted-guarded
     * listeners send nothing.
     */
    private static void stopLanguageServices(@NotNull final ClangLanguageServiceProvider[] providers) {
        for (final ClangLanguageServiceProvider provider : providers) {
            provider.stop();
        }
    }

    private static void configureDefaultAnnotators(@NotNull Project project) {
        // The legacy annotator is enabled unless clangd is on and also shows errors: clangd on
        // with errors shown gives false, and every other combination gives true.
        boolean legacy = !ClangUtils.isClangdOn(project) || !ClangUtils.isClangdShowErrors(project);
        OCLegacyAnnotator.enable(project, legacy, true);
    }

    /**
     * Reacts to clangd settings for one project using the same providers array as the startup
     * listeners, so restarting or stopping here affects every forwarding path.
     */
    private static class MyClangdSettingsListener implements ClangdSettingsListener {
        @NotNull
        private final Project myProject;
        private final ClangLanguageServiceProvider @NotNull [] myProviders;

        MyClangdSettingsListener(@NotNull Project project, ClangLanguageServiceProvider @NotNull [] providers) {
            myProject = project;
            myProviders = providers;
        }

        @Override
        public void onClangdOnChanged(boolean value) {
            // The services are started or stopped before the annotators are chosen.
            configureLanguageServices();
            configureDefaultAnnotators(myProject);
        }

        @Override
        public void onClangdShowErrorsChanged(boolean value) {
            // Showing or hiding clangd errors only changes which annotator runs; the service
            // itself is left as it is.
            configureDefaultAnnotators(myProject);
        }

        private void configureLanguageServices() {
            // The current setting is read again instead of using the callback's value argument.
            if (ClangUtils.isClangdOn(myProject)) {
                initLanguageServices(myProviders, myProject);
            } else {
                stopLanguageServices(myProviders);
            }
        }
    }
}

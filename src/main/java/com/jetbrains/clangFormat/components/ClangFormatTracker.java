/*
 * Keeps clangd and cached data in step with clang-format settings and files for a project. On
 * startup, skipped in unit tests, activateClangFormatTracker first tells clangd whether to format,
 * then registers listeners that live as long as the given Disposable. Code style changes re-sync
 * clangd, and disposal turns clangd formatting off and removes that listener. Toggling clangd
 * either disables clang-format or fires a change, and colour scheme changes drop cached objects
 * for open clang-format config files. Creating, deleting, editing or renaming clang-format files
 * fires a change.
 */
package com.jetbrains.clangFormat.components;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.codeInsight.documentation.QuickDocUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsListener;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent;
import com.intellij.psi.codeStyle.CodeStyleSettingsListener;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.settings.ClangFormatSettings;
import com.jetbrains.jsonSchema.impl.JsonCachedValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatTracker implements StartupActivity.DumbAware {

  @Override
  public void runActivity(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }

    // The project is its own parent disposable, so every listener stays registered until the
    // project closes.
    activateClangFormatTracker(project, project);
  }

  public static void activateClangFormatTracker(@NotNull Project project, @NotNull Disposable disposable) {
    // The sync happens before listeners are registered, so clangd starts from the current ENABLED
    // value.
    notifyClangdAboutFormatActivity(project, true);

    activateClangdTracker(project, disposable);
    activateClangFormatFileTracker(project, disposable);
  }

  private static void activateClangdTracker(@NotNull Project project, @NotNull Disposable disposable) {
    CodeStyleSettingsListener listener = new CodeStyleSettingsListener() {
      @Override
      public void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event) {
        notifyClangdAboutFormatActivity(project, true);
      }
    };
    CodeStyleSettingsManager.getInstance(project).addListener(listener);

    Disposer.register(disposable, new Disposable() {
      @Override
      public void dispose() {
        // Passing false makes formatViaClangd false whatever ENABLED says, so clangd stops
        // formatting once tracking ends.
        notifyClangdAboutFormatActivity(project, false);

        CodeStyleSettingsManager.removeListener(project, listener);
      }
    });

    project.getMessageBus().connect(disposable).subscribe(ClangdSettingsListener.TOPIC, new ClangdSettingsListener() {
      @Override
      public void onClangdOnChanged(boolean clangdOn) {
        // Turning clangd off while clang-format is enabled switches clang-format off, passing
        // false, and setClangFormatEnabled fires the change itself. Any other combination just
        // fires a change.
        if(!clangdOn && CodeStyle.getSettings(project)
          .getCustomSettings(ClangFormatSettings.class)
          .ENABLED) {
          ClangFormatUtils.setClangFormatEnabled(project, clangdOn);
        } else {
          ClangFormatUtils.fireClangFormatChanged(project);
        }
      }
    });

    project.getMessageBus().connect(disposable).subscribe(EditorColorsManager.TOPIC, new EditorColorsListener() {
      @Override
      public void globalSchemeChange(@Nullable EditorColorsScheme scheme) {
        final FileEditor[] editors = FileEditorManager.getInstance(project).getAllEditors();
        final FileDocumentManager documentManager = FileDocumentManager.getInstance();
        final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        final DocumentationComponent component = QuickDocUtil.getActiveDocComponent(project);
        // The file shown in the active quick documentation component, or null, so that component
        // can be refreshed if it shows an affected config file.
        final PsiFile documentedFile = component == null
                                       ? null
                                       : component.getElement() == null
                                         ? null
                                         : component.getElement().getContainingFile();
        for (FileEditor editor : editors) {
          final VirtualFile virtualFile = editor.getFile();
          if(virtualFile != null && ClangFormatFileUtils.isClangFormatConfig(virtualFile)) {
            final Document document = documentManager.getDocument(virtualFile);
            if(document != null) {
              // getCachedPsiFile creates no PSI, so open config files without existing PSI are
              // skipped.
              final PsiFile psiFile = psiDocumentManager.getCachedPsiFile(document);
              if (psiFile != null) {
                // Clears the cached object for this file so it is rebuilt on next use.
                JsonCachedValues.OBJECT_FOR_FILE_KEY.set(psiFile, null);
                // A reference comparison: the documentation tool window is refreshed only when it
                // shows exactly this PSI file.
                if(documentedFile == psiFile) {
                  DocumentationManager.getInstance(project).updateToolwindowContext();
                }
              }
            }
          }
        }
      }
    });
  }

  private static void notifyClangdAboutFormatActivity(@NotNull Project project, boolean pluginOn) {
    if (project.isDisposed()) {
      return;
    }

    final ClangFormatSettings cf = CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class);
    // For example, ENABLED true with pluginOn false gives false, so clangd stops formatting.
    final boolean formatViaClangd = cf.ENABLED && pluginOn;

    final ClangdSettings clangdSettings = ClangdSettings.getInstance(project);
    clangdSettings.setFormatViaClangd(formatViaClangd);

    // clangd is switched on when it must format but is never switched off here.
    if (formatViaClangd) {
      clangdSettings.setClangdEnabled(true);
    }
  }

  public static void activateClangFormatFileTracker(@NotNull Project project, @NotNull Disposable disposable) {
    VirtualFileListener clangFormatListener = new VirtualFileListener() {
      @Override
      public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
        if (VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
          // Checking both names catches renames into and out of a clang-format name, since either
          // one changes which config applies.
          if (ClangFormatFileUtils.isClangFormatName((String)event.getNewValue()) ||
              ClangFormatFileUtils.isClangFormatName((String)event.getOldValue())) {
            ClangFormatUtils.fireClangFormatChanged(project);
          }
        }
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) { notifyMaybeClangFormatFileChange(event);}

      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {notifyMaybeClangFormatFileChange(event);}

      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {notifyMaybeClangFormatFileChange(event);}

      private void notifyMaybeClangFormatFileChange(@NotNull VirtualFileEvent event) {
        final VirtualFile vfChangedFile = event.getFile();
        // Create, delete and content events are judged by the event's file alone, so changes to
        // other files fire nothing.
        if(ClangFormatFileUtils.isClangFormatConfig(vfChangedFile)) {
          ClangFormatUtils.fireClangFormatChanged(project);
        }
      }
    };

    // Registering with the disposable removes this listener automatically when that disposable is
    // disposed.
    VirtualFileManager.getInstance().addVirtualFileListener(clangFormatListener, disposable);
  }
}

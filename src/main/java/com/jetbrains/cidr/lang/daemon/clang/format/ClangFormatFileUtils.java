/*
 * Static helpers that find, name, save and create clang-format config files, and that put error
 * text into generated YAML style. A file-based style source is a URL made of a fixed prefix plus a
 * canonical path; getClangFormatFile strips the prefix and resolves the rest through the VFS.
 * Before indent options are read from transient code style settings, unsaved config documents are
 * flushed on the dispatch thread. Export writes the project's current code style into a new config
 * file inside one undoable write command.
 */
package com.jetbrains.cidr.lang.daemon.clang.format;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.application.AppUIExecutor;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.util.ExceptionUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.project.CidrProjectWizardUtil;
import com.jetbrains.clangFormat.fus.ClangFormatUsageCollector;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Paths;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangFormatFileUtils {
  public static final @NonNls String CLANG_FORMAT_ID = "ClangFormat";
  public static final @NonNls String CLANG_FORMAT_FILE_PREFIX = "clang-format-file://";
  public static final @NonNls String CLANG_FORMAT_SETTINGS_ID = "clangFormatSettings";
  public static final @NonNls String CLANG_FORMAT1 = ".clang-format";
  public static final @NonNls String CLANG_FORMAT2 = "_clang-format";
  public static final @NonNls String CLANG_FORMAT_DEFAULT =
    "# The default implementation for the project without .clang-format\nBasedOnStyle: LLVM\n";

  private static final @NonNls String ourErrorPrefix = "# Error: ";
  /**
   * With an empty suffix, the extractor below only has to match the prefix, because every string
   * ends with the empty string.
   */
  private static final @NonNls String ourErrorSuffix = "";

  @Contract(pure = true)
  public static boolean isFileBasedClangFormatURL(@NotNull String url) {
    return url.startsWith(CLANG_FORMAT_FILE_PREFIX);
  }

  @Nullable
  public static VirtualFile getClangFormatFile(@NotNull String clangFormatURL, boolean refreshVFSIfNeeded) {
    // A URL without the prefix yields a null path, so null is returned without touching the VFS.
    String path = getClangFormatPathFromURL(clangFormatURL);
    try {
      return path == null ? null : VfsUtil.findFile(Paths.get(path), refreshVFSIfNeeded);
    } catch (Throwable t) {
      ClangFormatLog.LOG.warn(t);
      return null;
    }
  }

  public static CommonCodeStyleSettings.IndentOptions getOverriddenIndentOptions(@NotNull TransientCodeStyleSettings transientSettings) {
    final PsiFile codeFile = transientSettings.getPsiFile();
    if (codeFile == null) return CommonCodeStyleSettings.IndentOptions.DEFAULT_INDENT_OPTIONS;
    final Application application = ApplicationManager.getApplication();
    // Saving happens only on the dispatch thread: it runs at once if write access is held,
    // otherwise later on the write thread, and is dropped if the project is disposed first.
    if (application.isDispatchThread()) {
      if (application.isWriteAccessAllowed()) saveAllClangFormatDocuments();
      else
        AppUIExecutor.onWriteThread().later().expireWith(codeFile.getProject()).submit(() -> saveAllClangFormatDocuments());
    }

    // The scheduled save may run after this returns, so these options can still reflect the config
    // file as it was before saving.
    return transientSettings.getLanguageIndentOptions(codeFile.getLanguage());
  }

  public static void saveAllClangFormatDocuments() {
    final Application application = ApplicationManager.getApplication();
    // Off the dispatch thread nothing is saved; the method only asserts that read access is held.
    if (!application.isDispatchThread()) {
      application.assertReadAccessAllowed();
      return;
    }
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    for (Document document : fileDocumentManager.getUnsavedDocuments()) {
      final VirtualFile file = fileDocumentManager.getFile(document);
      // Only unsaved documents backed by a file whose name matches exactly are saved.
      if (file != null && isClangFormatConfig(file)) {
        fileDocumentManager.saveDocument(document);
      }
    }
  }

  public static boolean isClangFormatConfig(@NotNull VirtualFile file) {
    return isClangFormatName(file.getName());
  }

  public static boolean isClangFormatName(String fileName) {
    // The match is exact and case-sensitive, so a name such as "x.clang-format" does not count.
    return CLANG_FORMAT1.equals(fileName) || CLANG_FORMAT2.equals(fileName);
  }

  @Nullable
  public static String getClangFormatPathFromURL(@NotNull String clangFormatURL) {
    if (!isFileBasedClangFormatURL(clangFormatURL)) return null;
    return clangFormatURL.substring(CLANG_FORMAT_FILE_PREFIX.length());
  }

  @NotNull
  public static String getClangFormatFileURL(@NotNull VirtualFile clangFormat) {
    // This is the inverse of getClangFormatPathFromURL and uses the canonical path.
    return CLANG_FORMAT_FILE_PREFIX + clangFormat.getCanonicalPath();
  }

  public static boolean exportSettingsToClangFormatFileInDirectory(@NotNull Project project, @NotNull VirtualFile directory) {
    assert directory.isDirectory();
    try {
      // The creation is logged before the existence check, so it is recorded even when the method
      // later returns false.
      ClangFormatUsageCollector.clangFormatFileCreated.log(project);
      WriteCommandAction
        .writeCommandAction(project)
        .withName(ClangdBundle.message("cf.create.cf.file.action.name"))
        .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION)
        .run(() -> {
          // Throwing inside the command aborts before any file is created; the caller sees false.
          if (hasClangFormatFileInDirectory(directory, CLANG_FORMAT1)) throw new FileAlreadyExistsException(CLANG_FORMAT1);
          final VirtualFile vfClangFormat = directory.createChildData(project, CLANG_FORMAT1);
          // The charset is set before saving so the text is written as UTF-8.
          vfClangFormat.setCharset(StandardCharsets.UTF_8);
          VfsUtil.saveText(vfClangFormat,
                           ClangFormatChangeSettingsProvider
                             .convertCurrentCodeStyleToClangFormat(project, CodeStyle.getSettings(project)));

          // Open the new file in the editor, except in tests and while a new project is being generated.
          if (!ApplicationManager.getApplication().isUnitTestMode() && 
              CidrProjectWizardUtil.NEW_PROJECT_GENERATION_IN_PROGRESS.get(project) == null) {
            // The editor opens only after the command finishes, and the request is skipped if the
            // project has been disposed by then.
            ApplicationManager.getApplication().invokeLater(
              () -> FileEditorManager.getInstance(project).openFile(vfClangFormat, true),
              project.getDisposed()
            );
          }
        });
    }
    catch (FileAlreadyExistsException ignore) {
      return false;
    }
    catch (Throwable t) {
      // The command may wrap the exception thrown inside it, so the cause is checked too; any
      // other failure is rethrown.
      if (t.getCause() instanceof FileAlreadyExistsException) return false;
      ExceptionUtil.rethrow(t);
    }

    return true;
  }

  public static boolean hasClangFormatFileInDirectory(@NotNull final VirtualFile directory, @NonNls @NotNull String cfName) {
    VirtualFile vfClangFormat = directory.findChild(cfName);
    // A dirty VFS entry may be stale, so it gets a synchronous, non-recursive refresh and the
    // lookup is repeated.
    if (vfClangFormat instanceof VirtualFileImpl && ((VirtualFileImpl)vfClangFormat).isDirty()) {
      vfClangFormat.refresh(false, false);
      vfClangFormat = directory.findChild(cfName);
    }
    return vfClangFormat != null;
  }

  @NotNull
  public static String getErrorStyleFor(@NotNull String message) {
    // For example, "bad key" gives "# Error: bad key\n".
    return ourErrorPrefix + message + "\n";
  }

  @Nullable
  public static String getErrorMessageFromYAMLine(@NotNull String lineWithError) {
    // For example, "# Error: bad key" gives "bad key", and a line without the prefix gives null; a
    // trailing newline, if present, stays in the message.
    String message = extractSubstringBetweenPrefixAndSuffix(lineWithError, ourErrorPrefix, ourErrorSuffix);
    return message;
  }

  @Nullable
  private static String extractSubstringBetweenPrefixAndSuffix(@NotNull String string, @NotNull String prefix, @NotNull String suffix) {
    // The length check keeps the prefix and suffix from overlapping, so the substring bounds are
    // always valid.
    if (string.length() >= prefix.length() + suffix.length() && string.startsWith(prefix) && string.endsWith(suffix)) {
      return string.substring(prefix.length(), string.length() - suffix.length());
    }
    return null;
  }
}

/*
 * Helpers that locate, save, create and parse clang-format configuration files. Settings can point
 * to a config through a string made of a fixed prefix plus a file path: getClangFormatFile strips
 * the prefix and resolves the path through the VFS, and getClangFormatFileURL builds the reverse
 * string. The export methods turn the project code style into text and write it as .clang-format
 * inside an undoable write command, refusing to replace an existing file unless asked. Error
 * messages are encoded as YAML comment lines with a fixed prefix and decoded by the inverse
 * method. Before indent options are returned, unsaved config documents are saved or scheduled for
 * saving.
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
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.util.ExceptionUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.project.CidrProjectWizardUtil;
import com.jetbrains.clangFormat.ClangFormatCoroutineScope;
import com.jetbrains.clangFormat.fus.ClangFormatUsageCollector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Paths;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangFormatFileUtils {
  @NonNls
  public static final String CLANG_FORMAT_ID="ClangFormat";

  @NonNls
  public static final String CLANG_FORMAT_FILE_PREFIX = "clang-format-file://";
  @NonNls
  public static final String CLANG_FORMAT_SETTINGS_ID = "clangFormatSettings";
  @NonNls
  public static final String CLANG_FORMAT1 = ".clang-format";
  @NonNls
  public static final String CLANG_FORMAT2 = "_clang-format";
  @NonNls
  public static final String CLANG_FORMAT_DEFAULT = "# The default implementation for the project without .clang-format\n" +
                                              "BasedOnStyle: LLVM\n";

  /**
   * Because the prefix starts with "#", an error line stays a YAML comment. For example,
   * getErrorStyleFor("bad key") gives "# Error: bad key\n", and getErrorMessageFromYAMLine("#
   * Error: bad key") gives back "bad key".
   */
  @NonNls private static final String ourErrorPrefix = "# Error: ";
  /**
   * With an empty suffix, the endsWith check in extractSubstringBetweenPrefixAndSuffix always
   * passes, so only the prefix decides a match.
   */
  @NonNls private static final String ourErrorSuffix = "";

  @Contract(pure = true)
  public static boolean isFileBasedClangFormatURL(@NotNull String url) {
    return url.startsWith(CLANG_FORMAT_FILE_PREFIX);
  }

  @Nullable
  public static VirtualFile getClangFormatFile(@NotNull String clangFormatURL, boolean refreshVFSIfNeeded) {
    String path = getClangFormatPathFromURL(clangFormatURL);
    try {
      // Paths.get can throw on a malformed path string; the catch below logs that and returns
      // null, the same result as a missing file.
      return path == null ? null : VfsUtil.findFile(Paths.get(path), refreshVFSIfNeeded);
    }
    catch (Throwable e) {
      ClangFormatLog.LOG.warn(e);
      return null;
    }
  }

  public static CommonCodeStyleSettings.IndentOptions getOverriddenIndentOptions(@NotNull TransientCodeStyleSettings transientSettings) {
    PsiFile codeFile = transientSettings.getPsiFile();
    // Without a PSI file there is no language to look up, so the defaults are returned and no
    // saving is requested.
    if (codeFile == null) return CommonCodeStyleSettings.IndentOptions.DEFAULT_INDENT_OPTIONS;

    // Requests that edits to open config documents be written to disk before the options are read;
    // the save may be deferred rather than done now.
    saveAllClangFormatDocumentsNowOrLater(codeFile.getProject());
    return transientSettings.getLanguageIndentOptions(codeFile.getLanguage());
  }


  public static void saveAllClangFormatDocumentsNowOrLater(@NotNull Project project) {
    Application application = ApplicationManager.getApplication();
    // If write access is already held, saving runs synchronously; otherwise it is queued on the
    // write thread and dropped if the project's clang-format coroutine scope ends first.
    if (application.isWriteAccessAllowed()) {
      saveAllClangFormatDocuments();
    }
    else {
      AppUIExecutor.onWriteThread().later()
        .expireWith(ClangFormatCoroutineScope.getInstance(project)).submit(() -> saveAllClangFormatDocuments());
    }
  }


  public static void saveAllClangFormatDocuments() {
    Application application = ApplicationManager.getApplication();
    // Documents are saved only on the dispatch thread; on any other thread the method only asserts
    // read access and saves nothing.
    if (application.isDispatchThread()) {
      FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      final Document[] unsavedDocuments = fileDocumentManager.getUnsavedDocuments();
      for (Document _document : unsavedDocuments) {
        final VirtualFile _file = fileDocumentManager.getFile(_document);
        // Only documents whose file name is exactly ".clang-format" or "_clang-format" are saved;
        // other unsaved documents are left alone.
        if (_file != null && isClangFormatConfig(_file)) {
          fileDocumentManager.saveDocument(_document);
        }
      }
    }
    else {
      application.assertReadAccessAllowed();
    }
  }

  public static boolean isClangFormatConfig(@NotNull VirtualFile file) {
    return isClangFormatName(file.getName());
  }

  public static boolean isClangFormatName(String name) {
    return CLANG_FORMAT1.equals(name) || CLANG_FORMAT2.equals(name);
  }

  @Nullable
  public static String getClangFormatPathFromURL(@NotNull String clangFormatURL) {
    if (!isFileBasedClangFormatURL(clangFormatURL)) return null;

    return clangFormatURL.substring(CLANG_FORMAT_FILE_PREFIX.length());
  }

  @NotNull
  public static String getClangFormatFileURL(@NotNull VirtualFile clangFormat) {
    return CLANG_FORMAT_FILE_PREFIX + clangFormat.getCanonicalPath();
  }

  public static boolean exportSettingsToClangFormatFileInDirectory(@NotNull Project project, @NotNull VirtualFile directory) {
    // This assert is checked only when assertions are enabled; otherwise createChildData on a
    // non-directory fails inside the write action.
    assert directory.isDirectory();
    try {
      // The usage event is logged before the write is attempted, so it is also recorded when the
      // file already exists and false is returned.
      ClangFormatUsageCollector.clangFormatFileCreated.log(project);
      VirtualFile vfClangFormat = exportTextSettingsToClangFormatFileInDirectory(project,
                                                                                 directory,
                                                                                 ClangFormatChangeSettingsProvider.convertCurrentCodeStyleToClangFormat(project, CodeStyle.getSettings(project)),
                                                                                 false);
      // The new file is opened in an editor only outside unit tests and when no new-project
      // generation is running; the request expires when the project is disposed.
      if (!ApplicationManager.getApplication().isUnitTestMode() &&
          CidrProjectWizardUtil.NEW_PROJECT_GENERATION_IN_PROGRESS.get(project) == null) {
        ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project).openFile(vfClangFormat, true),
                                                        project.getDisposed());
      }
    }
    catch (FileAlreadyExistsException e) {
      return false;
    }
    catch (Throwable e) {
      // The write command can wrap the FileAlreadyExistsException thrown in its lambda, so one
      // level of cause is unwrapped; every other throwable is rethrown unchanged.
      if (e.getCause() instanceof FileAlreadyExistsException) return false;

      ExceptionUtil.rethrow(e);
    }
    return true;
  }

  public static VirtualFile exportTextSettingsToClangFormatFileInDirectory(@NotNull Project project,
                                                                           @NotNull VirtualFile directory,
                                                                           @NotNull String settingsText,
                                                                           boolean overwrite)
    throws IOException {

    // The lambda cannot assign a local variable, so the created or reused file is passed out
    // through this Ref.
    final Ref<VirtualFile> result = Ref.create();
    WriteCommandAction.writeCommandAction(project).withName(ClangdBundle.message("cf.create.cf.file.action.name"))
                      .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION).run(() -> {
      // Only ".clang-format" is checked, so an existing "_clang-format" does not block creating
      // ".clang-format" beside it.
      VirtualFile vfClangFormat = findClangFormatFileInDirectory(directory, CLANG_FORMAT1);
      if (vfClangFormat != null) {
        if (!overwrite) {
          throw new FileAlreadyExistsException(CLANG_FORMAT1);
        }
      }
      else {
        vfClangFormat = directory.createChildData(project, CLANG_FORMAT1);
      }
      // The charset is set before saveText so the text is encoded as UTF-8.
      vfClangFormat.setCharset(StandardCharsets.UTF_8);
      VfsUtil.saveText(vfClangFormat, settingsText);
      // Reloading makes any open document for this file show the newly written text instead of
      // stale contents.
      FileDocumentManager.getInstance().reloadFiles(vfClangFormat);

      result.set(vfClangFormat);
    });
    return result.get();
  }

  public static boolean hasClangFormatFileInDirectory(@NotNull VirtualFile directory, @NonNls @NotNull String cfName) {
    return findClangFormatFileInDirectory(directory, cfName) != null;
  }

  @Nullable
  private static VirtualFile findClangFormatFileInDirectory(@NotNull VirtualFile directory,
                                                            @NonNls @NotNull String cfName) {
    VirtualFile vfClangFormat = directory.findChild(cfName);
    // A dirty VirtualFileImpl may be out of date, so it is refreshed synchronously and
    // non-recursively, and the lookup is repeated to drop a child that no longer exists.
    if (vfClangFormat instanceof VirtualFileImpl && ((VirtualFileImpl)vfClangFormat).isDirty()) {
      vfClangFormat.refresh(false, false);
      vfClangFormat = directory.findChild(cfName);
    }
    return vfClangFormat;
  }

  @NotNull
  public static String getErrorStyleFor(@NotNull String message) {
    return ourErrorPrefix + message + "\n";
  }

  @Nullable
  public static String getErrorMessageFromYAMLine(@NotNull String lineWithError) {
    return extractSubstringBetweenPrefixAndSuffix(lineWithError, ourErrorPrefix, ourErrorSuffix);
  }

  @Nullable
  private static String extractSubstringBetweenPrefixAndSuffix(@NotNull String string, @NotNull String prefix, @NotNull String suffix) {
    // The length check keeps prefix and suffix from overlapping. Any line that does not match
    // returns null rather than an empty or partial message.
    if (string.length() < prefix.length() + suffix.length() || !string.startsWith(prefix) || !string.endsWith(suffix)) return null;
    return string.substring(prefix.length(), string.length() - suffix.length());
  }
}

/*
 * Builds a clangd bug report for the file in the action's context. A dialog picks the variant, and
 * doPreprocess asks the clang language service for a preprocessed report under a progress
 * indicator. A prepare method then turns the first preprocessed file into a map from archive entry
 * name to text. A ReportHandler consumes that map: it either saves a ZIP at a path chosen in a
 * save dialog, or logs an error carrying the entries as attachments. The as-is variant also lexes
 * the preprocessed text for string literals on directive lines, then adds the disk contents of
 * those files or the report's macro text.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.PathUtilRt;
import com.intellij.util.io.Compressor;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ObfuscatorImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ObfuscatorKt;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.lexer.OCLexer;
import com.jetbrains.cidr.lang.lexer.OCLexerSettings;
import com.jetbrains.cidr.lang.parser.OCPunctuatorElementType;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdReportBugAction extends AnAction {

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    // Both a project and a current file are required; without either, no dialog is shown.
    if (project == null) return;

    final VirtualFile curFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
    if (curFile == null) return;

    ClangdReportBugDialog dialog = new ClangdReportBugDialog(project);
    dialog.show();

    // IOException from building the archive or writing the file is only logged as a warning, so a
    // failed report never reaches the user as an error.
    try {
      if (dialog.isOK()) {
        // When sending as an exception, the as-is report goes out as one ZIP attachment, while the
        // preprocessed variants go out as one text attachment per entry. Saving always writes a
        // ZIP.
        switch (dialog.getSelectedOption()) {
          case PREPROCESSED:
            ReportHandler reportHandler = dialog.getSendAsException() ? ClangdReportBugAction::reportException
                                                                      : ClangdReportBugAction::reportSaveZip;
            preparePreprocessedReport(project, curFile, false, reportHandler);
            break;

          case PREPROCESSED_AND_OBFUSCATED:
            reportHandler = dialog.getSendAsException() ? ClangdReportBugAction::reportException
                                                        : ClangdReportBugAction::reportSaveZip;
            preparePreprocessedReport(project, curFile, true, reportHandler);
            break;

          case AS_IS:
            reportHandler = dialog.getSendAsException() ? ClangdReportBugAction::reportExceptionZip
                                                        : ClangdReportBugAction::reportSaveZip;
            prepareAsIsReport(project, curFile, reportHandler);
            break;
        }
      }
    }
    catch (IOException ex) {
      ClangUtils.LOG.warn(ex);
    }
  }

  private static void preparePreprocessedReport(@NotNull Project project,
                                                @NotNull VirtualFile file,
                                                boolean obfuscate,
                                                @NotNull ReportHandler handler) throws IOException  {
    ClangPreprocessedReport report = doPreprocess(project, file);
    // Nothing is reported when the service gives no report (doPreprocess returns null after an
    // ExecutionException) or no files. Only the first preprocessed file is used.
    if (report == null || report.getPreprocessedFiles().isEmpty()) return;

    // The same instance, or null for the plain variant, is handed to each getter below.
    final Obfuscator obfuscator = obfuscate ? new ObfuscatorImpl() : null;
    ClangPreprocessedReport.PreprocessedFile ppFile = report.getPreprocessedFiles().get(0);
    Map<String, String> file2Content = new HashMap<>();
    file2Content.put("CompilationInfo.txt", ppFile.getCompilationInfoAsString(obfuscator));

    // The entry name keeps only the target's file name, so a target path "/src/a.cpp" becomes
    // "preprocessed_a.cpp".
    String fileName = "preprocessed_" + PathUtilRt.getFileName(ppFile.getTargetPath(obfuscator));
    file2Content.put(fileName, ppFile.getContent(obfuscator));
    if (ppFile.lastDiagnostics != null) {
      file2Content.put("LastDiagnostics.txt", ppFile.lastDiagnostics);
    }

    handler.accept(project, file2Content);
  }

  private static void prepareAsIsReport(@NotNull Project project,
                                        @NotNull VirtualFile file,
                                        @NotNull ReportHandler handler) throws IOException {
    final ClangPreprocessedReport report = doPreprocess(project, file);
    if (report == null || report.getPreprocessedFiles().isEmpty()) return;

    final ClangPreprocessedReport.PreprocessedFile ppFile = report.getPreprocessedFiles().get(0);
    // Without preprocessed text there is nothing to scan for included paths, so no report is
    // produced.
    if (ppFile.content == null) return;

    Set<String> paths = new HashSet<>();

    // Lexer settings enable the latest C++ standard and compiler extensions so the whole
    // preprocessed text can be tokenized.
    OCLexer lexer = new OCLexer(
      OCLexerSettings.forLanguage(CLanguageKind.CPP)
        .allowAvailabilityExpression().allowGccAutoType().allowMsvcExtensions().allowNullabilityKeywords()
        .setLanguageStandard(OCLanguageStandard.latestCpp()).build());

    lexer.start(ppFile.content);
    IElementType tt = lexer.getTokenType();
    while (tt != null) {
      // A '#' punctuator starts a directive. Its string literals are collected until a whitespace
      // token containing a newline, so for the line # 1 "/inc/a.h" 1 the path "/inc/a.h" is
      // stripped of its quotes, normalized and added to paths.
      if (tt instanceof OCPunctuatorElementType && "#".contentEquals(((OCPunctuatorElementType)tt).getName())) {
        // collect string literals of the directive up to the end of its line
        tt = lexer.getTokenType();
        // Whitespace without a newline, such as spaces between the line number and the literal,
        // does not end the directive.
        while (tt != null && !(OCTokenTypes.WHITESPACES.contains(tt) && lexer.getTokenText().indexOf('\n') >= 0)) {
          if (tt == OCTokenTypes.STRING_LITERAL) {
            paths.add(ObfuscatorKt.normalizePath(StringUtil.trim(lexer.getTokenText(), chr -> chr != '"')));
          }
          lexer.advance();
          tt = lexer.getTokenType();
        }
      }
      else {
        lexer.advance();
        tt = lexer.getTokenType();
      }
    }

    // These names come from line markers but are not files, so they are not looked up on disk.
    paths.remove("<command line>");
    paths.remove("<built-in>");

    Map<String, String> file2Content = new HashMap<>();
    file2Content.put("CompilationInfo.txt", ppFile.getCompilationInfoAsString(null));
    if (ppFile.lastDiagnostics != null) {
      file2Content.put("LastDiagnostics.txt", ppFile.lastDiagnostics);
    }
    file2Content.put("preprocessed_" + PathUtilRt.getFileName(ppFile.getTargetPath(null)), ppFile.getContent(null));

    collectFiles(ppFile, paths, file2Content);
    handler.accept(project, file2Content);
  }

  @Nullable
  private static ClangPreprocessedReport doPreprocess(@NotNull Project project, @NotNull VirtualFile file) {
    ClangLanguageService service = ClangLanguageServiceProvider.getOrStart(project);
    return CidrConcurrentUtilsKt.computeUnderProgress(
      ClangdBundle.message("clangd.report.bug.collecting.title"), project, () -> {
        try {
          return CidrConcurrentUtilsKt.waitCancelAware(
            service.generatePreprocessedReport(Collections.singletonList(file.getUrl())), "preprocessed report");
        }
        catch (ExecutionException ex) {
          ClangUtils.LOG.warn(ex);
        }
        return null;
      });
  }

  @Nullable
  private static File getSavePath(@NotNull Project project) {
    // Characters other than letters, digits, '-' and '_' become underscores, so a project "My
    // Proj.1" suggests "My_Proj_1_report.zip".
    final String baseName = project.getName().replaceAll("[^a-zA-Z0-9\\-_]", "_");
    final FileSaverDescriptor descriptor = new FileSaverDescriptor(
      ClangdBundle.message("clangd.report.bug.save.title"),
      ClangdBundle.message("clangd.report.bug.save.description"));
    VirtualFileWrapper saved = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project).save(baseName + "_report.zip");
    // Null when no file is chosen; reportSaveZip then writes nothing.
    return saved != null ? saved.getFile() : null;
  }

  private static void collectFiles(@NotNull ClangPreprocessedReport.PreprocessedFile ppFile,
                                   @NotNull Collection<String> paths,
                                   @NotNull Map<String, String> file2Content) throws IOException {
    // Macro paths take the report's macro text. Other paths are read from disk, and those that do
    // not exist are skipped without notice.
    for (String path : paths) {
      if (!ClangRequestsHelper.isMacroPath(path)) {
        if (FileUtil.exists(path)) {
          file2Content.put(path, FileUtilRt.loadFile(new File(path)));
        }
      }
      else {
        file2Content.put(path, ppFile.macros);
      }
    }
  }

  @NotNull
  private static String convertWindowsPath(@NotNull String path) {
    // A drive-letter path gets a folder-like prefix for its ZIP entry: "C:/src/a.h" becomes
    // "/drive_C/src/a.h". Paths starting with "/" or shorter than two characters are returned
    // unchanged.
    if (path.length() > 1 && !path.startsWith("/") && path.charAt(1) == ':') {
      return "/drive_" + path.charAt(0) + path.substring(2);
    }
    return path;
  }

  private static void reportSaveZip(@NotNull Project project, @NotNull Map<String, String> file2Content) throws IOException {
    byte[] zipArchive = makeZipArchive(file2Content);

    File savePath = getSavePath(project);
    if (savePath != null) {
      FileUtil.writeToFile(savePath, zipArchive);
    }
  }

  private static void reportExceptionZip(@NotNull Project project, @NotNull Map<String, String> file2Content) throws IOException {
    byte[] zipArchive = makeZipArchive(file2Content);

    // The whole archive travels as a single attachment of the logged error.
    ClangUtils.LOG.error("Collected sources are placed into ZIP archive. Please, attach it to the report",
                         new Attachment("report.zip", zipArchive, "Collected sources in a .zip archive"));
  }

  private static byte[] makeZipArchive(@NotNull Map<String, String> file2Content) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (Compressor.Zip zip = new Compressor.Zip(baos)) {
      for (Map.Entry<String, String> entry : file2Content.entrySet()) {
        // Each entry is stored as UTF-8 under its converted name.
        zip.addFile(convertWindowsPath(entry.getKey()), entry.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }

    // The bytes are taken only after try-with-resources has closed the archive, so its trailing
    // records are already written.
    return baos.toByteArray();
  }

  private static void reportException(@NotNull Project project, @NotNull Map<String, String> file2Content) throws IOException {
    List<Attachment> attachments = new ArrayList<>();
    for (Map.Entry<String, String> entry : file2Content.entrySet()) {
      // One text attachment per map entry, named by its key.
      attachments.add(new Attachment(entry.getKey(), entry.getValue()));
    }
    ClangUtils.LOG.error("Please, attach collected sources to the report", attachments.toArray(Attachment.EMPTY_ARRAY));
  }

  @FunctionalInterface
  private interface ReportHandler {
    void accept(@NotNull Project project, @NotNull Map<String, String> file2Content) throws IOException;
  }
}

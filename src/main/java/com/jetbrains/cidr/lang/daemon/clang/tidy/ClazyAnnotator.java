/*
 * Runs clazy checks on a C/C++ file and turns what they find into clang-tidy-style diagnostics for
 * the annotator. doAnnotate creates a temporary working directory, passes it to executeClazy and
 * deletes it afterwards; I/O, process and YAML errors become an error holder. executeClazy takes
 * one of two paths. If clangd handles tidy checks for an editor-backed or forced file, it waits
 * for the language service's parsed clazy diagnostics and converts them with convertClazyDiags.
 * Otherwise it runs the bundled clazy-standalone binary, possibly inside WSL, and reads the YAML
 * fixes it exports.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.wsl.WSLCommandLineOptions;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WslDistributionManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;
import com.jetbrains.cidr.lang.inspections.ClazyInspection;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextEdit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.error.YAMLException;

public class ClazyAnnotator extends ClangTidyAnnotator {
  private static final Logger LOG = Logger.getInstance(ClazyAnnotator.class);
  /**
   * Project user data read on the clangd path: clazy diagnostics are fetched unless this is
   * explicitly FALSE, so an unset value or TRUE both fetch them. With FALSE, an empty success list
   * is returned.
   */
  public static final Key<Boolean> TAKE_CLAZY_CONFIG = Key.create("CLANG_TIDY_ANNOTATOR_TAKE_CLAZY_CONFIG");

  /**
   * Optional inspection fixed at construction; when it is null, getInspection looks the inspection
   * up for each file instead.
   */
  private final ClazyInspection myPairedInspection;

  public ClazyAnnotator() {
    this(null);
  }

  public ClazyAnnotator(@Nullable ClazyInspection inspection) {
    myPairedInspection = inspection;
  }

  @Override
  public String getPairedBatchInspectionShortName() {
    // Batch runs pair this annotator with the clazy inspection's short name.
    return ClazyInspection.getInspectionShortName();
  }

  @Override
  protected ClangTidyInspectionBase getInspection(PsiFile ocFile, Project project) {
    return myPairedInspection != null ? myPairedInspection : CommonClangTidyUtil.getClazyInspection(ocFile, project);
  }

  /**
   * True only when clangd and tidy-via-clangd are both on and the file has a virtual file, since
   * computeWithParsed needs one. After that, either the forced setting or the presence of an
   * editor decides.
   */
  private static boolean useLanguageService(@NotNull final ClangTidyAnnotatorInfo info) {

    final Project project = info.getProject();
    if (ClangUtils.isClangdOn(project) && ClangUtils.isClangTidyViaClangdOn(project)) {
      if (info.getFile().getVirtualFile() == null) {
        return false;
      }
      if (ClangUtils.isClangTidyViaClangdForced(project)) {
        return true;
      }

      // Without the forced setting, only annotations that have an editor go through clangd; runs
      // without an editor use the standalone binary.
      return info.getEditor() != null;
    }
    return false;
  }

  @Nullable
  private ClangTidyAnnotationHolder executeClazy(@NotNull final ClangTidyAnnotatorInfo info, @NotNull File workingDirectory) throws IOException, ExecutionException {
    // Any inspection that is not a ClazyInspection yields null, meaning no annotations at all.
    if (!(info.getInspection() instanceof ClazyInspection)) return null;

    if (useLanguageService(info)) {
      ClangUtils.traceClangd(LOG, "Clangd is used for clazy diagnostics");
      ProgressIndicator currentIndicator = ProgressManager.getInstance().getProgressIndicator();
      // Wraps the caller's indicator when one is running, or else uses a fresh one. The same
      // indicator drives runProcess and is handed to the reparsing-pass listener below.
      ProgressIndicator indicator = currentIndicator != null ? new SensitiveProgressWrapper(currentIndicator) : new ProgressIndicatorBase();
      final Ref<ClangTidyAnnotationHolder> result = Ref.create();
      final MyMasterReparsingPassListener masterListener = trySubscribeForClangReparsingPass(info.getProject());
      MySlaveReparsingPassListener slaveListener = new MySlaveReparsingPassListener(indicator, info.getFile());
      // The listener is added before the work starts and removed in finally, so it is detached
      // even if runProcess throws or is cancelled.
      try {
        masterListener.addListener(slaveListener);

        ProgressManager.getInstance().runProcess(() -> {
          // Validity is read inside a read action. An invalid file, or a language service that has
          // not started, leaves the Ref empty, so the method returns null.
          Boolean isFileValid = ReadAction.compute(() -> info.getFile().isValid());
          if (!isFileValid) {
            return;
          }

          final ClangLanguageService languageService = ClangLanguageServiceProvider.getIfStarted(info.getProject());
          if (languageService == null) {
            return;
          }
          // Whatever the callback returns is stored as the result; every early return inside it
          // stores null.
          result.set(languageService.computeWithParsed(info.getFile().getVirtualFile(), response -> {
            if (response == null) {
              return null;
            }

            try {
              List<ClangTidyDiagnostic> diagnostics = new ArrayList<>();
              if (info.getProject().getUserData(TAKE_CLAZY_CONFIG) != Boolean.FALSE) {
                CompletableFuture<Supplier<List<ClangDiagnostic>>> clazyDiagsFuture = response.getClazyDiagnostics();
                Supplier<List<ClangDiagnostic>> clazySupplier =
                  CidrConcurrentUtilsKt.waitCancelAware(clazyDiagsFuture, Long.MAX_VALUE, "Clazy diagnostics");
                if (clazySupplier == null) {
                  return null;
                }
                @NlsSafe
                final CharSequence text = info.getDocument().getCharsSequence();
                // Line and column positions are converted against the document text as it is at
                // this point.
                diagnostics.addAll(convertClazyDiags(clazySupplier.get(), text, info.getInputFileName()));
              }

              return ClangTidyAnnotationHolder.success(diagnostics);
            } catch (TimeoutException | java.util.concurrent.ExecutionException e) {
              return null;
            }
          }));
        }, indicator);

      } finally {
        masterListener.removeListener(slaveListener);
      }
      return result.get();
    }
    else {
      ClangUtils.traceClangd(LOG, "Clazy is used for clazy diagnostics");
      File clazyPath = getBuiltinClazyPath();
      ClangTidyInspectionBase inspection = info.getInspection();
      // When this id is non-empty, the converter is given the id and the distribution's mount
      // root, so paths can be translated for WSL.
      String wslMsId = ClangUtils.getCurrentWslMsId(info.getProject());

      ClangUrlConverter converter = new ClangUrlConverter();

      WSLDistribution wslDistribution = null;
      if (!wslMsId.isEmpty()) {
        converter.setWslMsId(wslMsId);
        wslDistribution = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);
        converter.setWslMntRoot(wslDistribution.getMntRoot());
      }

      // The local built-in binary is checked even in WSL mode. If it is missing, a localized error
      // holder is returned before any file is written.
      if (!isAvailable(clazyPath)) {
        return ClangTidyAnnotationHolder.error(ClangdBundle.message("inspection.clazy.not.found"));
      }

      Document document = info.getDocument();
      // The stamp is taken before the overlays and database are generated, so edits made during
      // that setup can be detected later.
      long modificationStampOnStart = document.getModificationStamp();

      File inputFile = new File(info.getFile().getVirtualFile().getPath());
      // The mapping is kept as well as being serialized into the overlay file, because
      // loadDiagnosticsFromYaml needs it to map results back.
      OverlayMapping overlayMapping = generateVfsOverlays(workingDirectory);
      File vfsOverlay = generateVfsOverlay(overlayMapping, workingDirectory, converter);

      // Fixed file name inside the per-run temp directory; --export-fixes writes into it.
      File outputFile = new File(workingDirectory, "output.yaml");
      ClangTidyAnnotatorDebugInfoBuilder debugInfoBuilder = new ClangTidyAnnotatorDebugInfoBuilder();
      // The compilation database is written into the working directory, which -p later points at.
      File compilationDatabase = createCompilationDatabase(info, workingDirectory, inputFile, debugInfoBuilder, converter);
      if (collectDebugInformation(info)) {
        debugInfoBuilder.setCompilationDatabase(FileUtil.loadFile(compilationDatabase));
      }

      GeneralCommandLine commandLine = new GeneralCommandLine();
      if (converter.isWslMode()) {
        // In WSL mode the executable is a Linux-side path under the clangd directory.
        // copyBuiltinClangToolsInsideWSL puts the tools there before the process runs.
        commandLine.setExePath(ClangUtils.getWslClangdDirPath() + "/clazy-standalone");
      }
      else {
        commandLine.setExePath(clazyPath.getAbsolutePath());
      }

      String checksConfig = getClazyChecks(inspection);
      commandLine.addParameter("-checks=" + checksConfig);
      // Each path argument goes through fixWslPathIfRequired, so in WSL mode it names the file as
      // seen from inside the distribution.
      commandLine.addParameter("-p=" + fixWslPathIfRequired(workingDirectory.getPath(), converter));
      commandLine.addParameter("--vfsoverlay=" + fixWslPathIfRequired(vfsOverlay.getPath(), converter));
      commandLine.addParameter("--export-fixes=" + fixWslPathIfRequired(outputFile.getPath(), converter));
      // Restricts reports to the main input file rather than the headers it includes.
      commandLine.addParameter("--ignore-included-files");

      commandLine.addParameter(fixWslPathIfRequired(inputFile.getAbsolutePath(), converter));

      if (converter.isWslMode() && wslDistribution != null) {
        copyBuiltinClangToolsInsideWSL(wslMsId);

        // Patching must come after every parameter has been added, because it rewrites the whole
        // command line to run inside the distribution.
        commandLine = wslDistribution.patchCommandLine(commandLine, info.getProject(), new WSLCommandLineOptions());
      }

      if (collectDebugInformation(info)) {
        debugInfoBuilder.setCommandLine(commandLine.toString());
      }

      CapturingProcessHandler processHandler = createCapturedProcessHandler(commandLine);

      ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
      // If the document changed since the start, the run would analyze stale content, so null is
      // returned and the process is never started.
      if (modificationStampOnStart != document.getModificationStamp()) {
        return null;
      }
      // With an indicator, cancelling it can stop the running process.
      if (progressIndicator != null) {
        processHandler.runProcessWithProgressIndicator(progressIndicator);
      }
      else {
        processHandler.runProcess();
      }

      if (collectDebugInformation(info)) {
        // A run that produced no output file is recorded as empty output.
        debugInfoBuilder.setOutput(outputFile.exists() ? FileUtil.loadFile(outputFile) : "");
        info.getFile().putUserData(DEBUG_INFORMATION, debugInfoBuilder.build());
      }

      // A missing output file gives an empty list, so the result is still a success with no
      // diagnostics.
      List<ClangTidyDiagnostic> diagnostics = outputFile.exists() ?
        loadDiagnosticsFromYaml(outputFile, inputFile, overlayMapping, converter) : Collections.emptyList();

      // Only names starting with "clazy-" are kept. For example,
      // "clang-diagnostic-unused-variable" from the same run would be dropped.
      diagnostics =
        ContainerUtil.filter(diagnostics, it -> it.getDiagnosticName().startsWith("clazy-"));

      return ClangTidyAnnotationHolder.success(diagnostics);
    }
  }

  @NotNull
  @NlsSafe
  private static String getClazyChecks(@NotNull ClangTidyInspectionBase inspection) {
    // For a non-clazy inspection the result is an empty string, which produces the argument
    // "-checks=".
    return inspection instanceof ClazyInspection clazyInspection ? clazyInspection.getClazyChecks() : "";
  }

  @Override
  @Nullable
  public ClangTidyAnnotationHolder doAnnotate(@Nullable ClangTidyAnnotatorInfo info) {
    if (info == null) {
      return null;
    }
    // The document listener is registered before the run, in both the clangd and the standalone
    // cases.
    tryRegisterDocumentListener(info);
    File workingDirectory = null;
    try {
      // The directory is passed with deleteOnExit set to true, and it is also deleted in finally
      // whatever the outcome.
      workingDirectory = FileUtil.createTempDirectory("clion-clazy", null, true);
      return executeClazy(info, workingDirectory);
    } catch (IOException | ExecutionException | YAMLException exc) {
      LOG.warn(exc);
      return ClangTidyAnnotationHolder.error(exc.getMessage());
    }
    finally {
      if (workingDirectory != null) {
        FileUtil.delete(workingDirectory);
      }
    }
  }

  /**
   * Each clangd diagnostic becomes one tidy diagnostic. Its start and end positions become offsets
   * in the text, with one range covering them, and every fix-it edit becomes a replacement. The
   * check name is cut out of the message, and diagnostics without a clazy name are dropped.
   */
  private static List<ClangTidyDiagnostic> convertClazyDiags(final List<ClangDiagnostic> clangDiagnostics, final CharSequence text, final String inputFilename) {
    List<ClangTidyDiagnostic> diagnostics = new ArrayList<>();

    for (final ClangDiagnostic diag : clangDiagnostics) {
      List<ClangTidyRange> tidyRanges = new ArrayList<>();
      List<ClangTidyReplacement> tidyReplacements = new ArrayList<>();

      int offset = StringUtil.lineColToOffset(text, diag.getStartLine(), diag.getStartColumn());
      // A position that does not map into the text falls back to the last character index; for
      // empty text that index is -1.
      if (offset < 0) {
        offset = text.length() - 1;
      }
      int endOffset = StringUtil.lineColToOffset(text, diag.getEndLine(), diag.getEndColumn());
      if (endOffset < 0) {
        endOffset = text.length() - 1;
      }

      //add diag range
      tidyRanges.add(new ClangTidyRange(inputFilename, offset, endOffset - offset));

      for (CodeAction fixit : diag.getFixits()) {
        // Edits are grouped by URL, and each URL is turned into a file path. Offsets are still
        // computed against the annotated document's text.
        final Map<String, List<TextEdit>> changes = fixit.getEdit().getChanges();
        for (String url : changes.keySet()) {
          String path = VfsUtilCore.urlToPath(url);
          final List<TextEdit> edits = changes.get(url);
          for (TextEdit edit : edits) {
            final Position start = edit.getRange().getStart();
            final Position end = edit.getRange().getEnd();

            int fixitStartOffset = StringUtil.lineColToOffset(text, start.getLine(), start.getCharacter());
            int fixitEndOffset = StringUtil.lineColToOffset(text, end.getLine(), end.getCharacter());
            if (fixitStartOffset < 0) {
              // Unmappable edit positions use the same last-character fallback as the diagnostic
              // range.
              fixitStartOffset = text.length() - 1;
            }
            if (fixitEndOffset < 0) {
              fixitEndOffset = text.length() - 1;
            }

            final ClangTidyReplacement tidyReplacement = new ClangTidyReplacement(
              path, edit.getNewText(), fixitStartOffset, fixitEndOffset
            );

            tidyReplacements.add(tidyReplacement);
          }
        }
      }

      final String clazyMessage = diag.getMessage();
      // For example, with "Use QStringLiteral [-Wclazy-qstring-allocations]", the text before the
      // character preceding the match, trimmed, gives "Use QStringLiteral". The part up to "]"
      // gives "-Wclazy-qstring-allocations", keeping the "-W" prefix. Messages without "-Wclazy"
      // are skipped.
      int clazyDiagNameStart = clazyMessage.indexOf("-Wclazy");
      if (clazyDiagNameStart < 0) {
        continue;
      }
      int clazyDiagNameEnd = clazyMessage.indexOf("]", clazyDiagNameStart);

      ClangTidyDiagnostic tidyDiag = new ClangTidyDiagnostic(
        clazyMessage.substring(0, clazyDiagNameStart - 1).trim(),
        clazyMessage.substring(clazyDiagNameStart, clazyDiagNameEnd),
        inputFilename,
        offset,
        tidyRanges,
        tidyReplacements,
        null
      );

      diagnostics.add(tidyDiag);
    }
    return diagnostics;
  }

  @NotNull
  public static File getBuiltinClazyPath() {
    // The tool name gets ".exe" only on Windows; the directory comes from getBuiltinClangToolPath.
    return ClangUtils.getBuiltinClangToolPath(SystemInfo.isWindows ? "clazy-standalone.exe" : "clazy-standalone");
  }
}

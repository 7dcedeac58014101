/*
 * Runs an editor highlighting pass that asks a running clang language service for the parse of the
 * open file and turns its semantic highlightings and diagnostics into HighlightInfo objects.
 * doCollectInformation fills myHolder and myParseVersion, and doApplyInformationToEditor reads
 * them back, so collection must come before apply. Diagnostics are filtered by severity, code and
 * the trustworthiness of the compile setup. They are then sorted by position and converted with
 * quick fixes, problem groups and HTML tooltips whose notes link to source positions. When
 * applying, infos not wholly inside the restrict range are merged with the editor's existing clang
 * highlights that have an equal key, so those keep their attributes and fixes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.RainbowHighlighter;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.codeInsight.daemon.impl.quickfix.QuickFixAction;
import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangResolveUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.psi.OCFragmentVirtualFile;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements DumbAware, so the platform may run this pass while indexes are being built.
 */
public class ClangErrorsAnnotatorPass extends TextEditorHighlightingPass implements DumbAware {
  // maximum number of notes shown in a tooltip
  private static final int HINTS_LIMIT = 32;

  // maximum length of a single note in a tooltip
  private static final int HINT_LENGTH_LIMIT = 240;

  private static final Logger LOG = Logger.getInstance(ClangErrorsAnnotatorPass.class.getName());

  // severities whose diagnostics are never shown
  private static final IdentityHashMap<HighlightSeverity, Boolean> SUPPRESSED = new IdentityHashMap<>();

  static {
    // getHighlightSeverity maps clang's INFORMATION level to WEAK_WARNING, so diagnostics reported
    // at that level are dropped by filterDiagnostics through this map; lookups compare keys by
    // identity against the shared HighlightSeverity constants.
    SUPPRESSED.put(HighlightSeverity.INFORMATION, true);
    SUPPRESSED.put(HighlightSeverity.WEAK_WARNING, true);
  }

  @NotNull private final PsiFile myFile;
  @NotNull private final Editor myEditor;
  /**
   * Range being rehighlighted: new infos whose start and end both fall inside it are used as they
   * are, and the others are merged with a matching old info in mergeHighlights.
   */
  @NotNull private final TextRange myRestrictRange;
  /**
   * Filled during collection and read back during apply; cleared at the start of each collection,
   * so a rerun does not add entries to those from the previous run.
   */
  @NotNull private final HighlightInfoHolder myHolder;

  /**
   * Version of the parse response used by the last collection; -1 means no response was received,
   * which also turns off the trace in doApplyInformationToEditor.
   */
  private int myParseVersion = -1;

  public ClangErrorsAnnotatorPass(@NotNull PsiFile file,
                                  @NotNull Editor editor,
                                  @NotNull Document document,
                                  @NotNull TextRange restrictRange) {
    super(file.getProject(), document);

    myFile = file;
    myEditor = editor;
    myRestrictRange = restrictRange;
    myHolder = new HighlightInfoHolder(file);
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Reset first, so every early return below leaves an empty holder and no stale version for the
    // apply step.
    myHolder.clear();
    myParseVersion = -1;

    // All three settings checks must pass; otherwise collection ends with an empty holder.
    if (!ClangUtils.isClangdOn(myProject)) return;
    if (!ClangAnnotatorUtilsKt.shouldAnnotate(myProject, myFile)) return;
    if (!ClangUtils.isClangdShowErrors(myProject)) return;

    final VirtualFile virtualFile = myFile.getVirtualFile();
    // Files without a VirtualFile and fragment files are left out before the file's stored
    // diagnostics are cleared.
    if (virtualFile == null || virtualFile instanceof OCFragmentVirtualFile) {
      return;
    }

    // Cleared before any new infos exist; makeAnnotations stores one entry per created info
    // through putDiagnostic.
    ClangAppliedDiagnostic.clearDiagnostics(myFile);

    // getIfStarted gives null when no service is running, and collection then stops with an empty
    // holder.
    ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(myProject);
    if (service == null) return;
    service.runWithParsed(virtualFile, response -> {
      // A null response leaves the holder empty and myParseVersion at -1.
      if (response == null) return;

      myParseVersion = response.getVersion();

      ClangUtils.traceClangd(LOG, "Getting highlightings and diagnostics for " + virtualFile.getName() + "[" + myParseVersion + "].");

      final Future<Supplier<List<ClangHighlighting>>> highlightingsFuture = response.getHighlightings();
      // Highlightings are awaited and converted before diagnostics; each wait is separate, so a
      // null result for one kind skips only that kind.
      List<ClangHighlighting> highlightings = waitForClangFuture(myProject, virtualFile, response.getVersion(), highlightingsFuture, "highlightings");
      if (highlightings != null) {
        makeHighlightings(highlightings);
      }

      final Future<Supplier<List<ClangDiagnostic>>> diagnosticsFuture = response.getDiagnostics();
      List<ClangDiagnostic> diagnostics = waitForClangFuture(myProject, virtualFile, response.getVersion(), diagnosticsFuture, "diagnostics");
      if (diagnostics != null) {
        // Trustworthiness describes the compile setup; filterDiagnostics uses it to drop errors
        // and target-dependent codes.
        @NotNull Trustworthiness trustworthiness = response.getTrustworthiness();
        makeAnnotations(trustworthiness, diagnostics);
      }
    });
  }

  /**
   * Blocks on a future that yields a Supplier and then calls the supplier in this thread to build
   * the list. Returns null when the supplier is null, on timeout, on an execution failure, or on
   * an IndexOutOfBoundsException raised while waiting or while the supplier runs. A cancellation
   * is logged and rethrown.
   */
  @Nullable
  private static <T> T waitForClangFuture(@NotNull Project project, @NotNull VirtualFile virtualFile,
                                       int curFileVersion,
                                       @NotNull Future<Supplier<T>> future,
                                       @NonNls @NotNull String waitingForWhat) {
    try {
      Supplier<T> supplier = ClangUtils.waitCancelAware(future, Long.MAX_VALUE, waitingForWhat);
      if (supplier != null) {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] received.");
        return supplier.get();
      }
      else {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] are unavailable.");
      }
    }
    catch (IndexOutOfBoundsException ex) {
      // The log reports both the version being applied and the service's latest version for the
      // file; -2 marks that no service is running.
      ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
      int version = service != null ? service.getVersion(virtualFile) : -2;
      LOG.error("Got IOOBE when applying " + waitingForWhat + " for version " + curFileVersion + " while the latest version is [" + version + "]", ex);
    }
    catch (TimeoutException ex) {
      ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] took too much time.");
    }
    catch (ProcessCanceledException ex) {
      ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] is cancelled.");
      // Rethrown rather than swallowed, so the cancellation reaches the caller instead of being
      // taken as an empty result.
      throw ex;
    }
    catch (ExecutionException ex) {
      ClangUtils.logServerException(LOG, ex.getMessage(), ex);
    }

    return null;
  }

  /**
   * Filters the diagnostics, orders them by start line and then by start column, and converts each
   * one. For example (3,10) comes before (4,0), which comes before (4,2). Every created info is
   * stored against its diagnostic so the diagnostic can later be found from the info.
   */
  private void makeAnnotations(@NotNull Trustworthiness trustworthiness, @Nullable List<ClangDiagnostic> diags) {
    if (!ContainerUtil.isEmpty(diags)) {
      filterDiagnostics(myFile, trustworthiness, diags).stream()
        .sorted((l, r) -> {
          int byLine = l.getStartLine() - r.getStartLine();
          return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
        })
        .forEachOrdered(
          diag -> {
            HighlightInfo annotation = makeAnnotation(diag, myFile, myEditor.getDocument(), myHolder);
            if (annotation != null) {
              ClangAppliedDiagnostic.putDiagnostic(myFile, annotation, diag);
            }
          });
    }
  }

  /**
   * Sorts a copy, so the caller's list keeps its order, using the same line-then-column order as
   * makeAnnotations before each entry is converted into the holder.
   */
  private void makeHighlightings(@Nullable List<ClangHighlighting> highlightings) {
    if (!ContainerUtil.isEmpty(highlightings)) {
      final List<ClangHighlighting> sortedHighlightings = new ArrayList<>(highlightings);
      sortedHighlightings.sort((l, r) -> {
        int byLine = l.getStartLine() - r.getStartLine();
        return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
      });

      for (ClangHighlighting highlighting : sortedHighlightings) {
        makeHighlighting(highlighting, myEditor.getDocument(), myHolder);
      }
    }
  }

  /**
   * Tries the unused-include path first and falls back to the plain conversion with no preset
   * problem group. Returns null when the diagnostic's range cannot be mapped onto the document.
   */
  @Nullable
  public static HighlightInfo makeAnnotation(@NotNull ClangDiagnostic diagnostic,
                                             @NotNull PsiFile file,
                                             @NotNull Document document,
                                             @NotNull HighlightInfoHolder holder) {
    final HighlightInfo specialAnnotation = makeSpecialAnnotation(diagnostic, file, document, holder);
    if (specialAnnotation != null) {
      return specialAnnotation;
    }
    return makeSimpleAnnotation(diagnostic, file, document, holder, null);
  }

  /**
   * Only clion_unused_include diagnostics get special treatment: they receive a problem group
   * built from the short name of the file's unused-code inspection and the diagnostic code.
   * Returns null for every other code, and also when no inspection name is found, so
   * makeAnnotation then falls back to the simple conversion.
   */
  @Nullable
  private static HighlightInfo makeSpecialAnnotation(@NotNull ClangDiagnostic diagnostic,
                                                     @NotNull PsiFile file,
                                                     @NotNull Document document,
                                                     @NotNull HighlightInfoHolder holder) {
    final String code = diagnostic.getCode();

    if (isUnusedIncludeDirectiveDiagnostic(diagnostic)) {
      final String inspectionName =
        OCInspectionUtil.getInspectionShortName(OCInspectionUtil.getUnusedInspectionClass(OCLanguageUtils.asOCPsiFile(file)));

      if (inspectionName == null)
        return null; // no CLion inspection, the plain compiler problem is used instead

      // isUnusedIncludeDirectiveDiagnostic compared the code with a fixed string, so the code
      // cannot be null here.
      assert code != null : "to fix the warning";

      final ProblemGroup problemGroup = new CLionClangInspectionBridgeProblemGroup(inspectionName, code);
      return makeSimpleAnnotation(diagnostic, file, document, holder,
                                  problemGroup);
    }

    return null;
  }

  /**
   * Builds one info, adds it to the holder and registers its fixes on the info's range. A trailing
   * " (fix available)" or " (fixes available)" is stripped from the message before it becomes both
   * the description and the head of the tooltip. For example, "unused variable (fix available)"
   * becomes "unused variable". Returns null when the range cannot be mapped.
   */
  @Nullable
  private static HighlightInfo makeSimpleAnnotation(@NotNull ClangDiagnostic diagnostic,
                                                    @NotNull PsiFile file,
                                                    @NotNull Document document,
                                                    @NotNull HighlightInfoHolder holder,
                                                    @Nullable ProblemGroup problemGroup) {
    TextRange clangRange = createClangTextRange(diagnostic, document);
    if (clangRange == null) {
      return null;
    }

    String diagnosticMessage = diagnostic.getMessage();
    final List<String> sufficesToRemove = Arrays.asList(" (fix available)", " (fixes available)");
    for (String s : sufficesToRemove) {
      if (diagnosticMessage.endsWith(s)) {
        diagnosticMessage = diagnosticMessage.substring(0, diagnosticMessage.length() - s.length());
      }
    }

    String tooltip = renderTooltip(diagnosticMessage, diagnostic.getNotes(), file, document);

    // Each clangd fix-it becomes an OCClangdQuickFix; copying the result into an ArrayList keeps
    // the list growable for the placeholder that may be added below.
    List<IntentionAction> fixes = new ArrayList<>(ContainerUtil.map(diagnostic.getClangdFixits(), OCClangdQuickFix::new));

    // Without a preset group, codes starting with "-W" get a warning group tied to the range and
    // code, and all other codes, including null, get an error group.
    if (problemGroup == null) {
      if (diagnostic.getCode() != null && diagnostic.getCode().startsWith("-W")) {
        problemGroup = new ClangWarningProblemGroup(file, clangRange, diagnostic.getCode());
        // A warning with neither clangd nor other fix-its gets a placeholder empty intention named
        // after the clang problem, so it still carries one action.
        if (diagnostic.getClangdFixits().isEmpty() && diagnostic.getClionFixits().isEmpty()) {
          final IntentionAction fixToRegister = new EmptyIntentionAction(ClangWarningProblemGroup.getClangProblemName());
          fixes.add(new IntentionWrapper(fixToRegister, file));
        }
      }
      else {
        problemGroup = new ClangErrorProblemGroup(diagnostic.getCode());
      }
    }

    final HighlightInfoType highlightInfoType = getHighlightInfoType(diagnostic, file.getProject());

    final HighlightInfo.Builder builder =
      HighlightInfo.newHighlightInfo(highlightInfoType)
        .range(clangRange)
        .description(diagnosticMessage)
        .escapedToolTip(tooltip)
        .problemGroup(problemGroup);
    // A zero-length range at a line break or at the end of the document is drawn after the end of
    // the line; see isAnnotationAtEndOfLine.
    if (isAnnotationAtEndOfLine(clangRange, document)) {
      builder.endOfLine();
    }
    HighlightInfo clangAnnotation = builder.create();

    // The same object is added, has its fixes registered and is returned, so callers and the
    // holder see one shared info.
    holder.add(clangAnnotation);

    QuickFixAction.registerQuickFixActions(clangAnnotation, clangRange, fixes);

    return clangAnnotation;
  }

  /**
   * Turns one semantic highlighting into an INFORMATION-level info colored by a text attributes
   * key. The type string is looked up by reflection as a declared field of OCHighlightingKeys; for
   * example, type "PARAMETER" resolves to OCHighlightingKeys.PARAMETER. Empty ranges and
   * unmappable ranges produce nothing.
   */
  private void makeHighlighting(final ClangHighlighting highlighting,
                                @NotNull final Document document,
                                @NotNull final HighlightInfoHolder holder) {
    final TextRange clangRange = createClangTextRange(highlighting, document);
    if (clangRange == null)
      return;

    if (clangRange.getLength() > 0) {
      try {
        // the highlighting type is the name of a field in OCHighlightingKeys
        final Field field = OCHighlightingKeys.class.getDeclaredField(highlighting.getType());
        // For a static field, Field.get ignores its receiver, so passing the class object just
        // reads the constant.
        final Object textAttributesKey = field.get(OCHighlightingKeys.class);
        // Parameters and local variables produce no info when rainbow highlighting is enabled for
        // this file's language in the global scheme.
        if (textAttributesKey == OCHighlightingKeys.PARAMETER || textAttributesKey == OCHighlightingKeys.LOCAL_VARIABLE) {
          final EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
          if (RainbowHighlighter.isRainbowEnabledWithInheritance(scheme, myFile.getLanguage())) {
            return;
          }
        }
        if (textAttributesKey instanceof TextAttributesKey) {
          TextAttributesKey key = (TextAttributesKey)textAttributesKey;
          final HighlightInfo info = HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION)
            .problemGroup(new ClangInfoProblemGroup())
            .range(clangRange)
            .textAttributes(key)
            .create();
          holder.add(info);
          return;
        }
        // A field that exists but does not hold a TextAttributesKey raises an exception that none
        // of the catches below handle, so it leaves this method.
        throw new IllegalArgumentException("Incorrect highlighting type " + highlighting.getType());
      }
      catch (NoSuchFieldException e) {
        // An unknown or inaccessible field only trips an assertion; with assertions disabled, the
        // highlighting is skipped.
        assert false : "Unknown highlighting type: " + highlighting.getType();
      }
      catch (IllegalAccessException e) {
        assert false : "Can't get highlighting type " + highlighting.getType();
      }
    }
  }

  /**
   * Runs after doCollectInformation and applies the holder's contents even when collection
   * returned early, in which case the list is empty and the merged result is empty too.
   */
  @Override
  public void doApplyInformationToEditor() {
    if (ClangUtils.isClangdOn(myProject) && ClangUtils.isClangdShowErrors(myProject)) {
      // The trace is written only when a parse response was actually received.
      if (myParseVersion >= 0) {
        VirtualFile virtualFile = myFile.getVirtualFile();
        ClangUtils.traceClangd(LOG, "Applying diags for " + virtualFile.getName() + "[" + myParseVersion + "].");
      }
    }

    List<HighlightInfo> highlights = new ArrayList<>();
    for (int i = 0; i < myHolder.size(); i++) {
      final HighlightInfo info = myHolder.get(i);
      highlights.add(info);
    }

    updateHighlights(highlights);
  }

  /**
   * Gathers every existing highlight in the whole file whose problem group is a ClangProblemGroup,
   * keyed by ClangHighlightKey, merges the new infos against them, and installs the result over
   * the range from 0 to the file's text length under this pass's id.
   */
  private void updateHighlights(@NotNull List<HighlightInfo> newHighlights) {
    final Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap = new HashMap<>();

    DaemonCodeAnalyzerEx.processHighlights(myDocument, myFile.getProject(), null,
                                           0, myFile.getTextLength(), oldHighlight -> {
        if (oldHighlight.getProblemGroup() instanceof ClangProblemGroup) {
          // If two old highlights share a key, the one processed last replaces the earlier one in
          // the map.
          oldHighlightsMap.put(new ClangHighlightKey(oldHighlight), oldHighlight);
        }
        // Returning true keeps processHighlights going through all the remaining highlights.
        return true;
      });

    final List<HighlightInfo> mergedHighlights = mergeHighlights(newHighlights, oldHighlightsMap);

    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, 0, myFile.getTextLength(),
                                                   mergedHighlights, getColorsScheme(), getId());
  }

  @NotNull
  private List<HighlightInfo> mergeHighlights(@NotNull List<HighlightInfo> newHighlights,
                                              @NotNull Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap) {
    final List<HighlightInfo> result = new ArrayList<>(newHighlights.size());

    for (HighlightInfo newHiglight : newHighlights) {
      if (myRestrictRange.containsOffset(newHiglight.getStartOffset()) &&
          myRestrictRange.containsOffset(newHiglight.getEndOffset())) {
        result.add(newHiglight);
        continue;
      }

      final HighlightInfo oldHighlight = oldHighlightsMap.get(new ClangHighlightKey(newHiglight));
      result.add(oldHighlight != null ? mergeHighlights(newHiglight, oldHighlight, myDocument, getColorsScheme()) : newHiglight);
    }

    return result;
  }

  /**
   * Keeps a diagnostic only if each rule passes in order. Its severity must not be in SUPPRESSED.
   * It must not be a driver, unknown-warning-option or included-file diagnostic. It must not be an
   * error when the compile command is missing or guessed, or a listed target-dependent code when
   * there is no target. An unused include is kept only for an OC file with the unused inspection
   * enabled. Drops are logged, except those by severity and by a disabled unused inspection.
   */
  @NotNull
  private static List<ClangDiagnostic> filterDiagnostics(@NotNull PsiFile file,
                                                         @NotNull Trustworthiness trustworthiness,
                                                         @NotNull List<ClangDiagnostic> diags) {
    return ContainerUtil.filter(
      diags,
      diag -> {
        HighlightSeverity severity = getHighlightSeverity(diag);
        if (SUPPRESSED.containsKey(severity)) {
          return false;
        }
        if (ClangErrorsAnnotatorPass.isIgnoredDiagnostic(diag)) {
          reportSuppressed(file, diag);
          return false;
        }
        // Only ERROR severity is dropped here; warnings still pass when the compile command is
        // missing or guessed.
        if (severity == HighlightSeverity.ERROR && (
                     trustworthiness.hasNoCompilationCommand() ||
                     trustworthiness.isCompilationCommandGuessed())
        ) {
          reportSuppressed(file, diag);
          return false;
        }

        // These codes are dropped only when trustworthiness reports no target; a null code skips
        // the switch and the diagnostic goes on to the next checks.
        if (trustworthiness.hasNoTarget() && diag.getCode() != null) {
          switch (diag.getCode()) {
            case "pragma_options_align_mac68k_target_unsupported":
            case "tls_var_aligned_over_maximum":
            case "seh_try_unsupported":
            case "asm_invalid_global_var_reg":
            case "asm_unknown_register_name":
            case "builtin_target_unsupported":
            case "type_unsupported":
            case "objc_method_unsupported_param_ret_type":
            case "attribute_unsupported":
            case "attribute_section_invalid_for_target":
            case "atomic_load_store_uses_lib":
              reportSuppressed(file, diag);
              return false;
          }
        }

        if (isUnusedIncludeDirectiveDiagnostic(diag)) {
          final OCPsiFile ocFile = OCLanguageUtils.asOCPsiFile(file);

          if (ocFile != null) {
            // The result is the inspection's enabled state, so turning the unused inspection off
            // hides these diagnostics without logging them.
            return OCInspectionUtil.isInspectionEnabled(ocFile, OCInspectionUtil.getUnusedInspectionClass(ocFile));
          }
          else {
            reportSuppressed(file, diag);
            return false;
          }
        }

        return true;
      });
  }

  /**
   * Logs the code, the file path (or "<no-file>" when the file has no VirtualFile) and the message
   * of a dropped diagnostic.
   */
  private static void reportSuppressed(@NotNull PsiFile file, @NotNull ClangDiagnostic diag) {
    final String path = file.getVirtualFile() != null ? file.getVirtualFile().getPath() : "<no-file>";
    ClangUtils.warnClangd(LOG, "suppressed [" + diag.getCode() + "] " + path + ": " + diag.getMessage());
  }

  /**
   * True only for an empty range that lies at or past the end of the document, or just before '\n'
   * or '\r'. In "ab\ncd", an empty range at 2 gives true, at 1 gives false and at 5 (the length)
   * gives true.
   */
  private static boolean isAnnotationAtEndOfLine(@NotNull Segment annotation, Document document) {
    if (annotation.getStartOffset() != annotation.getEndOffset()) return false;
    if (document.getTextLength() <= annotation.getStartOffset()) return true;
    final char firstChar = document.getImmutableCharSequence().charAt(annotation.getStartOffset());
    return firstChar == '\n' || firstChar == '\r';
  }

  @Nullable
  private static TextRange createClangTextRange(@NotNull ClangDiagnostic diag, @NotNull Document document) {
    try {
      final int startLineOffset = document.getLineStartOffset(diag.getStartLine());
      final int endLineOffset = document.getLineStartOffset(diag.getEndLine());
      final TextRange range = new TextRange(startLineOffset + diag.getStartColumn(), endLineOffset + diag.getEndColumn());
      return range;
    }
    catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
      LOG.error(ex);
      return null;
    }
  }

  @Nullable
  private static TextRange createClangTextRange(@NotNull ClangHighlighting diag, @NotNull Document document) {
    try {
      final int startLineOffset = document.getLineStartOffset(diag.getStartLine());
      final int endLineOffset = document.getLineStartOffset(diag.getEndLine());
      final TextRange range = new TextRange(startLineOffset + diag.getStartColumn(), endLineOffset + diag.getEndColumn());
      return range;
    }
    catch (IndexOutOfBoundsException ex) {
      LOG.error(ex);
      return null;
    }
  }

  @NotNull
  private static HighlightSeverity getHighlightSeverity(@NotNull ClangDiagnostic diag) {
    if (diag.getSeverity() == HighlightSeverity.ERROR) {
      return HighlightSeverity.ERROR;
    }
    else if (diag.getSeverity() == HighlightSeverity.WARNING) {
      return HighlightSeverity.WARNING;
    }
    else if (diag.getSeverity() == HighlightSeverity.INFORMATION) {
      return HighlightSeverity.WEAK_WARNING;
    }
    else {
      return HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING;
    }
  }

  @NotNull
  private static HighlightInfoType getHighlightInfoType(@NotNull ClangDiagnostic diag, @NotNull Project project) {
    final ProblemHighlightType type;
    if (isUnusedIncludeDirectiveDiagnostic(diag)) {
      type = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
    } else if (isUnusedDiagnostic(diag)) {
      type = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
    } else if (isUnresolvedIdentifierDiagnostic(diag)) {
      type = ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
    } else if (diag.getSeverity() == HighlightSeverity.ERROR) {
      type = ProblemHighlightType.GENERIC_ERROR;
    } else if (diag.getSeverity() == HighlightSeverity.WARNING) {
      type = ProblemHighlightType.WARNING;
    } else if (diag.getSeverity() == HighlightSeverity.INFORMATION) {
      type = ProblemHighlightType.WEAK_WARNING;
    } else {
      type = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    }

    final HighlightSeverity severity = getHighlightSeverity(diag);
    final HighlightInfoType highlightInfoType = ProblemDescriptorUtil
      .getHighlightInfoType(type, severity,
                            SeverityRegistrar.getSeverityRegistrar(project));
    return highlightInfoType;
  }

  private static boolean isUnresolvedIdentifierDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    // Matches the internal clang names listed below and one warning flag; a null code never
    // matches.
    final String name = diagnostic.getCode();

    if (name == null) return false;

    switch (name) {
      // clang
      case "undeclared_var_use":
      case "undeclared_var_use_suggest":
      case "no_member":
      case "unknown_typename":
      case "unknown_typename_suggest":
      case "-Wimplicit-function-declaration":
        return true;
    }

    return false;
  }

  /**
   * Covers both clang's internal names and warning flags, for example "warn_unused_variable" and
   * "-Wunused-variable".
   */
  private static boolean isUnusedDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    final String name = diagnostic.getCode();
    return name != null && (name.startsWith("warn_unused_") || name.startsWith("-Wunused"));
  }

  private static boolean isUnusedIncludeDirectiveDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    return StringUtil.equals("clion_unused_include", diagnostic.getCode());
  }

  /**
   * A diagnostic is ignored when any one of the three checks matches; filterDiagnostics logs each
   * one it drops this way.
   */
  public static boolean isIgnoredDiagnostic(@NotNull ClangDiagnostic diag) {
    return isDriverDiagnostic(diag) || isUnknownWarningOptionDiagnostic(diag) || isFromIncludedFile(diag);
  }

  private static boolean isDriverDiagnostic(@NotNull ClangDiagnostic diag) {
    return diag.getCode() != null && diag.getCode().startsWith("drv_");
  }

  private static boolean isUnknownWarningOptionDiagnostic(@NotNull ClangDiagnostic diag) {
    return Objects.equals(diag.getCode(), "-Wunknown-warning-option");
  }

  private static boolean isFromIncludedFile(@NotNull ClangDiagnostic diag) {
    return StringUtil.startsWith(diag.getMessage(), "In included file:");
  }

  // builds an HTML tooltip: the message followed by the notes, navigable where they can be resolved
  @NlsSafe
  @NotNull
  private static String renderTooltip(@NlsSafe @NotNull String message,
                                      @Nullable List<String> notes,
                                      @NotNull PsiFile file,
                                      @NotNull Document document) {
    final HtmlBuilder tooltip = new HtmlBuilder();

    tooltip.append(message);

    // The counter is incremented before the limit check, so at most HINTS_LIMIT - 1 = 31 notes are
    // shown. The 32nd writes "..." in their place and stops, and each note, like the ellipsis,
    // starts on a new line.
    int counter = 0;
    if (notes != null) {
      for (@NlsSafe String note : notes) {
        tooltip.br();
        if (++counter >= HINTS_LIMIT) {
          tooltip.append("...");
          break;
        }

        // A note that parses and resolves to a document becomes a "#navigation/path:offset" link
        // whose text is cut to HINT_LENGTH_LIMIT characters; any other note is appended as plain
        // text without a length limit.
        final ClangPreparedNote clangNote = parseAndPrepareNote(note, file, document);
        if (clangNote != null) {
          tooltip.appendLink("#navigation/" + clangNote.path + ":" + clangNote.offset,
                             StringUtil.shortenTextWithEllipsis(clangNote.message, HINT_LENGTH_LIMIT, 0));
        }
        else {
          tooltip.append(note);
        }
      }
    }

    // The whole tooltip is wrapped in html and body tags, which matches the escaped-tooltip form
    // makeSimpleAnnotation passes it as.
    return tooltip.wrapWithHtmlBody().toString();
  }

  /**
   * Parsed note ready for a link: its message, the path written into the link, and an offset in
   * that file's document.
   */
  private static final class ClangPreparedNote {
    @NlsSafe
    @NotNull
    final String message;

    @NlsSafe
    @NotNull
    final String path;

    final int offset;

    private ClangPreparedNote(@NlsSafe @NotNull String message, @NlsSafe @NotNull String path, int offset) {
      this.message = message;
      this.path = path;
      this.offset = offset;
    }
  }

  @Nullable
  private static ClangPreparedNote parseAndPrepareNote(@NotNull String note, @NotNull PsiFile file, @NotNull Document document) {
    // Fails unless the caller holds read access, because documents and files are looked up here.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final ClangLanguageServiceUtils.ClangNote parsedNote = ClangLanguageServiceUtils.parseNote(note);

    if (parsedNote != null) {
      String path = parsedNote.path;
      // A note naming the current file by its short name is resolved against the given document
      // and the file's full path; any other path is resolved through findBestFile and that file's
      // document, while the link keeps the path as written in the note.
      if (path.contentEquals(file.getName())) {
        path = file.getVirtualFile().getPath();
      }
      else {
        final VirtualFile vf = ClangResolveUtils.findBestFile(file.getProject(), parsedNote.path, parsedNote.line);
        document = vf != null ? FileDocumentManager.getInstance().getDocument(vf) : null;
      }

      // A note whose file or document cannot be found is logged and yields null, so renderTooltip
      // shows it as plain text.
      if (document == null) {
        ClangUtils.warnClangd(LOG, "Failed to find a document for " + path);
        return null;
      }

      return new ClangPreparedNote(
        parsedNote.message,
        path,
        document.getLineStartOffset(Math.max(0, parsedNote.line - 1)) + Math.max(0, parsedNote.character - 1));
    }

    return null;
  }

  /**
   * Semantic highlightings are returned unchanged. Otherwise a fresh info is built from the new
   * highlight's type, range, description, severity, end-of-line flag, tooltip and problem group.
   * Its text attributes come from the old highlight when they would be visible on the range,
   * otherwise from the new one, otherwise none are set. Every quick fix of the old highlight is
   * then registered again over the whole new range.
   */
  @NotNull
  static HighlightInfo mergeHighlights(@NotNull HighlightInfo newHighlight,
                                       @NotNull HighlightInfo oldHighlight,
                                       @Nullable Document document,
                                       @Nullable EditorColorsScheme scheme) {
    if (newHighlight.getProblemGroup() instanceof ClangInfoProblemGroup) {
      return newHighlight;
    }

    final HighlightInfo.Builder mergedBuilder =
      HighlightInfo.newHighlightInfo(newHighlight.type)
        .range(new TextRange(newHighlight.startOffset, newHighlight.endOffset))
        .description(newHighlight.getDescription())
        .severity(newHighlight.getSeverity());

    if (newHighlight.isAfterEndOfLine()) {
      mergedBuilder.endOfLine();
    }
    if (newHighlight.getToolTip() != null) {
      mergedBuilder.escapedToolTip(newHighlight.getToolTip());
    }

    ProblemGroup clangProblemGroup = newHighlight.getProblemGroup();

    if (clangProblemGroup != null) {
      mergedBuilder.problemGroup(clangProblemGroup);
    }

    // prefer the old attributes, then the new ones, skipping any that would not be visible on the range
    TextAttributes textAttributes = oldHighlight.getTextAttributes(null, scheme);
    // For example, old attributes with no error stripe color over a range of only spaces are not
    // visible, so the new highlight's attributes are tried.
    if (canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
      mergedBuilder.textAttributes(textAttributes);
    }
    else {
      textAttributes = newHighlight.getTextAttributes(null, scheme);
      if (canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
        mergedBuilder.textAttributes(textAttributes);
      }
    }

    final HighlightInfo mergedHighlight = mergedBuilder.createUnconditionally();

    // Fixes are copied from the old highlight only; the merged info gets no other fixes here.
    List<Pair<HighlightInfo.IntentionActionDescriptor, TextRange>> fixes = oldHighlight.quickFixActionRanges;

    if (fixes != null) {
      final TextRange range = new TextRange(newHighlight.getStartOffset(), newHighlight.getEndOffset());

      for (Pair<HighlightInfo.IntentionActionDescriptor, TextRange> fix : fixes) {
        final String displayName = fix.first.getDisplayName();
        // A HighlightDisplayKey is looked up by the fix's display name when there is one; without
        // a name, the fix is registered with a null key.
        final HighlightDisplayKey displayKey = displayName != null ? HighlightDisplayKey.find(displayName) : null;
        mergedHighlight.registerFix(
          fix.first.getAction(), null, displayName, range, displayKey);
      }
    }

    return mergedHighlight;
  }

  /**
   * Null attributes never apply. Without a document nothing can be checked, so the attributes
   * apply. Otherwise they apply when they carry an error stripe color or the range contains a
   * non-whitespace character.
   */
  private static boolean canApplyTextAttributes(@Nullable TextAttributes textAttributes, @Nullable Document document, int from, int to) {
    if (textAttributes == null) return false;
    if (document == null) return true;
    return hasVisibleUnderline(textAttributes) || hasVisibleCharacters(document, from, to);
  }

  private static boolean hasVisibleUnderline(@NotNull TextAttributes attributes) {
    return attributes.getErrorStripeColor() != null;
  }

  /**
   * Scans from 'from' up to, but not including, 'to'. In "  x ", the range 0..4 returns true at
   * offset 2, while an empty range or one of only whitespace returns false.
   */
  private static boolean hasVisibleCharacters(@NotNull Document document, int from, int to) {
    assert from <= to : "Why 'from' offset is greater than 'to' offset?";
    if (from == to) {
      return false;
    }
    final CharSequence sequence = document.getImmutableCharSequence();
    for (int offset = from; offset < to; offset++) {
      if (!Character.isWhitespace(sequence.charAt(offset))) {
        return true;
      }
    }
    return false;
  }

}

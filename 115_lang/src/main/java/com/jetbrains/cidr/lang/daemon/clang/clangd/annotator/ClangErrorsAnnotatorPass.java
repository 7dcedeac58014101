/*
 * Turns clangd results for one open file into editor highlights. The collect step asks the started
 * clangd language service for the parsed state of the file. It waits for semantic highlightings
 * and then for diagnostics, and converts both into HighlightInfo objects in a shared holder.
 * Diagnostics are first filtered by severity, code, compilation-command trustworthiness and
 * inspection state, then sorted by position and given tooltips, fixes and problem groups. The
 * apply step, which must run after collect, pushes the holder contents into the document's markup.
 * Highlights that reach outside the restrict range are merged with the matching existing Clang
 * highlight.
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
import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.SuppressIntentionAction;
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
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.CidrLangUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangFileFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys;
import com.jetbrains.cidr.lang.inspections.OCInspectionBase;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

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

public class ClangErrorsAnnotatorPass extends TextEditorHighlightingPass implements DumbAware {

  /**
   * Caps the notes in a tooltip. The counter in renderTooltip is incremented before the check, so
   * at most 31 notes are rendered, and a 32nd note turns into a trailing "..." instead.
   */
  private static final int HINTS_LIMIT = 32;
  /**
   * A linked note message longer than this is cut with an ellipsis at the end, because
   * renderTooltip passes a suffix length of 0 to shortenTextWithEllipsis.
   */
  private static final int HINT_LENGTH_LIMIT = 240;

  private static final Logger LOG = Logger.getInstance(ClangErrorsAnnotatorPass.class.getName());

  /**
   * Used as an identity set of severities that filterDiagnostics drops without logging. Because
   * getHighlightSeverity maps clangd INFORMATION to WEAK_WARNING, info-level diagnostics are
   * dropped as well. Identity lookup works because the mapped values are the shared
   * HighlightSeverity constants.
   */
  private static final IdentityHashMap<@NotNull HighlightSeverity, Boolean> SUPPRESSED = new IdentityHashMap<>();

  static {
    SUPPRESSED.put(HighlightSeverity.INFORMATION, Boolean.TRUE);
    SUPPRESSED.put(HighlightSeverity.WEAK_WARNING, Boolean.TRUE);
  }

  @NotNull
  private final PsiFile myFile;
  @NotNull
  private final Editor myEditor;
  /**
   * New highlights lying fully inside this range replace old ones directly. Highlights reaching
   * outside it are merged with the old highlight that has the same key.
   */
  @NotNull
  private final TextRange myRestrictRange;
  /**
   * Written by doCollectInformation and read by doApplyInformationToEditor, so collect must run
   * before apply.
   */
  @NotNull
  private final HighlightInfoHolder myHolder;
  /**
   * Version of the parse response handled by the last collect, or -1 when none arrived. It is read
   * only for trace logging in the apply step.
   */
  private int myParseVersion = -1;

  public ClangErrorsAnnotatorPass(
    @NotNull PsiFile file,
    @NotNull Editor editor,
    @NotNull Document document,
    @NotNull TextRange restrictRange
  ) {
    super(file.getProject(), document);
    myFile = file;
    myEditor = editor;
    myRestrictRange = restrictRange;
    myHolder = new HighlightInfoHolder(file);
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Reset first so that every early return below leaves an empty holder. The apply step then
    // pushes an empty list instead of stale results from an earlier run.
    myHolder.clear();
    myParseVersion = -1;

    if (!ClangUtils.isClangdOn(myProject))
      return;
    if (!ClangAnnotatorUtil.shouldAnnotate(myProject, myFile))
      return;
    if (!ClangUtils.isClangdShowErrors(myProject))
      return;

    VirtualFile virtualFile = myFile.getVirtualFile();
    if (virtualFile == null) {
      return;
    }
    // The per-file mapping from annotations to diagnostics is cleared only after the setting
    // checks pass. It is refilled by makeAnnotations through putDiagnostic.
    ClangAppliedDiagnostic.clearDiagnostics(myFile);
    // When the service has not started, no response is requested and the holder stays empty.
    ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(myProject);
    if (service == null) return;

    // A null parse response ends the pass with an empty holder. Otherwise highlightings are
    // awaited and converted first, then diagnostics, and both append to the same holder.
    service.runWithParsed(virtualFile, response -> {
      if (response == null) {
        return;
      }
      myParseVersion = response.getVersion();
      ClangUtils.traceClangd(LOG, "Getting highlightings and diagnostics for " + virtualFile.getName() + "[" + myParseVersion + "].");
      Future<Supplier<List<ClangHighlighting>>> highlightingsFuture = response.getHighlightings();
      List<ClangHighlighting> highlightings = waitForClangFuture(
        myProject,
        virtualFile,
        response.getVersion(),
        highlightingsFuture,
        "highlightings"
      );
      if (highlightings != null) {
        makeHighlightings(service.getClangIdeFacade(), highlightings);
      }
      Future<Supplier<List<ClangDiagnostic>>> diagnosticsFuture = response.getDiagnostics();
      List<ClangDiagnostic> diagnostics = waitForClangFuture(
        myProject,
        virtualFile,
        response.getVersion(),
        diagnosticsFuture,
        "diagnostics"
      );
      if (diagnostics != null) {
        // Trustworthiness tells whether a compilation command or target was found or guessed, and
        // filterDiagnostics uses it to drop errors and target-specific codes.
        Trustworthiness trustworthiness = response.getTrustworthiness();
        makeAnnotations(service.getClangIdeFacade(), trustworthiness, diagnostics, service.getUrlConverter());
      }
    });
  }

  /**
   * Waits on the future with a Long.MAX_VALUE limit but in a cancel-aware way, then evaluates the
   * supplier inside the same try block. The result is null when the supplier is null, or when
   * waiting or evaluation throws IndexOutOfBounds, timeout or execution exceptions. Those cases
   * are only logged.
   */
  @Nullable
  private static <T> T waitForClangFuture(
    @NotNull Project project,
    @NotNull VirtualFile virtualFile,
    int curFileVersion,
    @NotNull Future<Supplier<T>> future,
    @NonNls @NotNull String waitingForWhat
  ) {
    try {
      Supplier<T> supplier = CidrConcurrentUtilsKt.waitCancelAware(future, Long.MAX_VALUE, waitingForWhat);

      if (supplier != null) {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] received.");
        return supplier.get();
      } else {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] are unavailable.");
      }
    } catch (IndexOutOfBoundsException ex) {
      ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
      // The latest known version is fetched only for the error message, and -2 is logged when no
      // service is running.
      int version = service != null ? service.getVersion(virtualFile) : -2;
      LOG.error(
        "Got IOOBE when applying " + waitingForWhat + " for version " + curFileVersion + " while the latest version is [" + version + "]",
        ex
      );
    } catch (TimeoutException ex) {
      ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] took too much time.");
    } catch (ProcessCanceledException ex) {
      ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] is cancelled.");
      // Cancellation is rethrown rather than turned into a null result, so the whole pass stops.
      throw ex;
    } catch (ExecutionException ex) {
      ClangUtils.logServerException(LOG, ex.getMessage(), ex);
    }
    return null;
  }

  private void makeAnnotations(
    @NotNull ClangIdeFacade facade,
    @NotNull Trustworthiness trustworthiness,
    @Nullable List<ClangDiagnostic> diags,
    @NotNull ClangUrlConverter converter
  ) {
    // A null or empty list adds nothing to the holder.
    if (!ContainerUtil.isEmpty(diags)) {
      // Surviving diagnostics are sorted by start line, then by start column. Annotations
      // therefore enter the holder, and are recorded, in document order.
      filterDiagnostics(myFile, trustworthiness, diags)
        .stream()
        .sorted((l, r) -> {
          int byLine = l.getStartLine() - r.getStartLine();
          return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
        })
        .forEachOrdered(diag -> {
          HighlightInfo annotation = makeAnnotation(facade, diag, myFile, myEditor.getDocument(), myHolder, converter);
          if (annotation != null) {
            // Only annotations that were actually created are linked to their diagnostic. A
            // diagnostic whose range cannot be mapped is skipped.
            ClangAppliedDiagnostic.putDiagnostic(myFile, annotation, diag);
          }
        });
    }
  }

  private void makeHighlightings(@NotNull ClangIdeFacade facade, @Nullable List<ClangHighlighting> highlightings) {
    if (!ContainerUtil.isEmpty(highlightings)) {
      // Sorts a copy, so the list from the response is left unchanged. The ordering is the same
      // line-then-column order used for diagnostics.
      List<ClangHighlighting> sortedHighlightings = new ArrayList<>(highlightings);
      sortedHighlightings.sort((l, r) -> {
        int byLine = l.getStartLine() - r.getStartLine();
        return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
      });
      for (ClangHighlighting highlighting : sortedHighlightings) {
        makeHighlighting(highlighting, facade.getFileFacade(myFile.getVirtualFile(), myEditor.getDocument()), myHolder);
      }
    }
  }

  /**
   * Public entry point that also adds the result to the given holder. The unused-include special
   * case is tried first. When it yields null, a plain annotation with a problem group chosen from
   * the diagnostic code is built instead, so null is returned only when the range cannot be
   * computed.
   */
  @Nullable
  public static HighlightInfo makeAnnotation(
    @NotNull ClangIdeFacade facade,
    @NotNull ClangDiagnostic diagnostic,
    @NotNull PsiFile file,
    @NotNull Document document,
    @NotNull HighlightInfoHolder holder,
    @NotNull ClangUrlConverter converter
  ) {
    ClangFileFacade fileFacade = facade.getFileFacade(file.getViewProvider().getVirtualFile(), document);
    HighlightInfo specialAnnotation = makeSpecialAnnotation(facade, diagnostic, file, fileFacade, holder, converter);
    if (specialAnnotation != null) {
      return specialAnnotation;
    }

    return makeSimpleAnnotation(facade, diagnostic, file, fileFacade, holder, null, converter);
  }

  @Nullable
  private static HighlightInfo makeSpecialAnnotation(
    @NotNull ClangIdeFacade facade,
    @NotNull ClangDiagnostic diagnostic,
    @NotNull PsiFile file,
    @NotNull ClangFileFacade fileFacade,
    @NotNull HighlightInfoHolder holder,
    @NotNull ClangUrlConverter converter
  ) {
    String code = diagnostic.getCode();
    // Unused-include diagnostics are grouped under the unused-includes inspection's short name,
    // falling back to "UnusedIncludes" when the bridge supplies no class. A null short name
    // returns null here, so makeAnnotation then builds a plain annotation for it.
    if (isUnusedIncludeDirectiveDiagnostic(diagnostic)) {
      Class<? extends OCInspectionBase> UIInspectionCls = ClangdBridge.getUnusedIncludesInspection();
      String inspectionName = UIInspectionCls != null ? OCInspectionUtil.getInspectionShortName(UIInspectionCls) : "UnusedIncludes";
      if (inspectionName == null) {
        return null;
      }

      // The code is non-null here because isUnusedIncludeDirectiveDiagnostic matched it against a
      // fixed string.
      assert code != null : "to fix the warning";
      ProblemGroup problemGroup = new CLionClangInspectionBridgeProblemGroup(inspectionName, code);
      return makeSimpleAnnotation(facade, diagnostic, file, fileFacade, holder, problemGroup, converter);
    }
    return null;
  }

  @Nullable
  private static HighlightInfo makeSimpleAnnotation(
    @NotNull ClangIdeFacade facade,
    @NotNull ClangDiagnostic diagnostic,
    @NotNull PsiFile file,
    @NotNull ClangFileFacade fileFacade,
    @NotNull HighlightInfoHolder holder,
    @Nullable ProblemGroup problemGroup,
    @NotNull ClangUrlConverter converter
  ) {
    // Without a document range nothing is created and null is returned.
    TextRange clangRange = createClangTextRange(diagnostic, fileFacade);
    if (clangRange == null) {
      return null;
    }
    String diagnosticMessage = diagnostic.getMessage();
    // Trailing fix-availability suffixes are stripped from the message. For example, "unused
    // variable 'x' (fix available)" becomes "unused variable 'x'". The stripped text is used for
    // both the description and the tooltip.
    List<String> sufficesToRemove =
      Arrays.asList(" (fix available)", " (fixes available)");
    for (String s : sufficesToRemove) {
      if (diagnosticMessage.endsWith(s)) {
        diagnosticMessage = diagnosticMessage.substring(0, diagnosticMessage.length() - s.length());
      }
    }

    String tooltip = renderTooltip(facade, diagnosticMessage, diagnostic.getNotes(), file, fileFacade, converter);

    // Each clangd fix-it becomes a ClangdQuickFix. The list is a mutable copy so that a
    // placeholder can be appended below.
    List<IntentionAction> fixes = new ArrayList<>(ContainerUtil.map(diagnostic.getClangdFixits(), codeAction -> new ClangdQuickFix(codeAction)));

    // Without a given group, codes starting with "-W" get a warning group tied to this file and
    // range. Any other code, including null, gets an error group. A warning with neither clangd
    // nor CLion fix-its receives an empty intention, because suppress options are attached only
    // through registered fixes in the loop below.
    if (problemGroup == null) {
      if (diagnostic.getCode() != null && diagnostic.getCode().startsWith("-W")) {
        problemGroup = new ClangWarningProblemGroup(file, clangRange, diagnostic.getCode());
        if (diagnostic.getClangdFixits().isEmpty() && diagnostic.getClionFixits().isEmpty()) {
          IntentionAction fixToRegister = new EmptyIntentionAction(ClangWarningProblemGroup.getClangProblemName());
          fixes.add(new IntentionWrapper(fixToRegister));
        }
      } else {
        problemGroup = new ClangErrorProblemGroup(diagnostic.getCode());
      }
    }

    // The info type combines the code-based problem type with the mapped severity, so for example
    // an unused-symbol warning keeps its special look.
    HighlightInfoType highlightInfoType = getHighlightInfoType(diagnostic, file.getProject());
    HighlightInfo.Builder builder = HighlightInfo.newHighlightInfo(highlightInfoType)
      .range(clangRange)
      .description(diagnosticMessage)
      .escapedToolTip(tooltip)
      .problemGroup(problemGroup);
    // Zero-width diagnostics at a line break or at the end of the text are drawn after the line
    // end.
    if (isAnnotationAtEndOfLine(clangRange, fileFacade.getText())) {
      builder.endOfLine();
    }
    for (IntentionAction fix : fixes) {
      // all but the last suppress action of a warning group are registered as suppress options of each fix
      builder
        .registerFix(fix, getSpecificSuppressOptions(problemGroup), null, clangRange, null);
    }
    // The created info is both added to the holder and returned, so makeAnnotations can record it
    // against its diagnostic.
    HighlightInfo clangAnnotation = builder.create();
    holder.add(clangAnnotation);
    return clangAnnotation;
  }

  private void makeHighlighting(
    @NotNull ClangHighlighting highlighting,
    @NotNull ClangFileFacade fileFacade,
    @NotNull HighlightInfoHolder holder
  ) {
    // Highlightings with unmappable or zero-length ranges are skipped.
    TextRange clangRange = createClangTextRange(highlighting, fileFacade);
    if (clangRange == null) return;
    if (clangRange.getLength() > 0) {
      try {
        // The highlighting type must be the name of a static field in OCHighlightingKeys, read by
        // reflection. For example, "PARAMETER" resolves to OCHighlightingKeys.PARAMETER. An
        // unknown name only trips an assertion, so with assertions disabled that highlighting is
        // simply skipped.
        Field field = OCHighlightingKeys.class.getDeclaredField(highlighting.getType());
        Object textAttributesKey = field.get(OCHighlightingKeys.class);
        if (textAttributesKey == OCHighlightingKeys.PARAMETER || textAttributesKey == OCHighlightingKeys.LOCAL_VARIABLE) {
          // The rainbow check uses the global colour scheme and this file's language, not the
          // editor's own scheme.
          EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
          if (RainbowHighlighter.isRainbowEnabledWithInheritance(scheme, myFile.getLanguage())) {
            // we don't need highlightings as long as rainbow is already applied
            return;
          }
        }
        if (textAttributesKey instanceof TextAttributesKey) {
          // Semantic highlightings are INFORMATION infos carrying ClangInfoProblemGroup.
          // mergeHighlights returns those unchanged instead of merging them.
          HighlightInfo info = HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION)
            .problemGroup(new ClangInfoProblemGroup())
            .range(clangRange)
            .textAttributes((TextAttributesKey)textAttributesKey)
            .create();
          holder.add(info);
        } else {
          // A field that exists but is not a TextAttributesKey throws here. The exception is not
          // caught by the handlers below, so it leaves the pass.
          throw new IllegalArgumentException("Incorrect highlighting type " + highlighting.getType());
        }
      } catch (NoSuchFieldException e) {
        assert false : "Unknown highlighting type: " + highlighting.getType();
      } catch (IllegalAccessException e) {
        assert false : "Can't get highlighting type " + highlighting.getType();
      }
    }
  }

  @Override
  public void doApplyInformationToEditor() {
    // Logging happens only when clangd and error display are on and a response was handled in
    // collect.
    if (ClangUtils.isClangdOn(myProject) && ClangUtils.isClangdShowErrors(myProject)) {
      if (myParseVersion >= 0) {
        VirtualFile virtualFile = myFile.getVirtualFile();
        ClangUtils.traceClangd(LOG, "Applying diags for " + virtualFile.getName() + "[" + myParseVersion + "].");
      }
    }
    // Copies the holder in insertion order, which is the sorted highlightings followed by the
    // sorted annotations.
    List<HighlightInfo> highlights = new ArrayList<>();
    for (int i = 0; i < myHolder.size(); i++) {
      HighlightInfo info = myHolder.get(i);
      highlights.add(info);
    }
    updateHighlights(highlights);
  }

  private void updateHighlights(@NotNull List<HighlightInfo> newHighlights) {
    // Collects existing highlights across the whole file whose problem group is a
    // ClangProblemGroup, keyed by ClangHighlightKey. When two share a key, the one processed later
    // wins.
    Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap = new HashMap<>();
    DaemonCodeAnalyzerEx.processHighlights(
      myDocument,
      myFile.getProject(),
      null,
      0, myFile.getTextLength(),
      highlightInfo -> {
        if (highlightInfo.getProblemGroup() instanceof ClangProblemGroup) {
          oldHighlightsMap.put(new ClangHighlightKey(highlightInfo), highlightInfo);
        }
        return true;
      });
    List<HighlightInfo> mergedHighlights = mergeHighlights(newHighlights, oldHighlightsMap);
    // Replaces this pass's highlighters over the whole file with the merged list, using the pass
    // id and scheme of this pass.
    UpdateHighlightersUtil.setHighlightersToEditor(
      myProject,
      myDocument,
      0, myFile.getTextLength(),
      mergedHighlights,
      getColorsScheme(),
      getId());
  }

  @NotNull
  private List<HighlightInfo> mergeHighlights(@NotNull List<HighlightInfo> newHighlights,
                                              @NotNull Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap) {
    List<HighlightInfo> result = new ArrayList<>(newHighlights.size());
    for (HighlightInfo newHighlight : newHighlights) {
      // A new highlight with both ends inside the restrict range is used as is. One reaching
      // outside is merged with the old highlight of the same key, if any, so its attributes and
      // fixes carry over. For example, with a restrict range of 100–200, a highlight from 150 to
      // 250 is merged.
      if (myRestrictRange.containsOffset(newHighlight.getStartOffset())
          && myRestrictRange.containsOffset(newHighlight.getEndOffset())) {
        result.add(newHighlight);
        continue;
      }
      HighlightInfo oldHighlight = oldHighlightsMap.get(new ClangHighlightKey(newHighlight));
      result.add(oldHighlight != null ? mergeHighlights(newHighlight, oldHighlight, myDocument, getColorsScheme()) : newHighlight);
    }
    return result;
  }

  @NotNull
  private static List<ClangDiagnostic> filterDiagnostics(
    @NotNull PsiFile file,
    @NotNull Trustworthiness trustworthiness,
    @NotNull List<ClangDiagnostic> diags
  ) {
    // Severities in SUPPRESSED are dropped silently. Every later rejection is logged through
    // reportSuppressed, and each check below runs only if the earlier ones let the diagnostic
    // through.
    return ContainerUtil.filter(diags, diag -> {
      HighlightSeverity severity = getHighlightSeverity(diag);
      if (SUPPRESSED.containsKey(severity)) {
        return false;
      }

      if (isIgnoredDiagnostic(diag)) {
        reportSuppressed(file, diag);
        return false;
      }
      // Errors are hidden when the compilation command is missing or guessed. Warnings still pass
      // this check.
      if (severity == HighlightSeverity.ERROR && (trustworthiness.hasNoCompilationCommand() || trustworthiness.isCompilationCommandGuessed())) {
        reportSuppressed(file, diag);
        return false;
      }
      // Without a known target, these target-specific codes are dropped. Other codes continue to
      // the remaining checks.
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
      // Unused-include diagnostics are shown only while the corresponding inspection is enabled in
      // the project.
      if (isUnusedIncludeDirectiveDiagnostic(diag) &&
          !OCInspectionUtil.isInspectionEnabled(file.getProject(), ClangdBridge.getUnusedIncludesInspection())) {
        reportSuppressed(file, diag);
        return false;
      }
      return true;
    });
  }

  private static void reportSuppressed(@NotNull PsiFile file, @NotNull ClangDiagnostic diag) {
    // Falls back to "<no-file>" in the log text when the PSI file has no virtual file.
    String path = file.getVirtualFile() != null ? file.getVirtualFile().getPath() : "<no-file>";
    String message = "suppressed [" + diag.getCode() + "] " + path + ": " + diag.getMessage();
    // Driver and target diagnostics are always logged at warn level. Other suppressions go through
    // the clangd-specific warning helper.
    if (isDriverDiagnostic(diag) || isTargetRelatedDiagnostic(diag)) {
      LOG.warn(message);
    } else {
      ClangUtils.warnClangd(LOG, message);
    }
  }

  /**
   * For example, an empty range at offset 10 where the character at 10 is '\n' returns true, and
   * so does an empty range at the text length. Any non-empty range returns false.
   */
  private static boolean isAnnotationAtEndOfLine(@NotNull Segment annotation, @NotNull CharSequence text) {
    // An empty range at the end of a line or of the file is shown after the line end.
    if (annotation.getStartOffset() != annotation.getEndOffset()) {
      return false;
    }
    if (text.length() <= annotation.getStartOffset()) {
      return true;
    }
    char firstChar = text.charAt(annotation.getStartOffset());
    return firstChar == '\n' || firstChar == '\r';
  }

  @Nullable
  private static TextRange createClangTextRange(@NotNull ClangDiagnostic diag, @NotNull ClangFileFacade helper) {
    // Checked for each item so that cancellation can stop a long conversion between diagnostics.
    CidrConcurrentUtilsKt.checkCanceled();
    try {
      int startLineOffset = helper.getLineStartOffset(diag.getStartLine());
      int endLineOffset = helper.getLineStartOffset(diag.getEndLine());
      return new TextRange(startLineOffset + diag.getStartColumn(),
                           endLineOffset + diag.getEndColumn());
    } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
      LOG.error(ex);
      return null;
    }
  }

  /**
   * Same conversion as for diagnostics, applied to semantic highlightings.
   */
  @Nullable
  private static TextRange createClangTextRange(@NotNull ClangHighlighting diag, @NotNull ClangFileFacade helper) {
    CidrConcurrentUtilsKt.checkCanceled();
    try {
      int startLineOffset = helper.getLineStartOffset(diag.getStartLine());
      int endLineOffset = helper.getLineStartOffset(diag.getEndLine());
      return new TextRange(startLineOffset + diag.getStartColumn(),
                           endLineOffset + diag.getEndColumn());
    } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
      LOG.error(ex);
      return null;
    }
  }

  /**
   * Maps clangd severity onto the IDE's severity. ERROR and WARNING are kept, INFORMATION becomes
   * WEAK_WARNING, and anything else becomes GENERIC_SERVER_ERROR_OR_WARNING.
   */
  @NotNull
  private static HighlightSeverity getHighlightSeverity(@NotNull ClangDiagnostic diag) {
    HighlightSeverity severity;
    if (diag.getSeverity() == HighlightSeverity.ERROR) {
      severity = HighlightSeverity.ERROR;
    } else if (diag.getSeverity() == HighlightSeverity.WARNING) {
      severity = HighlightSeverity.WARNING;
    } else if (diag.getSeverity() == HighlightSeverity.INFORMATION) {
      severity = HighlightSeverity.WEAK_WARNING;
    }
    else
      severity = HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING;
    return severity;
  }

  /**
   * Code-based categories are checked before severity. An unused, unresolved or deprecation code
   * therefore picks its special style even when the severity is ERROR, and severity decides only
   * for other codes.
   */
  @NotNull
  public static ProblemHighlightType clangdSeverity2ProblemHighlightType(@NotNull ClangDiagnostic diag) {
    ProblemHighlightType type;
    if (isUnusedIncludeDirectiveDiagnostic(diag)) {
      type = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
    } else if (isUnusedDiagnostic(diag)) {
      type = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
    } else if (isUnresolvedIdentifierDiagnostic(diag)) {
      type = ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
    } else if (isDeprecationDiagnostic(diag)) {
      type = ProblemHighlightType.LIKE_DEPRECATED;
    } else if (diag.getSeverity() == HighlightSeverity.ERROR) {
      type = ProblemHighlightType.GENERIC_ERROR;
    } else if (diag.getSeverity() == HighlightSeverity.WARNING) {
      type = ProblemHighlightType.WARNING;
    } else if (diag.getSeverity() == HighlightSeverity.INFORMATION || diag.getSeverity() == HighlightSeverity.WEAK_WARNING) {
      type = ProblemHighlightType.WEAK_WARNING;
    } else
      type = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    return type;
  }

  @NotNull
  private static HighlightInfoType getHighlightInfoType(@NotNull ClangDiagnostic diag, @NotNull Project project) {

    ProblemHighlightType type = clangdSeverity2ProblemHighlightType(diag);
    HighlightSeverity severity = getHighlightSeverity(diag);

    // The severity registrar of the project resolves the final info type from the problem type and
    // the severity.
    return ProblemDescriptorUtil.getHighlightInfoType(type, severity, SeverityRegistrar.getSeverityRegistrar(project));
  }

  private static boolean isUnresolvedIdentifierDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    @NonNls String name = diagnostic.getCode();
    if (name != null) {
      switch (name) {
        case "undeclared_var_use":
        case "undeclared_var_use_suggest":
        case "no_member":
        case "unknown_typename":
        case "unknown_typename_suggest":
        // Implicit function declarations are also styled as unknown symbols.
        case "-Wimplicit-function-declaration":
          return true;
      }
    }
    return false;
  }

  private static boolean isDeprecationDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    @NonNls String name = diagnostic.getCode();
    return name != null && name.equals("-Wdeprecated-declarations");
  }

  private static boolean isUnusedDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    @NonNls String name = diagnostic.getCode();
    // Prefix match, so for example "-Wunused-variable" and "warn_unused_result" both count.
    return name != null && (name.startsWith("warn_unused_") || name.startsWith("-Wunused"));
  }

  private static boolean isUnusedIncludeDirectiveDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    return StringUtil.equals("clion_unused_include", diagnostic.getCode());
  }

  /**
   * Public check shared with other callers. It also treats diagnostics reported from included
   * files as ignored.
   */
  public static boolean isIgnoredDiagnostic(@NotNull ClangDiagnostic diag) {
    return isDriverDiagnostic(diag) || isTargetRelatedDiagnostic(diag) || isUnknownWarningOptionDiagnostic(diag) || ClangUtils.isFromIncludedFile(diag);
  }

  private static boolean isDriverDiagnostic(@NotNull ClangDiagnostic diag) {
    return diag.getCode() != null && diag.getCode().startsWith("drv_");
  }

  private static boolean isTargetRelatedDiagnostic(@NotNull ClangDiagnostic diag) {
    String code = diag.getCode();
    if (code != null) {
      switch (code) {
        case "target_unknown_abi":
        case "target_unknown_cpu":
        case "target_unknown_fpmath":
          return true;
      }
    }
    return false;
  }

  private static boolean isUnknownWarningOptionDiagnostic(@NotNull ClangDiagnostic diag) {
    return Objects.equals(diag.getCode(), "-Wunknown-warning-option");
  }

  @NotNull
  @NlsSafe
  private static String renderTooltip(
    @NotNull ClangIdeFacade facade,
    @NlsSafe
    @NotNull String message,
    @Nullable List<@NlsSafe String> notes,
    @NotNull PsiFile file,
    @NotNull ClangFileFacade fileFacade,
    @NotNull ClangUrlConverter converter
  ) {
    HtmlBuilder tooltip = new HtmlBuilder();
    tooltip.append(message);
    if (notes != null) {
      int counter = 0;
      for (@NlsSafe String note : notes) {
        // A line break precedes each note, including the "..." marker that ends an over-long list.
        tooltip.br();
        if (++counter >= HINTS_LIMIT) {
          tooltip.append("...");
          break;
        }
        ClangPreparedNote clangNote = parseAndPrepareNote(facade, note, file, fileFacade, converter);
        if (clangNote != null) {
          // The link target has the form "#navigation/<path>:<offset>" and carries the shortened
          // note message as its text.
          tooltip.appendLink("#navigation/" + clangNote.path + ":" + clangNote.offset,
                             StringUtil.shortenTextWithEllipsis(clangNote.message, HINT_LENGTH_LIMIT, 0));
        } else {
          // Notes that cannot be parsed or located are shown as their raw text.
          tooltip.append(note);
        }
      }
    }

    return tooltip.wrapWithHtmlBody().toString();
  }

  @Nullable
  private static ClangPreparedNote parseAndPrepareNote(
    @NotNull ClangIdeFacade facade,
    @NotNull String note,
    @NotNull PsiFile file,
    @NotNull ClangFileFacade fileFacade,
    @NotNull ClangUrlConverter converter
  ) {
    // Reads PSI and project files, so a read action is required.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    ClangLanguageServiceUtils.ClangNote parsedNote = ClangLanguageServiceUtils.parseNote(note, converter);
    if (parsedNote != null) {
      String path = parsedNote.path;
      // A note naming just this file's name is resolved to its full path, and the current file
      // facade is reused. "<built-in>" notes have no location and become plain text. Other paths
      // are looked up among project sources and libraries, but the link keeps the path as clangd
      // reported it.
      if (path.contentEquals(file.getName())) {
        path = file.getVirtualFile().getPath();
      } else if (path.contentEquals("<built-in>")) {
        return null;
      } else {
        VirtualFile vf = CidrLangUtil.findBestFile(file.getProject(), parsedNote.path, parsedNote.line, candidate -> ClangdBridge.isInProjectSourcesOrLibraries(file.getProject(), candidate));
        fileFacade = vf != null ? facade.getFileFacade(vf) : null;
      }
      if (fileFacade == null) {
        ClangUtils.warnClangd(LOG, "Failed to find a document for " + path);
        return null;
      }
      return new ClangPreparedNote(
        parsedNote.message,
        path,
        fileFacade.getLineStartOffset(Math.max(0, parsedNote.line - 1)) + Math.max(0, parsedNote.character - 1)
      );
    }
    return null;
  }

  /**
   * Builds a fresh info from the new highlight's type, range, description, severity, tooltip and
   * group. It prefers the old highlight's text attributes when they are visible, and re-registers
   * the old highlight's quick fixes on the new range. Semantic info highlights are returned
   * unchanged.
   */
  @Nullable("null means filtered out")
  public static HighlightInfo mergeHighlights(@NotNull HighlightInfo newHighlight,
                                              @NotNull HighlightInfo oldHighlight,
                                              @Nullable Document document,
                                              @Nullable EditorColorsScheme scheme) {
    if (newHighlight.getProblemGroup() instanceof ClangInfoProblemGroup) {
      return newHighlight;
    }
    HighlightInfo.Builder mergedBuilder = HighlightInfo.newHighlightInfo(newHighlight.type)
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
    // The old attributes are tried first and the new ones used as fallback. When neither is
    // applicable, no explicit attributes are set.
    TextAttributes textAttributes = oldHighlight.getTextAttributes(null, scheme);
    if (canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
      mergedBuilder.textAttributes(textAttributes);
    } else {
      textAttributes = newHighlight.getTextAttributes(null, scheme);
      if (canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
        mergedBuilder.textAttributes(textAttributes);
      }
    }
    TextRange newRange = new TextRange(newHighlight.getStartOffset(), newHighlight.getEndOffset());

    // Returning null from the callback keeps iteration going, so every fix registered on the old
    // highlight is copied, with its display key looked up by display name. Fixes of the new
    // highlight are not carried into the merged one.
    oldHighlight.findRegisteredQuickFix((descriptor, unused) -> {
      String displayName = descriptor.getDisplayName();
      HighlightDisplayKey displayKey = displayName != null ? HighlightDisplayKey.find(displayName) : null;
      mergedBuilder
        .registerFix(descriptor.getAction(), getSpecificSuppressOptions(clangProblemGroup), displayName, newRange, displayKey);
      return null;
    });
    return mergedBuilder.create();
  }

  @Nullable
  private static List<IntentionAction> getSpecificSuppressOptions(@Nullable ProblemGroup problemGroup) {
    // Only warning groups supply specific suppress options, and the last suppress action is left
    // out. For example, four actions yield the first three.
    if (!(problemGroup instanceof ClangWarningProblemGroup)) return null;
    SuppressIntentionAction[] options = ((ClangWarningProblemGroup)problemGroup).getSuppressActions(null);
    return ContainerUtil.subArrayAsList(options, 0, options.length - 1);
  }

  /**
   * Attributes are applicable when non-null and either no document is given, the attributes have
   * an error stripe colour, or the range has a non-whitespace character. For example, an empty
   * range without a stripe colour is rejected.
   */
  private static boolean canApplyTextAttributes(@Nullable TextAttributes textAttributes, @Nullable Document document, int from, int to) {
    if (textAttributes == null) return false;
    if (document == null) return true;
    if (!hasVisibleUnderline(textAttributes) && !hasVisibleCharacters(document, from, to)) return false;
    return true;
  }

  private static boolean hasVisibleUnderline(@NotNull TextAttributes attributes) {
    return attributes.getErrorStripeColor() != null;
  }

  /**
   * An empty range, or one holding only whitespace such as "  \n", has no visible characters.
   */
  private static boolean hasVisibleCharacters(@NotNull Document document, int from, int to) {
    assert from <= to : "Why 'from' offset is greater than 'to' offset?";
    if (from == to) return false;
    CharSequence sequence = document.getImmutableCharSequence();
    for (int offset = from; offset < to; offset++) {
      if (!Character.isWhitespace(sequence.charAt(offset))) return true;
    }
    return false;
  }

  /**
   * Holds a note resolved for a tooltip link: its message, the path used in the link, and the
   * offset within that file.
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
}

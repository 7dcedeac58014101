/*
 * Turns clangd results for the file's current session into editor highlighting. The collect phase
 * waits on the session file's highlightings and diagnostics, sorts each list by position and turns
 * every kept entry into an annotation in one shared holder. The apply phase converts those
 * annotations into HighlightInfos and records which diagnostic produced each one. It then merges
 * them with the Clang highlights already in the editor and installs the result over the whole
 * file. Collect must run before apply, because apply reads only the holder, the
 * annotation-to-diagnostic map and the session file that collect filled in.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.RainbowHighlighter;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangResponseTimeoutException;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.reparsing.OCLanguageServiceReparsingPass;
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.CodeAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangErrorsAnnotatorPass extends TextEditorHighlightingPass {
  /**
   * Limit on rendered notes: the counter is incremented before the check, so notes 1 to 31 are
   * rendered and the 32nd is replaced by "..." and ends the loop.
   */
  private static final int HINTS_LIMIT = 32;
  /**
   * Maximum length of a parsed note's message inside its navigation link; notes that fail to parse
   * are appended whole.
   */
  private static final int HINT_LENGTH_LIMIT = 240;

  private static final Logger LOG = Logger.getInstance(ClangErrorsAnnotatorPass.class.getName());
  /**
   * Used as a set of severities, checked after getHighlightSeverity has mapped the clangd value,
   * so information-level diagnostics (mapped to WEAK_WARNING) are hidden except the unused-include
   * case.
   */
  private static final IdentityHashMap<HighlightSeverity, Boolean> SUPPRESSED = new IdentityHashMap<>();

  @NotNull private final PsiFile myFile;
  @NotNull private final Editor myEditor;
  /**
   * Highlights lying wholly inside this range replace the old ones outright; any that reach
   * outside it are merged with the matching existing highlight.
   */
  @NotNull private final TextRange myRestrictRange;
  /**
   * Written by the collect phase and read by the apply phase; cleared at the start of each
   * collect.
   */
  @NotNull private final AnnotationHolderImpl myHolder;
  /**
   * Identity map so each annotation object finds its own diagnostic; highlighting annotations
   * never get an entry, so lookups for them yield null.
   */
  @NotNull private final Map<Annotation, ClangDiagnostic> annotation2DiagMap = new IdentityHashMap<>();
  /**
   * Set during collect and read during apply only for logging; it stays null when the reparsing
   * pass has no session file.
   */
  @Nullable private ClangFile mySessionFile;

  static {
    SUPPRESSED.put(HighlightSeverity.INFORMATION, true);
    SUPPRESSED.put(HighlightSeverity.WEAK_WARNING, true);
  }

  public ClangErrorsAnnotatorPass(@NotNull PsiFile file,
                                  @NotNull Editor editor,
                                  @NotNull Document document,
                                  @NotNull TextRange restrictRange) {
    super(file.getProject(), document);

    this.myFile = file;
    this.myEditor = editor;
    this.myRestrictRange = restrictRange;

    // The annotation session is bound to this file, so every annotation built here belongs to it.
    this.myHolder = new AnnotationHolderImpl(new AnnotationSession(file));
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Cleared before the early returns, so a run that stops early hands an empty holder to the
    // apply phase instead of the previous run's annotations.
    myHolder.clear();

    if (!ClangUtils.isClangdOn(myProject)) return;
    if (!ClangAnnotatorUtilsKt.shouldAnnotate(myProject, myFile)) return;
    if (!ClangUtils.isClangdShowErrors(myProject)) return;

    VirtualFile virtualFile = myFile.getVirtualFile();
    if (virtualFile == null) return;

    // The session file's version appears in every log line, to tie results to the parse that
    // produced them.
    mySessionFile = OCLanguageServiceReparsingPass.getSessionClangFile(myFile);
    if (mySessionFile == null) return;

    ClangUtils.warnClangd(LOG, "Getting highlightings and diagnostics for " + virtualFile.getName() + "[" + mySessionFile.getVersion() + "].");

    // Highlightings are awaited and added first, then diagnostics; both end up in the same holder.
    Future<Supplier<List<ClangHighlighting>>> highlightingsFuture = mySessionFile.getHighlightings();
    List<ClangHighlighting> highlightings = waitForClangFuture(myProject,
                                                               virtualFile,
                                                               mySessionFile.getVersion(),
                                                               highlightingsFuture,
                                                               "highlightings");
    if (highlightings != null) {
      makeHighlightings(highlightings);
    }

    Future<Supplier<List<ClangDiagnostic>>> diagnosticsFuture = mySessionFile.getDiagnostics();
    List<ClangDiagnostic> diagnostics = waitForClangFuture(myProject,
                                                           virtualFile,
                                                           mySessionFile.getVersion(),
                                                           diagnosticsFuture,
                                                           "diagnostics");
    if (diagnostics != null) {
      makeAnnotations(diagnostics);
    }
  }

  /**
   * Returns the supplier's list, or null when the result is unavailable or the wait or build
   * failed in a handled way; the wait itself passes no practical time limit.
   */
  @Nullable
  private static <T> T waitForClangFuture(@NotNull Project project,
                                          @NotNull VirtualFile virtualFile,
                                          int curFileVersion,
                                          @NotNull Future<Supplier<T>> future,
                                          @NotNull String waitingForWhat) {
    try {
      // The supplier is called inside the try, so an exception thrown while it builds the list is
      // handled the same as one thrown while waiting.
      Supplier<T> supplier = ClangUtils.waitForClangFuture(future, Long.MAX_VALUE, waitingForWhat);
      if (supplier != null) {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] received.");
        return supplier.get();
      }
      else {
        ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] are unavailable.");
      }
    }
    catch (IndexOutOfBoundsException ex) {
      // For an IndexOutOfBoundsException the error log includes the language service's latest
      // version of the file, so it can be compared with the version being applied.
      ClangLanguageService service = ClangLanguageServiceProvider.getLanguageService(project);
      ClangFile lastFile = service.getLastClangFile(virtualFile);
      if (lastFile != null) {
        LOG.error("Got IOOBE when applying " + waitingForWhat + " for version " + curFileVersion +
                  " while the latest version is [" + lastFile.getOperation() + ", " + lastFile.getVersion() + "]", ex);
      }
      else {
        LOG.error("Got IOOBE when applying " + waitingForWhat + " for version " + curFileVersion +
                  " while there is no latest version", ex);
      }
    }
    catch (ClangResponseTimeoutException ex) {
      ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion +
                                 "] took too much time.");
    }
    catch (ProcessCanceledException ex) {
      ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion +
                                 "] is cancelled.");
      // Cancellation is rethrown so the highlighting daemon sees it; every other handled failure
      // ends in a null result.
      throw ex;
    }
    catch (ExecutionException ex) {
      ClangUtils.logServerException(LOG, ex.getMessage(), ex);
    }
    return null;
  }

  private void makeAnnotations(@Nullable List<ClangDiagnostic> diags) {
    if (ContainerUtil.isEmpty(diags)) return;

    // When every diagnostic is filtered out, the copy and sort are skipped.
    if (ContainerUtil.all(diags, diag -> !showClangDiagnostic(myFile, diag))) {
      return;
    }

    List<ClangDiagnostic> diagnostics = new ArrayList<>(diags);
    // Sorting by line, then column, creates annotations in document order; the input list is
    // copied so the caller's list is not reordered.
    Collections.sort(diagnostics, (l, r) -> {
      int byLine = l.getStartLine() - r.getStartLine();
      return byLine != 0 ? byLine : (l.getStartColumn() - r.getStartColumn());
    });

    for (ClangDiagnostic diagnostic : diagnostics) {
      Annotation annotation = makeAnnotation(diagnostic, myFile, myEditor.getDocument(), myHolder);
      // makeAnnotation returns null for filtered diagnostics, so only annotations that were really
      // created are recorded.
      if (annotation != null) annotation2DiagMap.put(annotation, diagnostic);
    }
  }

  private void makeHighlightings(@Nullable List<ClangHighlighting> highlightings) {
    if (ContainerUtil.isEmpty(highlightings)) return;

    List<ClangHighlighting> sortedHighlightings = new ArrayList<>(highlightings);
    Collections.sort(sortedHighlightings, (l, r) -> {
      int byLine = l.getStartLine() - r.getStartLine();
      return byLine != 0 ? byLine : (l.getStartColumn() - r.getStartColumn());
    });

    for (ClangHighlighting highlighting : sortedHighlightings) {
      makeHighlighting(highlighting, myEditor.getDocument(), myHolder);
    }
  }

  /**
   * A special annotation is tried first and the plain one is the fallback; diagnostics rejected by
   * showClangDiagnostic yield null.
   */
  @Nullable
  public static Annotation makeAnnotation(@NotNull ClangDiagnostic diagnostic,
                                          @NotNull PsiFile file,
                                          @NotNull Document document,
                                          @NotNull AnnotationHolder holder) {
    if (showClangDiagnostic(file, diagnostic)) {
      Annotation specialAnnotation = makeSpecialAnnotation(diagnostic, file, document, holder);
      if (specialAnnotation != null) {
        return specialAnnotation;
      }
      return makeSimpleAnnotation(diagnostic, file, document, holder);
    }
    return null;
  }

  /**
   * Handles only the "clion_unused_include" code: builds the plain annotation, then styles it as
   * an unused symbol and swaps its problem group for one tied to the unused-include inspection's
   * short name. The cast to OCFile holds because showClangDiagnostic accepts this code only for an
   * OCFile.
   */
  @Nullable
  private static Annotation makeSpecialAnnotation(@NotNull ClangDiagnostic diagnostic,
                                                  @NotNull PsiFile file,
                                                  @NotNull Document document,
                                                  @NotNull AnnotationHolder holder) {
    assert showClangDiagnostic(file, diagnostic);

    String code = diagnostic.getCode();
    if (StringUtil.equals("clion_unused_include", code)) {
      Annotation annotation = makeSimpleAnnotation(diagnostic, file, document, holder);
      String inspectionName =
        InspectionProfileEntry.getShortName(OCInspectionUtil.getUnusedInspectionClass((OCFile)file).getSimpleName());
      // The code cannot be null here, since it has just equalled a literal.
      assert code != null : "to fix the warning";
      CLionClangInspectionBridgeProblemGroup problemGroup = new CLionClangInspectionBridgeProblemGroup(inspectionName, code);

      annotation.setHighlightType(ProblemHighlightType.LIKE_UNUSED_SYMBOL);
      annotation.setProblemGroup(problemGroup);

      return annotation;
    }
    return null;
  }

  /**
   * Builds an annotation from the diagnostic's position, mapped severity and HTML tooltip. A
   * non-empty source selects a warning problem group that carries the range, source and code; an
   * empty source selects an error group that carries only the code. Each fix-it from getFixits is
   * registered as a quick fix.
   */
  @NotNull
  private static Annotation makeSimpleAnnotation(@NotNull ClangDiagnostic diagnostic,
                                                 @NotNull PsiFile file,
                                                 @NotNull Document document,
                                                 @NotNull AnnotationHolder holder) {
    assert showClangDiagnostic(file, diagnostic);
    TextRange clangRange = createClangTextRange(diagnostic, document);
    HighlightSeverity severity = getHighlightSeverity(diagnostic);
    String diagnosticMessage = diagnostic.getMessage();
    String tooltip = renderTooltip(diagnosticMessage, diagnostic.getNotes(), file, document);

    Annotation clangAnnotation = holder.createAnnotation(severity, clangRange, diagnosticMessage, tooltip);

    // Undeclared-name and unknown-type diagnostics get the unknown-symbol style instead of the
    // severity's default.
    if (isUnresolvedIdentifierDiagnostic(diagnostic)) {
      clangAnnotation.setHighlightType(ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);
    }

    // A zero-length annotation at a line break or at the end of the document is drawn after the
    // end of the line, since it has no character to mark.
    if (isAnnotationAtEndOfLine(clangAnnotation, document)) {
      clangAnnotation.setAfterEndOfLine(true);
    }

    if (!StringUtil.isEmpty(diagnostic.getSource())) {
      clangAnnotation.setProblemGroup(new ClangWarningProblemGroup(file, clangRange, diagnostic.getSource(), diagnostic.getCode()));

      // With no fix-its of any kind, an empty "Clang warnings" intention is attached, so the
      // annotation still carries at least one intention.
      if (diagnostic.getAllFixits().isEmpty()) {
        IntentionAction fixToRegister = new EmptyIntentionAction("Clang warnings");
        clangAnnotation.registerFix(new IntentionWrapper(fixToRegister, file));
      }
    }
    else {
      clangAnnotation.setProblemGroup(new ClangErrorProblemGroup(diagnostic.getCode()));
    }

    for (CodeAction fixit : diagnostic.getFixits()) {
      clangAnnotation.registerFix(new OCClangdQuickFix(fixit));
    }

    return clangAnnotation;
  }

  /**
   * The highlighting type is the name of a static field in OCHighlightingKeys, looked up by
   * reflection; for example, a type naming PARAMETER resolves to OCHighlightingKeys.PARAMETER. An
   * unknown name creates no annotation.
   */
  public void makeHighlighting(ClangHighlighting highlighting, @NotNull Document document, @NotNull AnnotationHolder holder) {
    TextRange clangRange = createClangTextRange(highlighting, document);
    if (clangRange.getLength() <= 0) {
      // empty ranges are ignored
      return;
    }

    try {
      Field field = OCHighlightingKeys.class.getDeclaredField(highlighting.getType());
      Object textAttributesKey = field.get(OCHighlightingKeys.class);

      // skip parameters and locals when rainbow highlighting is enabled
      if ((textAttributesKey == OCHighlightingKeys.PARAMETER) || (textAttributesKey == OCHighlightingKeys.LOCAL_VARIABLE)) {
        EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
        if (RainbowHighlighter.isRainbowEnabledWithInheritance(scheme, myFile.getLanguage())) return;
      }

      // Info annotation with no message; its info problem group makes the static mergeHighlights
      // keep the new version without merging.
      Annotation clangAnnotation = holder.createInfoAnnotation(clangRange, null);
      clangAnnotation.setProblemGroup(new ClangInfoProblemGroup());

      if (textAttributesKey instanceof TextAttributesKey) {
        clangAnnotation.setTextAttributes((TextAttributesKey)textAttributesKey);
      }
      else {
        assert false : "Incorrect highlighting type " + highlighting.getType();
      }
    }
    catch (NoSuchFieldException e) {
      assert false : "Unknown highlighting type: " + highlighting.getType();
    }
    catch (IllegalAccessException e) {
      assert false : "Can't get highlighting type " + highlighting.getType();
    }
  }

  @Override
  public void doApplyInformationToEditor() {
    // The base pass's document can be null, and both converting and installing need it.
    if (myDocument == null) return;

    if (ClangUtils.isClangdOn(myProject) && ClangUtils.isClangdShowErrors(myProject) && mySessionFile != null) {
      VirtualFile virtualFile = myFile.getVirtualFile();
      ClangUtils.warnClangd(LOG, "Applying diags for " + virtualFile.getName() + "[" + mySessionFile.getVersion() + "].");
    }

    // Previously applied diagnostics for the file are dropped first, so the registry reflects only
    // this run's annotations.
    ClangAppliedDiagnostic.clearDiagnostics(myFile);
    List<HighlightInfo> highlights = ContainerUtil.map(myHolder, annotation -> {
      HighlightInfo info = HighlightInfo.fromAnnotation(annotation);
      // Links each HighlightInfo to its source diagnostic and annotation; highlighting annotations
      // are registered with a null diagnostic.
      ClangAppliedDiagnostic.putDiagnostic(myFile, info, annotation2DiagMap.get(annotation), annotation);
      return info;
    });

    updateHighlights(highlights);
  }

  /**
   * Gathers every existing highlight in the file whose problem group is Clang's, keyed by
   * ClangHighlightKey; when two share a key, the one visited later wins. After merging, the list
   * is installed across the whole file length under this pass's id.
   */
  private void updateHighlights(@NotNull List<HighlightInfo> newHighlights) {
    assert myDocument != null;

    Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap = new HashMap<>();
    DaemonCodeAnalyzerEx.processHighlights(myDocument, myFile.getProject(), null, 0, myFile.getTextLength(), (HighlightInfo highlightInfo) -> {
      if (highlightInfo.getProblemGroup() instanceof ClangProblemGroup) {
        oldHighlightsMap.put(new ClangHighlightKey(highlightInfo), highlightInfo);
      }
      return true;
    });

    List<HighlightInfo> mergedHighlights = mergeHighlights(newHighlights, oldHighlightsMap);
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, 0, myFile.getTextLength(), mergedHighlights, getColorsScheme(), getId());
  }

  /**
   * TextRange.containsOffset includes both ends, so with a restrict range of 100 to 200 a
   * highlight from 150 to 200 counts as inside and is used as is. A highlight from 150 to 250
   * falls outside, and is merged with the old highlight of the same key if there is one.
   */
  @NotNull
  private List<HighlightInfo> mergeHighlights(@NotNull List<HighlightInfo> newHighlights,
                                              @NotNull Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap) {
    List<HighlightInfo> result = new ArrayList<>(newHighlights.size());

    for (HighlightInfo newHiglight : newHighlights) {
      if (!myRestrictRange.containsOffset(newHiglight.getStartOffset()) || !myRestrictRange.containsOffset(newHiglight.getEndOffset())) {
        HighlightInfo oldHighlight = oldHighlightsMap.get(new ClangHighlightKey(newHiglight));
        result.add(oldHighlight != null ? mergeHighlights(newHiglight, oldHighlight, myDocument, getColorsScheme()) : newHiglight);
      }
      else {
        result.add(newHiglight);
      }
    }

    return result;
  }

  /**
   * Unused-include diagnostics are shown only for an OCFile whose unused-include inspection is
   * enabled. Every other diagnostic is shown when its mapped severity is not in SUPPRESSED, which
   * keeps ERROR, WARNING and GENERIC_SERVER_ERROR_OR_WARNING.
   */
  private static boolean showClangDiagnostic(@NotNull PsiFile file, @NotNull ClangDiagnostic diag) {
    if (StringUtil.equals(diag.getCode(), "clion_unused_include")) {
      if (file instanceof OCFile) {
        OCFile ocFile = (OCFile)file;
        return OCInspectionUtil.isInspectionEnabled(ocFile, OCInspectionUtil.getUnusedInspectionClass(ocFile));
      }
      else {
        return false;
      }
    }

    HighlightSeverity severity = getHighlightSeverity(diag);
    return !SUPPRESSED.containsKey(severity);
  }

  /**
   * True only for a zero-length annotation that sits at or past the end of the document, or right
   * before a '\n' or '\r'.
   */
  private static boolean isAnnotationAtEndOfLine(@NotNull Annotation annotation, Document document) {
    if (annotation.getStartOffset() != annotation.getEndOffset()) return false;
    if (document.getTextLength() <= annotation.getStartOffset()) return true;
    char firstChar = document.getImmutableCharSequence().charAt(annotation.getStartOffset());
    return firstChar == '\n' || firstChar == '\r';
  }

  @NotNull
  private static TextRange createClangTextRange(@NotNull ClangDiagnostic diag, @NotNull Document document) {
    int startLineOffset = document.getLineStartOffset(diag.getStartLine());
    int endLineOffset = document.getLineStartOffset(diag.getEndLine());
    return new TextRange(startLineOffset + diag.getStartColumn(), endLineOffset + diag.getEndColumn());
  }

  @NotNull
  private static TextRange createClangTextRange(@NotNull ClangHighlighting diag, @NotNull Document document) {
    int startLineOffset = document.getLineStartOffset(diag.getStartLine());
    int endLineOffset = document.getLineStartOffset(diag.getEndLine());
    return new TextRange(startLineOffset + diag.getStartColumn(), endLineOffset + diag.getEndColumn());
  }

  /**
   * The diagnostic already carries a HighlightSeverity, compared by identity. INFORMATION is
   * lowered to WEAK_WARNING and any value other than the three listed becomes
   * GENERIC_SERVER_ERROR_OR_WARNING.
   */
  @NotNull
  private static HighlightSeverity getHighlightSeverity(@NotNull ClangDiagnostic diag) {
    HighlightSeverity severity;
    if (diag.getSeverity() == HighlightSeverity.ERROR) {
      severity = HighlightSeverity.ERROR;
    }
    else if (diag.getSeverity() == HighlightSeverity.WARNING) {
      severity = HighlightSeverity.WARNING;
    }
    else if (diag.getSeverity() == HighlightSeverity.INFORMATION) {
      severity = HighlightSeverity.WEAK_WARNING;
    }
    else {
      severity = HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING;
    }
    return severity;
  }

  /**
   * Clang diagnostic identifiers for undeclared names, unknown members or types, and implicit
   * function declarations; a null code never matches.
   */
  private static boolean isUnresolvedIdentifierDiagnostic(@NotNull ClangDiagnostic diagnostic) {
    String diagId = diagnostic.getCode();
    if (diagId == null) return false;

    switch (diagId) {
      case "err_undeclared_var_use":
      case "err_undeclared_var_use_suggest":
      case "err_no_member":
      case "err_unknown_typename":
      case "err_unknown_typename_suggest":
      case "ext_implicit_function_decl":
      case "ext_implicit_lib_function_decl":
      case "warn_implicit_function_decl":
      case "warn_implicit_lib_function_decl":
        return true;

      default:
        return false;
    }
  }

  @NotNull
  private static String renderTooltip(@NotNull String message,
                                      @Nullable List<String> notes,
                                      @NotNull PsiFile file,
                                      @NotNull Document document) {
    // The message is escaped, and each note is then put on its own line after a <br>.
    StringBuilder tooltip = new StringBuilder(XmlStringUtil.escapeString(message));

    if (notes != null) {
      int counter = 0;
      for (String note : notes) {
        tooltip.append("<br>");
        // The break comes after the <br> has been appended, so the "..." stands on a line of its
        // own.
        if (++counter >= HINTS_LIMIT) {
          tooltip.append("...");
          break;
        }

        ClangNote clangNote = parseNote(note, file, document);
        if (clangNote != null) {
          // A parsed note becomes a navigation link built from the path and offset, with its
          // message shortened and escaped; a note that fails to parse is escaped and appended as
          // is.
          tooltip.append("<a href ='#navigation/").append(clangNote.path).append(":").append(clangNote.offset).append("'>")
            .append(XmlStringUtil.escapeString(StringUtil.shortenTextWithEllipsis(clangNote.message, HINT_LENGTH_LIMIT, 0)))
            .append("</a>");
        }
        else {
          tooltip.append(XmlStringUtil.escapeString(note));
        }
      }
    }

    return XmlStringUtil.wrapInHtml(tooltip.toString());
  }

  private static class ClangNote {
    @NotNull final String message;
    @NotNull final String path;
    final int offset;

    private ClangNote(@NotNull String message, @NotNull String path, int offset) {
      this.message = message;
      this.path = path;
      this.offset = offset;
    }
  }

  /**
   * Only the text before the first "note:" is searched for a position; everything after it,
   * including a leading space, becomes the message.
   */
  private static final String NOTE_FRAGMENT = "note:";
  private static final Pattern NOTE_POSITION_PATTERN = Pattern.compile("(?<path>.*?):(?<line>[0-9]+):(?<character>[0-9]+)\\s*");

  @Nullable
  private static ClangNote parseNote(@NotNull String note, @NotNull PsiFile file, @NotNull Document document) {
    // Reading PSI, documents and the VFS below requires read access.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    int separator = note.indexOf(NOTE_FRAGMENT);
    if (separator >= 0) {
      String pathAndPosition = note.substring(0, separator);
      Matcher matcher = NOTE_POSITION_PATTERN.matcher(pathAndPosition);
      if (matcher.find()) {
        String path = matcher.group("path");
        String lineAsString = matcher.group("line");
        String characterAsString = matcher.group("character");
        String message = note.substring(separator + NOTE_FRAGMENT.length());
        try {
          int line = Integer.parseInt(lineAsString);
          int character = Integer.parseInt(characterAsString);
          // A path equal to the file's bare name is taken to mean this file: it is replaced by the
          // full VFS path and the given document is kept. Any other path is looked up on disk, and
          // that file's document is used for the offset.
          if (path.contentEquals(file.getName())) {
            path = file.getVirtualFile().getPath();
          }
          else {
            VirtualFile vf = VfsUtil.findFile(new File(path).toPath(), false);
            document = vf != null ? FileDocumentManager.getInstance().getDocument(vf) : null;
          }
          if (document == null) {
            ClangUtils.warnClangd(LOG, "Failed to find a document for " + path);
            return null;
          }
          return new ClangNote(message, path, document.getLineStartOffset(Math.max(0, line - 1)) + Math.max(0, character - 1));
        }
        catch (RuntimeException ex) {
          LOG.warn(ex);
        }
      }
    }
    return null;
  }

  /**
   * Info highlights are returned as they are. Otherwise a new highlight is built with the updated
   * range, description, severity, end-of-line flag, tooltip and problem group. Text attributes
   * come from the obsolete highlight when they are usable over the new range, and from the updated
   * one otherwise.
   */
  @NotNull
  private static HighlightInfo mergeHighlights(@NotNull HighlightInfo updated,
                                               @NotNull HighlightInfo obsolete,
                                               @Nullable Document document,
                                               @Nullable EditorColorsScheme scheme) {
    if (updated.getProblemGroup() instanceof ClangInfoProblemGroup) return updated;

    HighlightInfo.Builder mergedBuilder = HighlightInfo.newHighlightInfo(updated.type)
      .range(new TextRange(updated.startOffset, updated.endOffset))
      .description(updated.getDescription())
      .severity(updated.getSeverity());
    if (updated.isAfterEndOfLine()) mergedBuilder.endOfLine();
    // The tooltip is passed as already escaped, so the HTML built by renderTooltip is not escaped
    // a second time.
    if (updated.getToolTip() != null) mergedBuilder.escapedToolTip(updated.getToolTip());
    ProblemGroup clangProblemGroup = updated.getProblemGroup();
    if (clangProblemGroup != null) {
      mergedBuilder.problemGroup(clangProblemGroup);
    }
    TextAttributes textAttributes = obsolete.getTextAttributes(null, scheme);
    if (canApplyTextAttributes(textAttributes, document, updated.startOffset, updated.endOffset)) {
      mergedBuilder.textAttributes(textAttributes);
    }
    else {
      textAttributes = updated.getTextAttributes(null, scheme);
      if (canApplyTextAttributes(textAttributes, document, updated.startOffset, updated.endOffset)) {
        mergedBuilder.textAttributes(textAttributes);
      }
    }

    HighlightInfo mergedHighlight = mergedBuilder.createUnconditionally();

    // Quick fixes on the result come from the obsolete highlight, each re-anchored to the updated
    // range and looked up again by display name.
    List<Pair<HighlightInfo.IntentionActionDescriptor, TextRange>> fixes = obsolete.quickFixActionRanges;
    if (fixes != null) {
      TextRange range = new TextRange(updated.getStartOffset(), updated.getEndOffset());
      for (Pair<HighlightInfo.IntentionActionDescriptor, TextRange> fix : fixes) {
        String displayName = fix.first.getDisplayName();
        HighlightDisplayKey displayKey = displayName != null ? HighlightDisplayKey.find(displayName) : null;
        mergedHighlight.registerFix(fix.first.getAction(), null, displayName, range, displayKey);
      }
    }

    return mergedHighlight;
  }

  /**
   * Attributes are usable when they exist and either no document is known, or they have an error
   * stripe colour, or the range holds a character that is not whitespace. For example, a range of
   * only spaces with no stripe colour is rejected.
   */
  private static boolean canApplyTextAttributes(@Nullable TextAttributes textAttributes,
                                                @Nullable Document document,
                                                int from,
                                                int to) {
    if (textAttributes == null) return false;
    if (document == null) return true;
    if (!hasVisibleUnderline(textAttributes) && !hasVisibleCharacters(document, from, to)) return false;
    return true;
  }

  /**
   * An error stripe colour counts as a sign that the attributes stay visible without any
   * characters to mark.
   */
  private static boolean hasVisibleUnderline(@NotNull TextAttributes attributes) {
    return attributes.getErrorStripeColor() != null;
  }

  /**
   * An empty range counts as having no visible characters; otherwise the first character that is
   * not whitespace ends the scan with true.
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
}

/*
 * Asks the started clangd language service for semantic highlightings and diagnostics of the
 * editor's file and turns them into editor highlights. doCollectInformation fills myHolder with
 * one HighlightInfo per usable highlighting or diagnostic. doApplyInformationToEditor then reads
 * the holder and merges the results with the clang-made highlights already in the document. That
 * means collection has to run before apply, and the two share myHolder and myParseVersion.
 * Diagnostics get a severity-derived type, an HTML tooltip with navigable notes, quick fixes and a
 * problem group. Highlights outside myRestrictRange reuse the text attributes and quick fixes of
 * the matching old highlight.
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
import com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangFileFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys;
import com.jetbrains.cidr.lang.inspections.OCInspectionBase;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each pass instance serves one file in one editor and only keeps state between its collect step
 * and its apply step.
 */
public class ClangErrorsAnnotatorPass extends TextEditorHighlightingPass implements DumbAware {
    /**
     * renderTooltip increments its counter before checking it, so at most 31 notes are rendered.
     * When a 32nd note exists, an "..." line replaces it and everything after it.
     */
    private static final int HINTS_LIMIT = 32;
    /**
     * Maximum length of a note's link text; longer messages are shortened with an ellipsis at the
     * end.
     */
    private static final int HINT_LENGTH_LIMIT = 240;

    private static final Logger LOG = Logger.getInstance(ClangErrorsAnnotatorPass.class.getName());

    private final @NotNull PsiFile myFile;
    private final @NotNull Editor myEditor;
    /**
     * Range of the document this run is responsible for. New highlights lying wholly inside it
     * replace old ones outright, while the others are merged with the old highlight that has the
     * same key.
     */
    private final @NotNull TextRange myRestrictRange;
    /**
     * Filled during doCollectInformation and read by index in doApplyInformationToEditor.
     */
    private final @NotNull HighlightInfoHolder myHolder;

    /**
     * Version of the parse the collected data came from, or -1 when no parse response was
     * received; it is only used for tracing in the apply step.
     */
    private int myParseVersion = -1;

    public ClangErrorsAnnotatorPass(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Document document, @NotNull TextRange restrictRange) {
        super(file.getProject(), document);

        myFile = file;
        myEditor = editor;
        myRestrictRange = restrictRange;
        myHolder = new HighlightInfoHolder(file);
    }

    @Override
    public void doCollectInformation(@NotNull ProgressIndicator progress) {
        // Resetting first means a rerun never keeps infos or a version from an earlier run. When
        // any early return below is taken, the apply step still runs and passes an empty list to
        // the editor for this pass.
        myHolder.clear();
        myParseVersion = -1;

        if (!ClangUtils.isClangdOn(myProject)) return;

        if (!ClangAnnotatorUtil.shouldAnnotate(myProject, myFile)) return;

        VirtualFile virtualFile = myFile.getViewProvider().getVirtualFile();
        if (!ClangdBridge.isClangdShowErrors(myProject, virtualFile)) {
            return;
        }

        // Applied diagnostics are dropped before new ones are recorded, so the per-file record
        // holds only the infos created in this run through putDiagnostic.
        ClangAppliedDiagnostic.clearDiagnostics(myFile);

        ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(myProject);
        // The service is only looked up, never started here, so a file opened before clangd has
        // started gets no clang highlights in this run.
        if (service == null) return;

        service.runWithParsed(virtualFile, (ClangParseResponse response) -> {
            // A null response leaves the holder empty and myParseVersion at -1.
            if (response == null) return;

            myParseVersion = response.getVersion();
            ClangUtils.traceClangd(LOG, "Getting highlightings and diagnostics for " + virtualFile.getName() + "[" + myParseVersion + "]."); //NON-NLS

            Future<Supplier<List<ClangHighlighting>>> highlightingsFuture = response.getHighlightings();
            // Highlightings are awaited and turned into infos before diagnostics are awaited, so
            // both reach the holder inside the same callback. A null list, which means
            // unavailable, failed or timed out, is simply skipped.
            List<ClangHighlighting> highlightings = waitForClangFuture(myProject, virtualFile, response.getVersion(), highlightingsFuture, "highlightings"); //NON-NLS
            if (highlightings != null) {
                makeHighlightings(service.getClangIdeFacade(), highlightings);
            }

            Future<Supplier<List<ClangDiagnostic>>> diagnosticsFuture = response.getDiagnostics();
            List<ClangDiagnostic> diagnostics = waitForClangFuture(myProject, virtualFile, response.getVersion(), diagnosticsFuture, "diagnostics"); //NON-NLS
            if (diagnostics != null) {
                // Trustworthiness of this parse decides which diagnostics filterDiagnostics keeps.
                Trustworthiness trustworthiness = response.getTrustworthiness();

                makeAnnotations(service.getClangIdeFacade(), trustworthiness, diagnostics, service.getUrlConverter());
            }
        });
    }

    /**
     * Blocks, with an effectively unlimited timeout, through a helper that watches for
     * cancellation and pending write actions, then unwraps the supplier. Every failure except
     * cancellation is logged and turned into null, so the caller only has to check for null.
     */
    @Nullable
    private static <T> T waitForClangFuture(@NotNull Project project,
                                            @NotNull VirtualFile virtualFile,
                                            int curFileVersion,
                                            @NotNull Future<Supplier<T>> future,
                                            @NonNls @NotNull String waitingForWhat) {
        try {
            Supplier<T> supplier = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(future, Long.MAX_VALUE, waitingForWhat);
            if (supplier != null) {
                ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] received."); //NON-NLS
                return supplier.get();
            } else {
                // A null supplier means the server produced no data for this version; it is
                // reported but isn't an error.
                ClangUtils.warnClangd(LOG, waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] are unavailable."); //NON-NLS
            }
        } catch (IndexOutOfBoundsException ex) {
            ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
            // -2 marks that the service is no longer started; otherwise the latest known version
            // is logged next to the awaited one to show whether the data was stale.
            int version = service != null ? service.getVersion(virtualFile) : -2;
            LOG.error("Got IOOBE when applying " + waitingForWhat + " for version " + curFileVersion + " while the latest version is [" + version + "]", ex);
        } catch (TimeoutException ex) {
            ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] took too much time.", ex); //NON-NLS
        } catch (ProcessCanceledException ex) {
            ClangUtils.warnClangd(LOG, "Waiting for " + waitingForWhat + " for " + virtualFile.getName() + "[" + curFileVersion + "] is cancelled.", ex); //NON-NLS
            // Cancellation is rethrown so the highlighting run stops as cancelled. Swallowing it
            // would let the pass finish and apply a partial result.
            throw ex;
        } catch (ExecutionException ex) {
            ClangUtils.logServerException(LOG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Filters diagnostics by trust level, orders them by start position, builds one info per
     * diagnostic and records which diagnostic produced each info. A null or empty list adds
     * nothing.
     */
    private void makeAnnotations(@NotNull ClangIdeFacade facade, @NotNull Trustworthiness trustworthiness, @Nullable List<ClangDiagnostic> diags,
                                 @NotNull ClangUrlConverter converter) {
        if (!ContainerUtil.isEmpty(diags)) {
            List<ClangDiagnostic> filteredDiagnostics = ClangDiagnosticUtils.filterDiagnostics(myFile, trustworthiness, diags);

            // Orders by start line, then start column; for example (3,12), (5,1) and (3,10) are
            // processed as (3,10), (3,12), (5,1).
            filteredDiagnostics.stream().sorted((l, r) -> {
                int byLine = l.getStartLine() - r.getStartLine();
                return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
            }).forEachOrdered(diag -> {
                HighlightInfo annotation = makeAnnotation(facade, diag, myFile, myEditor.getDocument(), myHolder, converter);

                if (annotation != null) {
                    // Diagnostics whose range couldn't be mapped yield null and are not recorded.
                    ClangAppliedDiagnostic.putDiagnostic(myFile, annotation, diag);
                }
            });
        }
    }

    /**
     * Sorts a copy of the list, so the caller's list is left unchanged, with the same
     * line-then-column order used for diagnostics, then adds one info per highlighting.
     */
    private void makeHighlightings(@NotNull ClangIdeFacade facade, @Nullable List<ClangHighlighting> highlightings) {
        if (!ContainerUtil.isEmpty(highlightings)) {
            List<ClangHighlighting> sortedHighlightings = new ArrayList<>(highlightings);
            sortedHighlightings.sort((l, r) -> {
                int byLine = l.getStartLine() - r.getStartLine();
                return byLine != 0 ? byLine : l.getStartColumn() - r.getStartColumn();
            });

            for (ClangHighlighting highlighting : sortedHighlightings) {
                // The file facade is requested again for each highlighting from the same file and
                // document.
                makeHighlighting(highlighting, facade.getFileFacade(myFile.getVirtualFile(), myEditor.getDocument()), myHolder);
            }
        }
    }

    /**
     * Shared entry point for turning one diagnostic into an info added to the given holder. A
     * special form is tried first and the plain form is the fallback; null means no info was
     * created.
     */
    public static @Nullable HighlightInfo makeAnnotation(@NotNull ClangIdeFacade facade,
                                                         @NotNull ClangDiagnostic diagnostic,
                                                         @NotNull PsiFile file,
                                                         @NotNull Document document,
                                                         @NotNull HighlightInfoHolder holder,
                                                         @NotNull ClangUrlConverter converter) {
        ClangFileFacade fileFacade = facade.getFileFacade(file.getViewProvider().getVirtualFile(), document);

        HighlightInfo specialAnnotation = makeSpecialAnnotation(facade, diagnostic, file, fileFacade, holder, converter);
        if (specialAnnotation != null) return specialAnnotation;

        return makeSimpleAnnotation(facade, diagnostic, file, fileFacade, holder, null, converter);
    }

    /**
     * Unused-include diagnostics are the only special case. They get a problem group that ties
     * them to the unused-includes inspection's short name, and every other diagnostic returns null
     * so the caller falls back to the plain form.
     */
    private static @Nullable HighlightInfo makeSpecialAnnotation(@NotNull ClangIdeFacade facade,
                                                                 @NotNull ClangDiagnostic diagnostic,
                                                                 @NotNull PsiFile file,
                                                                 @NotNull ClangFileFacade fileFacade,
                                                                 @NotNull HighlightInfoHolder holder,
                                                                 @NotNull ClangUrlConverter converter) {
        String code = diagnostic.getCode();

        if (ClangDiagnosticUtils.isUnusedIncludeDirectiveDiagnostic(diagnostic)) {
            Class<? extends OCInspectionBase> UIInspectionCls = ClangdBridge.getUnusedIncludesInspection();
            String inspectionName = UIInspectionCls != null
                    ? OCInspectionUtil.getInspectionShortName(UIInspectionCls)
                    : "UnusedIncludes"; //NON-NLS
            // A null short name means no info is created at all for this diagnostic, not even a
            // plain one.
            if (inspectionName == null)  {
                return null;
            }

            assert code != null : "to fix the warning";  //NON-NLS
            ProblemGroup problemGroup = new CLionClangInspectionBridgeProblemGroup(inspectionName, code);

            return makeSimpleAnnotation(facade, diagnostic, file, fileFacade, holder, problemGroup, converter);
        }

        return null;
    }

    private static @Nullable HighlightInfo makeSimpleAnnotation(@NotNull ClangIdeFacade facade,
                                                                @NotNull ClangDiagnostic diagnostic,
                                                                @NotNull PsiFile file,
                                                                @NotNull ClangFileFacade fileFacade,
                                                                @NotNull HighlightInfoHolder holder,
                                                                @Nullable ProblemGroup problemGroup,
                                                                @NotNull ClangUrlConverter converter) {
        // Diagnostics whose position can't be mapped to a range in this file are dropped.
        TextRange clangRange = ClangDiagnosticUtils.createClangTextRange(diagnostic, fileFacade);
        if (clangRange == null) return null;

        String diagnosticMessage = diagnostic.getMessage();
        // Both suffixes are checked in turn; for example "unused variable 'x' (fix available)"
        // becomes "unused variable 'x'". The cleaned text serves both as the description and as
        // the tooltip's first line.
        List<String> sufficesToRemove = Arrays.asList(" (fix available)", " (fixes available)"); //NON-NLS
        for (String s : sufficesToRemove) {
            if (diagnosticMessage.endsWith(s)) {
                diagnosticMessage = diagnosticMessage.substring(0, diagnosticMessage.length() - s.length());
            }
        }
        String tooltip = ClangErrorsAnnotatorPass.renderTooltip(facade, diagnosticMessage, diagnostic.getNotes(), file, fileFacade, converter);

        // Each clangd fix-it becomes one quick fix. The mutable copy lets a placeholder be
        // appended below.
        List<IntentionAction> fixes = new ArrayList<>(ContainerUtil.map(diagnostic.getClangdFixits(), given -> new ClangdQuickFix(given)));

        // A caller-supplied group is kept as is. Otherwise codes starting with "-W" count as
        // compiler warnings and all other codes, null included, as errors.
        if (problemGroup == null) {
            if (diagnostic.getCode() != null && diagnostic.getCode().startsWith("-W")) {
                problemGroup = new ClangWarningProblemGroup(file, clangRange, diagnostic.getCode());

                // Suppress options are only registered together with a fix. A warning with no
                // clangd or CLion fix-its therefore gets an empty intention, so its suppress
                // options still reach the info.
                if (diagnostic.getClangdFixits().isEmpty() && diagnostic.getClionFixits().isEmpty()) {
                    IntentionAction fixToRegister = new EmptyIntentionAction(ClangWarningProblemGroup.getClangProblemName());

                    fixes.add(new IntentionWrapper(fixToRegister));
                }
            } else {
                problemGroup = new ClangErrorProblemGroup(diagnostic.getCode());
            }
        }

        HighlightInfoType highlightInfoType = getHighlightInfoType(diagnostic, file.getProject());

        HighlightInfo.Builder builder = HighlightInfo
                .newHighlightInfo(highlightInfoType)
                .range(clangRange)
                .description(diagnosticMessage)
                .escapedToolTip(tooltip)
                .problemGroup(problemGroup);

        // Zero-length ranges at a line end or at the end of the text are drawn after the end of
        // the line.
        if (isAnnotationAtEndOfLine(clangRange, fileFacade.getText())) {
            builder.endOfLine();
        }

        for (IntentionAction fix : fixes) {
            // Every fix carries the group's suppress options; for groups other than
            // ClangWarningProblemGroup this list is null.
            builder.registerFix(fix, getSpecificSuppressOptions(problemGroup), null, clangRange, null);
        }

        HighlightInfo clangAnnotation = builder.create();

        // The info goes into the holder and is also returned, so makeAnnotations can record the
        // diagnostic behind it.
        holder.add(clangAnnotation);

        return clangAnnotation;
    }

    /**
     * The highlighting's type string is used as the name of a static field of OCHighlightingKeys,
     * read by reflection, whose key colours the range. Zero-length ranges are skipped. A missing
     * or inaccessible field only trips an assertion, so with assertions off that highlighting is
     * skipped without notice.
     */
    private void makeHighlighting(@NotNull ClangHighlighting highlighting, @NotNull ClangFileFacade fileFacade, @NotNull HighlightInfoHolder holder) {
        TextRange clangRange = ClangDiagnosticUtils.createClangTextRange(highlighting, fileFacade);
        if (clangRange == null) return;

        if (clangRange.getLength() > 0) {
            try {
                Field field = OCHighlightingKeys.class.getDeclaredField(highlighting.getType());
                Object textAttributesKey = field.get(OCHighlightingKeys.class);

                // Parameter and local-variable keys are left out when rainbow highlighting applies
                // to this language in the global scheme, so clang's fixed colour doesn't cover the
                // rainbow colour.
                if (textAttributesKey == OCHighlightingKeys.PARAMETER || textAttributesKey == OCHighlightingKeys.LOCAL_VARIABLE) {
                    EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
                    if (RainbowHighlighter.isRainbowEnabledWithInheritance(scheme, myFile.getLanguage())) {
                        // rainbows can change local variables/parameters color, don't overwrite it to deterministic color
                        return;
                    }
                }

                if (textAttributesKey instanceof TextAttributesKey) {
                    HighlightInfo info = HighlightInfo
                            .newHighlightInfo(HighlightInfoType.INFORMATION)
                            .problemGroup(new ClangInfoProblemGroup())
                            .range(clangRange)
                            .textAttributes((TextAttributesKey)textAttributesKey)
                            .create();

                    holder.add(info);
                } else {
                    // A field that exists but holds something other than a TextAttributesKey is
                    // treated as an illegal argument rather than being skipped.
                    throw new IllegalArgumentException("Incorrect highlighting type " + highlighting.getType());  //NON-NLS
                }
            } catch (NoSuchFieldException e) {
                assert false : "Unknown highlighting type: " + highlighting.getType();  //NON-NLS
            } catch (IllegalAccessException e) {
                assert false : "Can't get highlighting type " + highlighting.getType();  //NON-NLS
            }
        }
    }

    /**
     * Copies every info collected in the holder, in insertion order, and hands them to
     * updateHighlights; the log line is only written when a parse response was received.
     */
    public void doApplyInformationToEditor() {
        if (ClangUtils.isClangdOn(myProject) && myParseVersion >= 0) {
            VirtualFile vf = myFile.getViewProvider().getVirtualFile();
            ClangUtils.traceClangd(LOG, "Applying diags for " + vf.getName() + "[" + myParseVersion + "]."); //NON-NLS
        }

        List<HighlightInfo> highlights = new ArrayList<>();

        for (int i = 0; i < myHolder.size(); ++i) {
            HighlightInfo info = myHolder.get(i);
            highlights.add(info);
        }

        updateHighlights(highlights);
    }

    /**
     * Gathers the highlights already in the document whose problem group is a ClangProblemGroup
     * and keys them by ClangHighlightKey. It then replaces this pass's highlighters over the whole
     * file with the merged list. When two old highlights share a key, the one visited later wins
     * in the map.
     */
    private void updateHighlights(@NotNull List<HighlightInfo> newHighlights) {
        Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap = new HashMap<>();
        DaemonCodeAnalyzerEx.processHighlights(myDocument, myFile.getProject(), null,
                0,        // we assume document zero-based highlight list here
                myFile.getTextLength(),
                highlightInfo -> {
                    if (highlightInfo.getProblemGroup() instanceof ClangProblemGroup) {
                        oldHighlightsMap.put(new ClangHighlightKey(highlightInfo), highlightInfo);
                    }
                    // Returning true keeps the processor visiting the remaining highlights.
                    return true;
                });

        List<HighlightInfo> mergedHighlights = mergeHighlights(newHighlights, oldHighlightsMap);

        UpdateHighlightersUtil.setHighlightersToEditor(myProject,
                myDocument,
                0,        // we assume document zero-based highlight list here
                myFile.getTextLength(),
                mergedHighlights,
                getColorsScheme(),
                getId());
    }

    /**
     * Keeps one result per new highlight. One whose start and end both lie in the restrict range
     * is used as is. Any other is merged with the old highlight of equal key, or used as is when
     * none matches. For example, with a restrict range of 100 to 200, a highlight at 150 to 160 is
     * kept, while one at 190 to 230 is merged.
     */
    private @NotNull List<HighlightInfo> mergeHighlights(@NotNull List<HighlightInfo> newHighlights, @NotNull Map<ClangHighlightKey, HighlightInfo> oldHighlightsMap) {
        List<HighlightInfo> result = new ArrayList<>(newHighlights.size());

        for (HighlightInfo newHighlight : newHighlights) {
            if (myRestrictRange.containsOffset(newHighlight.getStartOffset()) && myRestrictRange.containsOffset(newHighlight.getEndOffset())) {
                // We don't want to see old obsolete highlighings here
                result.add(newHighlight);
            } else {
                HighlightInfo oldHighlight = oldHighlightsMap.get(new ClangHighlightKey(newHighlight));
                result.add(oldHighlight != null ? mergeHighlights(newHighlight, oldHighlight, myDocument, getColorsScheme()).create() : newHighlight);
            }
        }

        return result;
    }

    /**
     * True only for a zero-length range that sits at or past the end of the text, or right before
     * a '\n' or '\r'. For example, in "int x\n" offset 5 qualifies and offset 4 does not.
     */
    private static boolean isAnnotationAtEndOfLine(@NotNull Segment annotation, @NotNull CharSequence text) {
        if (annotation.getStartOffset() != annotation.getEndOffset()) return false;
        if (text.length() <= annotation.getStartOffset()) return true;
        char firstChar = text.charAt(annotation.getStartOffset());
        return firstChar == '\n' || firstChar == '\r';
    }

    /**
     * The first matching rule wins, so the special kinds take precedence over plain severity. For
     * example, "-Wdeprecated-declarations" reported as a warning becomes LIKE_DEPRECATED, and
     * "-Wimplicit-function-declaration" becomes LIKE_UNKNOWN_SYMBOL whatever its severity.
     * Severities outside the listed ones fall to GENERIC_ERROR_OR_WARNING.
     */
    public static @NotNull ProblemHighlightType clangdSeverity2ProblemHighlightType(@NotNull ClangDiagnostic diag) {
        ProblemHighlightType type;
        if (ClangDiagnosticUtils.isUnusedIncludeDirectiveDiagnostic(diag)) {
            type = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
        } else if (ClangDiagnosticUtils.isUnusedDiagnostic(diag)) {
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
        } else {
            type = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        }
        return type;
    }

    /**
     * Combines the problem type above with the diagnostic's severity, resolved through the
     * project's severity registrar, into the info type used for the highlight.
     */
    private static @NotNull HighlightInfoType getHighlightInfoType(@NotNull ClangDiagnostic diag, @NotNull Project project) {
        ProblemHighlightType type = clangdSeverity2ProblemHighlightType(diag);
        HighlightSeverity severity = ClangDiagnosticUtils.getHighlightSeverity(diag);

        return ProblemDescriptorUtil.getHighlightInfoType(type, severity, SeverityRegistrar.getSeverityRegistrar(project));
    }

    /**
     * Matches a fixed set of clang diagnostic codes for undeclared or unknown names and implicit
     * function declarations; a null code never matches.
     */
    private static boolean isUnresolvedIdentifierDiagnostic(@NotNull ClangDiagnostic diagnostic) {
        String name = diagnostic.getCode();
        if (name != null) {
            switch (name) {
                case "undeclared_var_use":    //NON-NLS
                case "undeclared_var_use_suggest":    //NON-NLS
                case "no_member":   //NON-NLS
                case "unknown_typename":    //NON-NLS
                case "unknown_typename_suggest":    //NON-NLS
                case "-Wimplicit-function-declaration": //NON-NLS
                    return true;
            }
        }

        return false;
    }

    private static boolean isDeprecationDiagnostic(@NotNull ClangDiagnostic diagnostic) {
        String name = diagnostic.getCode();
        return name != null && name.equals("-Wdeprecated-declarations"); //NON-NLS
    }

    /**
     * Builds the HTML tooltip: the message first, then each note on its own line. A note that
     * resolves to a file offset becomes a "#navigation/path:offset" link with its shortened
     * message as text. Any other note is appended as plain text.
     */
    private static @NlsSafe @NotNull String renderTooltip(@NotNull ClangIdeFacade facade,
                                                          @NlsSafe @NotNull String message,
                                                          @Nullable List<String> notes,
                                                          @NotNull PsiFile file,
                                                          @NotNull ClangFileFacade fileFacade,
                                                          @NotNull ClangUrlConverter converter) {
        HtmlBuilder tooltip = new HtmlBuilder();

        tooltip.append(message);

        if (notes != null) {
            int counter = 0;
            for (@NlsSafe String note : notes) { //NON-NLS
                tooltip.br();

                if (++counter >= HINTS_LIMIT) {
                    tooltip.append("..."); //NON-NLS
                    break;
                }

                ClangPreparedNote clangNote = parseAndPrepareNote(facade, note, file, fileFacade, converter);

                if (clangNote != null) {
                    tooltip.appendLink("#navigation/" + clangNote.path + ":" + clangNote.offset, StringUtil.shortenTextWithEllipsis(clangNote.message, HINT_LENGTH_LIMIT, 0)); //NON-NLS
                } else {
                    tooltip.append(note);
                }
            }
        }

        return tooltip
                .wrapWithHtmlBody()
                .toString();
    }

    /**
     * Turns one raw note into its message, file path and absolute offset, or null when the note
     * can't be parsed, names "<built-in>", or no file or document can be found. Read access is
     * required because files and documents are resolved here.
     */
    private static @Nullable ClangPreparedNote parseAndPrepareNote(@NotNull ClangIdeFacade facade,
                                                                   @NotNull String note,
                                                                   @NotNull PsiFile file,
                                                                   @NotNull ClangFileFacade fileFacade,
                                                                   @NotNull ClangUrlConverter converter) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        @Nullable ClangLanguageServiceUtils.ClangNote parsedNote = ClangLanguageServiceUtils.parseNote(note, converter);
        if (parsedNote != null) {
            String path = parsedNote.path;
            // A note naming the annotated file by its bare name reuses the caller's file facade
            // and gets the file's full path for the link.
            if (path.contentEquals(file.getName())) {
                // drop file name, do better resolving it offset in editor
                path = file.getVirtualFile().getPath();
            } else {
                // the file containing hint can differ the file we currently have annotated (out-of-date info)
                if (path.contentEquals("<built-in>")) return null;

                // Candidates are limited to files in project sources or libraries, with the note's
                // line and column passed along to pick between them.
                VirtualFile vf = CidrLangUtil.findBestFile(file.getProject(),
                        parsedNote.path,
                        parsedNote.line,
                        parsedNote.character,
                        (candidate) -> ClangdBridge.isInProjectSourcesOrLibraries(file.getProject(), candidate));

                fileFacade = vf != null ? facade.getFileFacade(vf) : null;
            }
            if (fileFacade == null) {
                ClangUtils.warnClangd(LOG, "Failed to find a document for " + path);
                return null;
            }
            return new ClangPreparedNote(parsedNote.message, path,
                    fileFacade.getLineStartOffset(Math.max(0, parsedNote.line - 1)) + Math.max(0, parsedNote.character - 1));
        }

        return null;
    }

    /**
     * Builds a highlight that takes its type, range, severity, description, end-of-line flag,
     * tooltip and problem group from the new highlight, and its colours and quick fixes from the
     * old one where possible. The builder is returned so the caller creates the info.
     */
    public static @NotNull HighlightInfo.Builder mergeHighlights(@NotNull HighlightInfo newHighlight, @NotNull HighlightInfo oldHighlight, @Nullable Document document, @Nullable EditorColorsScheme scheme) {
        HighlightInfo.Builder mergedBuilder = HighlightInfo
            .newHighlightInfo(newHighlight.type)
            .range(new TextRange(newHighlight.startOffset, newHighlight.endOffset))
            .severity(newHighlight.getSeverity());

        if (newHighlight.getDescription() != null) {
            mergedBuilder.description(newHighlight.getDescription());
        }

        if (newHighlight.isAfterEndOfLine()) {
            mergedBuilder.endOfLine();    // E.g. showing "Unused variable" text at the end of line
        }

        if (newHighlight.getToolTip() != null) {
            mergedBuilder.escapedToolTip(newHighlight.getToolTip());
        }

        ProblemGroup clangProblemGroup = newHighlight.getProblemGroup();
        if (clangProblemGroup != null) {
            mergedBuilder.problemGroup(clangProblemGroup);
        }

        TextAttributes textAttributes = oldHighlight.getTextAttributes(null, scheme);
        // The old highlight's attributes are preferred; the new one's are used only when the old
        // ones are missing or would not be visible.
        if (canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
            mergedBuilder.textAttributes(textAttributes);
        } else {
            textAttributes = newHighlight.getTextAttributes(null, scheme);  // A fallback to highlighting that isn't clang-powered
            if (canApplyTextAttributes(textAttributes, document, newHighlight.startOffset, newHighlight.endOffset)) {
                mergedBuilder.textAttributes(textAttributes);
            }
        }

        // All quick fixes of the old highlight are registered in context of the new highlight's range
        TextRange newRange = new TextRange(newHighlight.getStartOffset(), newHighlight.getEndOffset());
        // The callback returns null so the search does not stop early and every registered fix of
        // the old highlight is visited.
        oldHighlight.findRegisteredQuickFix((descriptor, __) -> {
            String displayName = descriptor.getDisplayName();
            HighlightDisplayKey displayKey = displayName != null ? HighlightDisplayKey.find(displayName) : null;
            mergedBuilder.registerFix(descriptor.getAction(),
                    getSpecificSuppressOptions(clangProblemGroup),
                    displayName,
                    newRange,
                    displayKey);

            return null;
        });

        return mergedBuilder;
    }

    /**
     * Only ClangWarningProblemGroup provides suppress options; all other groups, including null,
     * give null. The last option the group returns is left out of the list.
     */
    private static @Nullable List<IntentionAction> getSpecificSuppressOptions(@Nullable ProblemGroup problemGroup) {
        if (!(problemGroup instanceof ClangWarningProblemGroup)) return null;

        SuppressIntentionAction[] options = ((ClangWarningProblemGroup)problemGroup).getSuppressActions(null);
        return ContainerUtil.subArrayAsList(options, 0, options.length - 1);
    }

    /**
     * Null attributes are never applied, and with no document they are always applied. Otherwise
     * they are rejected only when they have no error-stripe colour and the range holds nothing but
     * whitespace.
     */
    private static boolean canApplyTextAttributes(@Nullable TextAttributes textAttributes, @Nullable Document document, int from, int to) {
        if (textAttributes == null) return false;
        if (document == null) return true;

        if (!hasVisibleUnderline(textAttributes) && !hasVisibleCharacters(document, from, to)) {
            // Do not apply color for invisible underline and invisible characters
            return false;
        }
        return true;
    }

    /**
     * An error-stripe colour is the only sign checked for whether the attributes show anything
     * beyond the text itself.
     */
    private static boolean hasVisibleUnderline(@NotNull TextAttributes attributes) {
        return attributes.getErrorStripeColor() != null;
    }

    /**
     * An empty range counts as invisible. Otherwise any non-whitespace character makes it visible;
     * for example "  \t" gives false and " x" gives true.
     */
    private static boolean hasVisibleCharacters(@NotNull Document document, int from, int to) {
        assert from <= to : "Why 'from' offset is greater than 'to' offset?";  //NON-NLS

        if (from == to) return false;
        CharSequence sequence = document.getImmutableCharSequence();

        for (int offset = from; offset < to; ++offset) {
            if (!Character.isWhitespace(sequence.charAt(offset))) return true;
        }

        return false;
    }

    /**
     * Immutable result of parseAndPrepareNote, holding the shortened-link text, the target path
     * and the absolute offset used to build the navigation link.
     */
    private static final class ClangPreparedNote {
        final @NlsSafe @NotNull String message;
        final @NlsSafe @NotNull String path;
        final int offset;

        private ClangPreparedNote(@NlsSafe @NotNull String message, @NlsSafe @NotNull String path, int offset) {
            this.message = message;
            this.path = path;
            this.offset = offset;
        }
    }
}

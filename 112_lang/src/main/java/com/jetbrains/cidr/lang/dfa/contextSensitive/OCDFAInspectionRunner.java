/*
 * Runs the clangd-fed data-flow analysis for one C or C++ file and turns the relations it derives
 * into inspection problems with quick fixes. run gets input tuples from the clangd parse response.
 * It feeds them to relation providers of the shared OCSourceGliderService, and runs a
 * context-sensitive build plan on a pooled thread next to a context-insensitive one on the calling
 * thread, both under one time budget. It waits on the Result.class monitor, reads the named
 * relations of the best successful provider as string tuples and releases provider resources.
 * Then, under a read action, it resolves tuple keys to PSI elements or numbers and registers
 * warnings. Static helpers also print or profile relations and run the analysis standalone from a
 * JSON tuple file.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangQuickFixFactoryKt;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow.RMLLogPanel;
import com.jetbrains.cidr.lang.dfa.OCControlFlowBuilder;
import com.jetbrains.cidr.lang.dfa.OCControlFlowGraph;
import com.jetbrains.cidr.lang.dfa.OCInstruction;
import com.jetbrains.cidr.lang.dfa.OCLocalDefinitionsSearcher;
import com.jetbrains.cidr.lang.dfa.contextSensitive.analyzes.MayPointsToAnalysisKt;
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFAValuesAggregator;
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDfaResultProvider;
import com.jetbrains.cidr.lang.inspections.DFARunner;
import com.jetbrains.cidr.lang.inspections.OCDFAInspection;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.inspections.OCInspections;
import com.jetbrains.cidr.lang.inspections.SimplifyInspectionKt;
import com.jetbrains.cidr.lang.legacy.inspections.OCSimplifyInspectionLegacy;
import com.jetbrains.cidr.lang.parser.OCLexerTokenTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement;
import com.jetbrains.cidr.lang.psi.OCBinaryExpression;
import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer;
import com.jetbrains.cidr.lang.psi.OCConditionalExpression;
import com.jetbrains.cidr.lang.psi.OCConstructorFieldInitializer;
import com.jetbrains.cidr.lang.psi.OCCoyieldStatement;
import com.jetbrains.cidr.lang.psi.OCCppCoawaitExpression;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIfStatement;
import com.jetbrains.cidr.lang.psi.OCLoopStatement;
import com.jetbrains.cidr.lang.psi.OCParameterList;
import com.jetbrains.cidr.lang.psi.OCPostfixExpression;
import com.jetbrains.cidr.lang.psi.OCPrefixExpression;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCStatement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCStructuredBindingDeclaration;
import com.jetbrains.cidr.lang.psi.impl.OCCppCoreturnStatementImpl;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;
import com.jetbrains.cidr.lang.quickfixes.OCAddInitializerIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCChangeElementIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCChangeGCCAttributeIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCInlineParameterFix;
import com.jetbrains.cidr.lang.quickfixes.OCRemoveDeclarationButInitializerIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCRemoveDeclarationIntentionAction;
import com.jetbrains.cidr.lang.quickfixes.OCRemoveInitializerIntentionAction;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCSymbolWithParent;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.types.OCIntType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeParameterType;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.util.OCElementsRange;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import com.jetbrains.sourceglider.ManagerInstancesProvider;
import com.jetbrains.sourceglider.atttributes.Attribute;
import com.jetbrains.sourceglider.bdd.BDDMemoryOverflowException;
import com.jetbrains.sourceglider.contextSensitive.DFAException;
import com.jetbrains.sourceglider.contextSensitive.DFATuple;
import com.jetbrains.sourceglider.contextSensitive.DFATuplesConsumer;
import com.jetbrains.sourceglider.contextSensitive.OCContextSensitiveBuilder;
import com.jetbrains.sourceglider.relations.IRelation;
import com.jetbrains.sourceglider.repositories.RelationsRepository;
import com.jetbrains.sourceglider.scripts.Script;
import com.jetbrains.sourceglider.scripts.rml.ProfileManager;
import com.jetbrains.sourceglider.ui.DummyThreadCallback;
import com.jetbrains.sourceglider.ui.Task;
import com.jetbrains.sourceglider.ui.console.RelationsConsole;
import com.jetbrains.sourceglider.ui.console.StringConsole;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as a DFARunner whose whole work happens in run. run holds the class monitor while it uses
 * and then disposes the providers of the shared OCSourceGliderService, so analyses started through
 * this class never overlap.
 */
public class OCDFAInspectionRunner implements DFARunner {
    /**
     * Receives the clangd timing and progress messages sent through ClangUtils.warnClangd;
     * failures of single build tasks go to OCLog.LOG instead.
     */
    private static final Logger LOG = Logger.getInstance(OCDFAInspectionRunner.class.getName());

    /**
     * Switches for optional profiling branches in run; all three are false, so those branches are
     * skipped.
     */
    private static final Boolean ENABLE_RML_PROFILING = false;
    private static final Boolean ENABLE_BDD_PROFILING = false;
    private static final Boolean ENABLE_RELATIONS_PROFILING = false;

    /**
     * File user data key; only an explicit Boolean.FALSE turns the context-sensitive pass off, and
     * a missing value leaves it on.
     */
    public static final Key<Boolean> CONTEXT_SENSITIVITY = Key.create("CONTEXT_SENSITIVITY");
    /**
     * File user data key through which a test supplies its own ProblemsHolder; when it is set,
     * every warning from run goes there instead of to the holder passed in.
     */
    public static final Key<ProblemsHolder> TEST_PROBLEMS_HOLDER = Key.create("TEST_PROBLEMS_HOLDER");

    @Override
    public boolean canRun(@NotNull PsiFile file) {
        // Requires clangd to be on and showing errors. Objective-C files are refused outside unit
        // test mode, so in tests they are analysed as well.
        return ClangUtils.isClangdOn(file.getProject()) && ClangUtils.isClangdShowErrors(file.getProject())
                && !(file instanceof OCFile && ((OCFile) file).getKind().isObjC()
                && !ApplicationManager.getApplication().isUnitTestMode());
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder) {
        // Returns a visitor with no overrides, so nothing is reported during a PSI walk; all
        // problems come from run.
        return new PsiElementVisitor() {};
    }

    /**
     * Works in three phases: obtain input tuples from clangd, build the relations under the class
     * lock, then register warnings in a read action after the lock is released. A return in any
     * phase before the last means no warnings for the file.
     */
    @Override
    public void run(@NotNull OCFile file, @NotNull ProblemsHolder problemsHolder, @NotNull OCDFAInspection inspection) {
        // Base options for both passes; each pass later receives its own copy of this map.
        Map<Object, Object> options = new HashMap<>();
        // Only an explicit FALSE disables the context-sensitive pass; null counts as enabled.
        boolean contextSensitivity = file.getUserData(CONTEXT_SENSITIVITY) != Boolean.FALSE;

        List<DFATuple> dfaInput;
        Project project = file.getProject();
        VirtualFile virtualFile = file.getVirtualFile();
        ClangLanguageService languageService = ClangLanguageServiceProvider.getIfStarted(file.getProject());
        // Without a started language service there is no parse result to analyse, so the run ends
        // quietly.
        if (languageService == null) return;
        @NotNull ClangUrlConverter urlConverter = languageService.getUrlConverter();

        final SimpleOpenRequestId openRequestId;
        // Only batch runs open the document with the language service, under a request id tied to
        // this runner class. The finally block below closes it with the same id once the input has
        // been obtained or has failed.
        if (problemsHolder.isOnTheFly()) {
            openRequestId = null;
        }
        else {
            openRequestId = new SimpleOpenRequestId(getClass(), virtualFile.getPath() + " opened for analysis in batch mode");
            languageService.notifyDocumentOpened(virtualFile, openRequestId);
        }
        long timeStart = System.currentTimeMillis();
        try {
            // The callback gets the parse response and returns null when it is missing. Otherwise
            // it waits, cancel-aware and with Long.MAX_VALUE as the limit, for the DFA input
            // future and unwraps its supplier.
            dfaInput = languageService.computeWithParsed(virtualFile, input -> {
                ClangParseResponse response = (ClangParseResponse) input;
                if (response == null) {
                    return null;
                }
                Future<Supplier<List<DFATuple>>> dfaInputFuture = response.getDFAInput();
                ClangUtils.warnClangd(LOG, "Starting clangd DFA: " + file.getName());
                Supplier<List<DFATuple>> result = CidrConcurrentUtilsKt.waitCancelAware(dfaInputFuture, Long.MAX_VALUE, "dfaInput");
                return result != null ? result.get() : null;
            });
        }
        catch (TimeoutException e) {
            // A timeout leaves dfaInput null, so run stops below after logging the file name.
            dfaInput = null;
            ClangUtils.warnClangd(LOG, "clangd DFA timeout: " + file.getName());
        }
        catch (ExecutionException e) {
            dfaInput = null;
            // A failure inside the server-side computation is logged as a server exception and
            // also ends the run.
            ClangUtils.logServerException(LOG, e.getMessage(), e);
        }
        catch (Exception e) {
            dfaInput = null;
            // Control-flow exceptions are not logged; like every other exception here, they still
            // leave dfaInput null, and the run returns below.
            if (!(e instanceof ControlFlowException)) {
                ClangUtils.warnClangd(LOG, e);
            }
        }
        finally {
            // Closing uses the same request id that opened the document, and the finally clause
            // makes this happen on every path, including failures.
            if (openRequestId != null) {
                languageService.notifyDocumentClosed(virtualFile, openRequestId);
            }
        }

        // No input means no provider is touched and nothing is reported.
        if (dfaInput == null) return;
        // The elapsed time is logged in seconds with a fraction; for example, 1530 ms becomes 1.53
        // sec.
        long timeEnd = System.currentTimeMillis();
        ClangUtils.warnClangd(LOG,
                              "clangd DFA input builder finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000.0 + " sec");

        if (ENABLE_RML_PROFILING) {
            options.put(ProfileManager.class, true);
        }

        // Relation build temporaries are kept only while service logging is on.
        if (OCSourceGliderService.logEnabled()) {
            options.put("STORE_TEMP_RELATIONS", Boolean.TRUE);
        }

        // The mode is passed as the integer 1 or 0, not as a boolean.
        options.put("GlobalMode", OCSourceGliderService.isGlobalMode(file) ? 1 : 0);

        // Encoded as 1 or 0 in the same way as GlobalMode.
        if (!options.containsKey("CollectResultForQuickDoc")) options.put("CollectResultForQuickDoc", OCSourceGliderService.isCollectResultForQuickDoc() ? 1 : 0);

        final var testProblemsHolder = file.getUserData(TEST_PROBLEMS_HOLDER);
        // From here on, every warning, including the too-complex warnings, goes to this holder.
        final var holder = testProblemsHolder != null ? testProblemsHolder : problemsHolder;

        // conditions and implicitReads gather tuples only to build exclusion sets. The other lists
        // are filled inside the lock and read after it, which is why they are declared out here.
        List<String[]> conditions = new ArrayList<>();
        List<String[]> implicitReads = new ArrayList<>();

        List<String[]> alwaysTrueStmts;
        List<String[]> alwaysFalseStmts;
        List<String[]> nullDereferences;
        List<String[]> alwaysTrueWhenReachedStmts;
        List<String[]> alwaysFalseWhenReachedStmts;
        List<String[]> loopConditionNotUpdatedStmts;
        List<String[]> deletedPointerUsages;
        List<String[]> outOfScopePointerUsages;
        List<String[]> invalidatedPointerUsages;
        List<String[]> escapedObjects;
        List<String[]> constantParameters;
        List<String[]> constantFunctionResults;
        List<String[]> arrayIndexOutOfBounds;
        List<String[]> unreachableStmts;
        List<String[]> unreachableFunctionCalls;
        List<String[]> endlessLoops;
        List<String[]> infiniteRecursions;
        List<String[]> unusedValues;
        List<String[]> unusedVariables;
        List<String[]> unreadVariables;

        // The class monitor covers the whole build and the final disposal of all service
        // providers, so a second run cannot reuse or free providers while this one still reads
        // them.
        synchronized (OCDFAInspectionRunner.class) {
            // The session pushed here is popped in the matching finally block, whatever path
            // leaves the try.
            file.pushAnnotationSession(new AnnotationSession(file));
            try {
                Ref<Result> contextSensitiveResult = Ref.create();
                Ref<Result> contextInsensitiveResult = Ref.create();

                // One measurer is shared by both passes. The file's limit therefore bounds them
                // together, and one cancel stops both.
                long timeLimit = OCDFAUtils.getTimeLimit(file);
                OCDFAUtils.WorkingTimeMeasurer measurer = new OCDFAUtils.WorkingTimeMeasurer(timeLimit);
                try {
                    // The context-sensitive pass starts first, so that it runs on its pooled
                    // thread while the insensitive pass runs on this thread. Each pass gets its
                    // own copy of the options.
                    if (contextSensitivity) {
                        runAnalysisInParallel(file, new HashMap<>(options), true, measurer, contextSensitiveResult, dfaInput);
                    }
                    runAnalysisInParallel(file, new HashMap<>(options), false, measurer, contextInsensitiveResult, dfaInput);

                    synchronized (Result.class) {
                        // The condition is checked again after every wakeup, because notifyAll
                        // fires once per finished pass. When context sensitivity is off, only the
                        // insensitive result is awaited.
                        while ((contextSensitivity && contextSensitiveResult.isNull()) || contextInsensitiveResult.isNull()) {
                            Result.class.wait();
                        }
                    }
                }
                catch (ProcessCanceledException e) {
                    // Cancelling the measurer makes checkCancelled in the pooled pass throw
                    // DFAException at its next check, so that pass publishes a failed Result and
                    // stops instead of running on.
                    measurer.cancel();
                    throw e;
                }
                catch (InterruptedException ignored) {
                    // The interrupt flag is restored, and the run ends with no provider chosen and
                    // no warnings; the outer finally still releases provider resources.
                    Thread.currentThread().interrupt();
                    return;
                }
                finally {
                    // This runs on every exit path, after both analyses have published. Provider
                    // resources are released in the outer finally block, after the tuples are read.
                    Disposer.dispose(measurer);
                }
                // This is the single provider whose relations feed every warning below; it is
                // never a mix of both passes.
                ManagerInstancesProvider provider;

                // The context-sensitive result wins when it succeeded. For example, if it ran out
                // of time while the insensitive pass finished, the insensitive relations are used
                // and a weak warning says the file was too complex for context sensitivity.
                if (contextSensitivity && contextSensitiveResult.get().isFinishedSuccessfully()) {
                    provider = contextSensitiveResult.get().getProvider();
                }
                else if (contextInsensitiveResult.get().isFinishedSuccessfully()) {
                    provider = contextInsensitiveResult.get().getProvider();
                    if (contextSensitivity) {
                        ReadAction.run(() -> reportTimeOverWarning(holder, file, OCInspectionsBundle.message(
                                "inspection.message.file.too.complex.to.perform.context.sensitive.data.flow.analysis")));
                    }
                }
                else {
                    // When no pass succeeded, one weak warning is placed on the first declaration
                    // name and the run returns; the outer finally still releases resources.
                    ReadAction.run(() -> reportTimeOverWarning(holder, file,
                                                                                           OCInspectionsBundle.message(
                                                                                                   "inspection.message.file.too.complex.to.perform.data.flow.analysis")));
                    return;
                }
                // The elements of all four constant-condition relations go into one list, so that
                // their ancestors can later be excluded from each of the four reports.
                conditions.addAll(getTuples(provider, "AlwaysTrueStatement", 1));
                conditions.addAll(getTuples(provider, "AlwaysFalseStatement", 1));
                conditions.addAll(getTuples(provider, "AlwaysTrueWhenReachedStatement", 1));
                conditions.addAll(getTuples(provider, "AlwaysFalseWhenReachedStatement", 1));
                // Implicit reads are never reported themselves; they only keep matching elements
                // out of the unused-symbol filter below.
                implicitReads.addAll(getTuples(provider, "ImplicitRead", 1));

                // The last argument is how many leading attributes each tuple keeps: 1 for the
                // element alone, or 2 when a second value such as a constant or a related element
                // follows it.
                alwaysTrueStmts = getTuples(provider, "AlwaysTrueStatement", 1);
                alwaysFalseStmts = getTuples(provider, "AlwaysFalseStatement", 1);
                nullDereferences = getTuples(provider, "NullDereference", 1);
                alwaysTrueWhenReachedStmts = getTuples(provider, "AlwaysTrueWhenReachedStatement", 1);
                alwaysFalseWhenReachedStmts = getTuples(provider, "AlwaysFalseWhenReachedStatement", 1);
                // For these two-value relations, the message builders read tuple entry 1 as the
                // PSI element whose declarator names the subject.
                loopConditionNotUpdatedStmts = getTuples(provider, "LoopConditionNotUpdated", 2);
                deletedPointerUsages = getTuples(provider, "DeletedPointerUsage", 2);
                outOfScopePointerUsages = getTuples(provider, "OutOfScopePointerUsage", 2);
                invalidatedPointerUsages = getTuples(provider, "InvalidatedPointerUsage", 2);
                escapedObjects = getTuples(provider, "EscapedObject", 1);
                constantParameters = getTuples(provider, "ConstantParameter", 2);
                constantFunctionResults = getTuples(provider, "ConstantFunctionResult", 2);
                arrayIndexOutOfBounds = getTuples(provider, "ArrayIndexOutOfBounds", 2);
                // Two-value tuples carry an index value, while one-value tuples carry none;
                // arrayIndexOutOfBoundsMessage tells them apart by length.
                arrayIndexOutOfBounds.addAll(getTuples(provider, "ArraySomeIndexOutOfBounds", 1));
                unreachableStmts = getTuples(provider, "UnreachableRange", 1);
                unreachableFunctionCalls = getTuples(provider, "FunctionCallsUnreachable", 1);
                endlessLoops = getTuples(provider, "EndlessLoop", 1);
                infiniteRecursions = getTuples(provider, "InfiniteRecursion", 1);
                unusedValues = getTuples(provider, "UnusedValue", 1);
                unusedVariables = getTuples(provider, "UnusedVariable", 1);
                unreadVariables = getTuples(provider, "VariableNotRead", 1);

                if (ENABLE_BDD_PROFILING) {
                    provider.getUIInstancesProvider().getConsoleCommandProcessor().run(8, ArrayUtil.EMPTY_STRING_ARRAY, null);
                }
                if (ENABLE_RELATIONS_PROFILING) {
                    provider.getUIInstancesProvider().getConsoleCommandProcessor().run(9, ArrayUtil.EMPTY_STRING_ARRAY, null);

                }

                // Locating elements for the quick documentation values touches PSI, so it runs in
                // a read action while the provider is still live.
                if (OCSourceGliderService.isCollectResultForQuickDoc()) {
                    ReadAction.run(() -> {
                        updateVarPointsToVal(provider, file, urlConverter);
                    });
                }
            }
            finally {
                // The annotation session is popped before any provider is released.
                file.popAnnotationSession();
                final OCSourceGliderService sourceGliderService = OCSourceGliderService.getInstance();
                // Resources of every provider held by the service are released, not only the
                // chosen one. The visitor runners registered by runAnalysisInParallel are cleared
                // so that the next run registers fresh ones.
                for (ManagerInstancesProvider provider : sourceGliderService.getAllProviders()) {
                    provider.disposeResources();
                }
                sourceGliderService.clearVisitorRunners();
            }
        }

        // Warnings are registered after the lock is released, all in one read action, because each
        // tuple key is resolved to PSI and fixes inspect the tree.
        ReadAction.run(() -> {
            // parents holds every ancestor of every reported condition, so an outer condition is
            // dropped when a condition inside it is also reported. For a && b, where both b and
            // the whole expression are always true, only b is flagged.
            final Set<PsiElement> parents = getParents(getElements(conditions, file, urlConverter));
            registerWarnings(holder, alwaysTrueStmts, file, parents, OCInspectionsBundle
                    .message("inspection.message.condition.always.true"), OCInspections.ConstantConditionsOC.class,
                    getSimplifyFixes(file, true), urlConverter);
            registerWarnings(holder, alwaysFalseStmts, file, parents, OCInspectionsBundle.message(
                    "inspection.message.condition.always.false"), OCInspections.ConstantConditionsOC.class,
                    getSimplifyFixes(file, false), urlConverter);
            registerWarnings(holder, alwaysTrueWhenReachedStmts, file, parents, OCInspectionsBundle.message(
                    "inspection.message.condition.always.true.when.reached"), OCInspections.ConstantConditionsOC.class,
                    getSimplifyFixes(file, true), urlConverter);
            registerWarnings(holder, alwaysFalseWhenReachedStmts, file, parents, OCInspectionsBundle.message(
                    "inspection.message.condition.always.false.when.reached"), OCInspections.ConstantConditionsOC.class,
                    getSimplifyFixes(file, false), urlConverter);
            // The number passed to the bundle message selects one of its variants: 0 for
            // Objective-C files and 1 for all others. No element is excluded here.
            registerWarnings(holder, nullDereferences, file, null, OCInspectionsBundle.message(
                    "inspection.message.reference.may.be.choice.null", file.getKind().isObjC() ? 0 : 1), OCInspections.NullDereference.class,
                    getInitializeFix(), urlConverter);
            // The predicate excludes nothing, and the message names the symbol declared at tuple
            // entry 1 with its kind in uppercase.
            registerWarnings(holder, loopConditionNotUpdatedStmts, file, element -> false,
                    message(1, "inspection.message.not.updated.in.loop", true), OCInspections.LoopDoesntUseConditionVariableInspection.class,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null, urlConverter);
            registerWarnings(holder, deletedPointerUsages, file, element -> false,
                    message(1, "inspection.message.may.point.to.deallocated.memory", true), OCInspections.DanglingPointer.class,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null, urlConverter);
            registerWarnings(holder, outOfScopePointerUsages, file, element -> false,
                    message(1, "inspection.message.may.point.to.out.of.scope.memory", true), OCInspections.LocalValueEscapesScope.class,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null, urlConverter);
            registerWarnings(holder, invalidatedPointerUsages, file, element -> false,
                    message(1, "inspection.message.may.point.to.invalidated.memory", true), OCInspections.LocalValueEscapesScope.class,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null, urlConverter);
            // Escaped objects use a fixed message and no exclusion set or fixes.
            registerWarnings(holder, escapedObjects, file, null, OCInspectionsBundle
                    .message("inspection.message.address.local.variable.may.escape.function"), OCInspections.LocalValueEscapesScope.class,
                    null, urlConverter);
            // Tuples whose second entry is not a number produce a null message and are skipped;
            // numeric ones get an inline-parameter fix.
            registerWarnings(holder, constantParameters, file, element -> false, constantParameterMessage(),
                    OCInspections.ConstantParameter.class, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, getConstantParameterFix(),
                    urlConverter);
            // Constant results of the main function are excluded.
            registerWarnings(holder, constantFunctionResults, file, excludeConstFunctionResult(),
                    constantFunctionResultMessage(), OCInspections.ConstantFunctionResult.class,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null, urlConverter);
            registerWarnings(holder, arrayIndexOutOfBounds, file, element -> false,
                    arrayIndexOutOfBoundsMessage(), OCInspections.ArrayIndexOutOfBounds.class,
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null, urlConverter);

            // Unreachable-code reports are skipped only when the project flag is an explicit
            // FALSE.
            if (project.getUserData(OCFile.DFA_UNREACHABLE_CODE) != Boolean.FALSE) {
                // Ranges that are only a single colon token are dropped before merging.
                List<OCElementsRange> unreachableRanges = ContainerUtil.filter(getElementRanges(unreachableStmts, file, urlConverter),
                        excludeUnreachableCode());
                registerWarnings(holder, OCInspectionsBundle.message("inspection.message.unreachable.code"),
                        OCInspections.UnreachableCode.class, unreachableRanges, ProblemHighlightType.LIKE_UNUSED_SYMBOL, null);
                // The subject falls back to the function declaration kind, is written in lowercase
                // and includes the symbol name when one resolves.
                Function<Object[], String> message = message(0, OCSymbolKind.FUNCTION_DECLARATION,
                        "inspection.message.calls.unreachable", false, true);
                registerWarnings(holder, unreachableFunctionCalls, file, excludeUnreachableFunctionCalls(),
                        message, OCInspections.UnreachableCallsOfFunction.class,
                        ProblemHighlightType.LIKE_UNUSED_SYMBOL, null, urlConverter);
            }
            // Endless loop ranges are filtered so that loops containing coroutine suspension
            // points are not reported; each remaining range can offer a noreturn fix for its
            // enclosing callable.
            List<OCElementsRange> endlessRanges = ContainerUtil.filter(getElementRanges(endlessLoops, file, urlConverter),
                    excludeEndlessLoops());
            registerWarnings(holder, OCInspectionsBundle.message("inspection.message.endless.loop"),
                    OCInspections.EndlessLoop.class, endlessRanges, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                    getMarkNoreturnFix());
            // Infinite recursion uses a fixed message and has no fixes.
            registerWarnings(holder, infiniteRecursions, file, null, OCInspectionsBundle.message(
                    "inspection.message.infinite.recursion"), OCInspections.InfiniteRecursion.class, null, urlConverter);

            // The three unused-symbol reports run unless the project mode is DISABLED, and all
            // share one exclusion predicate built from the implicit reads.
            if (project.getUserData(OCFile.DFA_UNUSED_CHECKS) != OCFile.UnusedChecksMode.DISABLED) {
                final Predicate<PsiElement> excludeUnused = excludeUnusedElement(getElements(implicitReads, file, urlConverter));
                // The message ignores the tuple and is always the same text.
                registerWarnings(holder, unusedValues, file, excludeUnused, message -> OCInspectionsBundle
                        .message("inspection.message.value.never.used"), OCInspections.UnusedValue.class,
                        ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveValueFix(), urlConverter);
                // The inspection class is chosen per tuple: parameters go to UnusedParameter, and
                // everything else goes to UnusedLocalVariable.
                registerWarnings(holder, unusedVariables, file, excludeUnused,
                        message(0, "inspection.message.is.never.used", false), unusedInspectionClass(),
                        ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveVariableFix(), urlConverter);
                registerWarnings(holder, unreadVariables, file, excludeUnused, message(0,
                        "inspection.message.only.assigned.but.never.accessed", false), unusedInspectionClass(),
                        ProblemHighlightType.LIKE_UNUSED_SYMBOL, getRemoveVariableFix(), urlConverter);
            }
        });
    }

    /**
     * Feeds the quick documentation service with points-to values. Each triple holds a declaration
     * key, a use site key and a constant; the aggregator groups them for the file, and the result
     * replaces what the service stores for it.
     */
    private void updateVarPointsToVal(ManagerInstancesProvider provider, PsiFile file, ClangUrlConverter urlConverter) {
        OCDfaResultProvider service = ApplicationManager.getApplication().getService(OCDfaResultProvider.class);
        // The relation name comes from the may-points-to analysis, and three attributes are kept
        // per tuple.
        List<String[]> tuples = getTuples(provider, MayPointsToAnalysisKt.getReadValue().getName(), 3);
        OCDFAValuesAggregator aggregator = new OCDFAValuesAggregator(file);
        for (String[] tuple : tuples) {
            PsiElement declaration = ClangQuickFixFactoryKt.locatePsiElement(tuple[0], file.getProject(), urlConverter);
            PsiElement useSite = ClangQuickFixFactoryKt.locatePsiElement(tuple[1], file.getProject(), urlConverter);
            String constant = tuple[2];
            // Triples whose declaration or use site cannot be located in the project are skipped,
            // as are those without a constant.
            if (declaration == null || useSite == null || constant == null) {
                continue;
            }
            aggregator.add(declaration, useSite, constant, urlConverter);
        }
        service.storeValues(aggregator.build(), file);
    }

    /**
     * Sends the full dump of every relation, including BDD nodes, to the RML log panel.
     */
    public static void printRelationsToLog(ManagerInstancesProvider provider) {
        printRelations(provider, (name, text) -> RMLLogPanel.Companion.log(name, text), true);
    }


    /**
     * Dumps relations in name order. Each dump uses the identity column order, so attributes print
     * in their declared domain order.
     */
    public static void printRelations(ManagerInstancesProvider provider, BiConsumer<@NonNls String, @NonNls String> log, boolean printBddNodes) {
        final RelationsRepository repository = provider.getRelationsRepository();
        for (String relationName : ContainerUtil.sorted(Arrays.asList(repository.getAvailableRelations()))) {
            StringConsole stringConsole = new StringConsole();
            RelationsConsole console = new RelationsConsole(stringConsole);
            IRelation relation = repository.getRelation(relationName);
            // For example, a relation with three domains gets the permutation 0, 1, 2.
            int domainsCnt = relation.getDomainTypes().length;
            final int[] permutation = new int[domainsCnt];
            for (int i = 0; i < domainsCnt; i++) {
                permutation[i] = i;
            }
            console.print(relation, relationName, -1, permutation, provider.getSymbolTable(), printBddNodes);
            // log is called twice per relation: first with the name and the rendered text, then
            // with a tuple count line and null text, so consumers must accept null text.
            log.accept(relationName, stringConsole.getContent());
            log.accept(" (" + relation.getNumOfTuples() + " " + StringUtil.pluralize("tuple") + ")\n", null);
        }
    }

    /**
     * Builds a report with one line per relation, giving its BDD node count and tuple count,
     * ordered by node count from largest to smallest.
     */
    public static String getRelationsProfile(ManagerInstancesProvider provider) {
        final RelationsRepository repository = provider.getRelationsRepository();
        final Map<String, Long> relationProfiles = new HashMap<>();
        for (String relationName : ContainerUtil.sorted(Arrays.asList(repository.getAvailableRelations()))) {
            IRelation relation = repository.getRelation(relationName);
            // For example, a relation named Foo with 12 nodes and 3 tuples yields the line Foo (12
            // bdd nodes, 3 tuples).
            final String profile = relationName +
                    " (" + relation.getNumOfBDDNodes() + " bdd " + StringUtil.pluralize("node") +
                    ", " + relation.getNumOfTuples() + " " + StringUtil.pluralize("tuple") + ")\n";
            // The key is the whole line and the value is its node count, which serves only as the
            // sort key.
            relationProfiles.put(profile, relation.getNumOfBDDNodes());
        }
        final List<String> list = new ArrayList<>(relationProfiles.keySet());
        // Negating the count sorts in descending order, so a line with 12 nodes comes before one
        // with 4.
        Collections.sort(list, Comparator.comparing(p -> -relationProfiles.get(p)));
        return StringUtil.join(list, "");
    }

    // The context-sensitive analysis runs on a pooled thread; results are published under the Result.class monitor.
    private static void runAnalysisInParallel(PsiFile file, Map<Object, Object> options, boolean contextSensitive,
                                              OCDFAUtils.WorkingTimeMeasurer measurer, Ref<Result> result, @NotNull List<DFATuple> input) {
        // Each sensitivity mode has its own provider and visitor in the shared service; the false
        // argument selects the same variant every time in this class.
        OCSourceGliderService sourceGliderComponent = OCSourceGliderService.getInstance();
        ManagerInstancesProvider provider = sourceGliderComponent.getProvider(false, contextSensitive);

        // Tuples produced by the builder go to the service's visitor for the same mode, which is
        // how the input reaches the provider's relations.
        final DFATuplesConsumer tuplesConsumer = (signature, attributes) -> {
            sourceGliderComponent.getVisitor(false, contextSensitive).addTuple(signature, attributes);
        };

        // The registered runner turns the clangd DFATuple list into relation tuples through
        // OCContextSensitiveBuilder, with the sensitivity flag and the callback it is given; run
        // clears these runners when it finishes.
        sourceGliderComponent.addVisitorRunner(false, contextSensitive, (lambdaOptions, threadCallback) -> {
            OCContextSensitiveBuilder dfaBuilder =
                    new OCContextSensitiveBuilder(provider.getSymbolTable(), tuplesConsumer, contextSensitive, threadCallback);
            dfaBuilder.processTuples(input);
        });

        // The provider is initialised before its output relations and build plan are requested.
        provider.init();
        List<String> outputRelations = provider.getOutputRelations();
        List<Task> plan = provider.getHypoteticRepository().getRelationBuildPlan(ArrayUtil.toStringArray(outputRelations)
                , options);
        // A missing or empty plan publishes a failed Result at once under the monitor, so the
        // waiting loop in run still wakes and does not block forever.
        if (plan == null || plan.isEmpty()) {
            synchronized (Result.class) {
                result.set(new Result(provider, false));
                Result.class.notifyAll();
            }
            return;
        }
        // The indicator is taken on the calling thread, before any thread switch, so the pooled
        // pass follows the caller's progress.
        ProgressIndicator indicator = createIndicator();

        // The whole plan runs under that indicator, so ProgressManager.checkCanceled inside the
        // tasks sees the caller's cancellation.
        Runnable runnable = () -> {
            ProgressManager.getInstance().executeProcessUnderProgress(() -> {
                boolean success = false;
                try {
                    // Tasks run in plan order, and the first one that fails ends the pass with
                    // success still false.
                    for (Task task : plan) {
                        if (!runTask(file, measurer, contextSensitive, task)) {
                            return;
                        }
                    }
                    // Only a successful context-sensitive pass dumps its relations to the log
                    // panel.
                    if (contextSensitive) {
                        printRelationsToLog(provider);
                    }
                    success = true;
                }
                finally {
                    // The finally clause publishes a Result on every exit, including thrown
                    // exceptions, so run's wait loop always ends.
                    synchronized (Result.class) {
                        result.set(new Result(provider, success));
                        Result.class.notifyAll();
                    }
                }
            }, indicator);
        };
        // Only the context-sensitive pass leaves the calling thread; the insensitive pass runs
        // inline, so this method returns only after it has published its result.
        if (contextSensitive) {
            ApplicationManager.getApplication().executeOnPooledThread(runnable);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Collects the names of the output relations of every available script, in script order,
     * duplicates included.
     */
    @NotNull
    private static List<String> getOutputRelations(ManagerInstancesProvider provider) {
        return Arrays.stream(provider.getScriptManager().getAvailableScripts())
                .flatMap((Script s) -> Arrays.stream(s.getOutputRelations()).map(signature -> signature.getName()))
                .collect(Collectors.toList());
    }

    /**
     * With a caller indicator present, a SensitiveProgressWrapper is returned, so the caller's
     * cancellation reaches the pooled pass. Without one, a fresh independent indicator is created.
     */
    private static ProgressIndicator createIndicator() {
        ProgressIndicator mainIndicator = ProgressManager.getInstance().getProgressIndicator();
        return mainIndicator != null ? new SensitiveProgressWrapper(mainIndicator) : new ProgressIndicatorBase();
    }

    /**
     * Runs one build task and returns false when the task ran out of memory, ran out of time or
     * was cancelled through the measurer. Other exceptions, including ProcessCanceledException,
     * propagate to the caller.
     */
    private static boolean runTask(PsiFile file, final OCDFAUtils.WorkingTimeMeasurer measurer, boolean contextSensitive, Task task) {
        long timeStart = System.currentTimeMillis();
        try {
            task.run(new DummyThreadCallback() {
                @Override
                public boolean checkCancelled() {
                    // Platform cancellation is checked before the measurer and is thrown as is, so
                    // it is not turned into a false return.
                    ProgressManager.checkCanceled();
                    // The message names the pass, so a time-out of the context-sensitive pass can
                    // be told apart in the log.
                    if (measurer.isTimeOver()) {
                        throw new DFAException("DFA time is over" + (contextSensitive ? " (context-sensitive)" : ""));
                    }
                    if (measurer.isCanceled()) {
                        throw new DFAException("DFA is cancelled" + (contextSensitive ? " (context-sensitive)" : ""));
                    }
                    // Returning false tells the task to continue; stopping only happens by
                    // throwing.
                    return false;
                }
            });
        }
        catch (BDDMemoryOverflowException e) {
            // A BDD memory overflow is logged with the file name and treated as a normal failure
            // of the pass.
            OCLog.LOG.warn(file.getName() + ": " + e.getMessage());
            return false;
        }
        catch (DFAException e) {
            final String message = file.getName() + ": " + e.getMessage();

            final Application app = ApplicationManager.getApplication();
            // Time-outs and cancellations are warnings in tests and internal mode, and only info
            // entries otherwise.
            if (app.isUnitTestMode() || app.isInternal()) {
                OCLog.LOG.warn(message);
            }
            else {
                OCLog.LOG.info(message);
            }
            return false;
        }
        // Only successful tasks log their duration; for example, 2500 ms is logged as 2.5 sec.
        long timeEnd = System.currentTimeMillis();
        ClangUtils
                .warnClangd(LOG, "DFA task \"" + task.getName() + "\" finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000.0 +
                        " sec");
        return true;
    }

    /**
     * Places a weak warning on the name of the first class declaration, struct or function
     * definition the visitor meets; if the file has none, nothing is reported.
     */
    private static void reportTimeOverWarning(ProblemsHolder problemsHolder, OCFile file, @InspectionMessage String message) {
        Ref<PsiElement> elementRef = new Ref<>();
        file.accept(new OCRecursiveVisitor() {
            @Override
            public void visitClassDeclaration(OCClassDeclaration dcl) {
                // Filling the ref only while it is empty keeps the first match. A null name
                // identifier leaves it empty, so a later declaration can still fill it.
                if (elementRef.isNull()) elementRef.set(dcl.getNameIdentifier());
            }

            @Override
            public void visitStruct(OCStruct struct) {
                if (elementRef.isNull()) elementRef.set(struct.getNameIdentifier());
            }

            @Override
            public void visitFunctionDefinition(OCFunctionDefinition functionDefinition) {
                if (elementRef.isNull()) elementRef.set(functionDefinition.getNameIdentifier());
            }
        });
        if (!elementRef.isNull()) {
            // The warning is attributed to OCDFAInspection itself, not to any specific DFA
            // inspection.
            OCInspection.registerProblem(problemsHolder, null, null, problemsHolder.isOnTheFly(), elementRef.get(), message, "CIDR", ProblemHighlightType.WEAK_WARNING, OCDFAInspection.class);
        }
    }

    @NotNull
    private static List<String[]> getTuples(ManagerInstancesProvider provider, String relationName, int elementsInTuple) {
        // An absent relation yields an empty list instead of an error, so a script that does not
        // produce a relation simply gives no warnings.
        if (!provider.getRelationsRepository().containsRelation(relationName)) {
            return Collections.emptyList();
        }
        List<String[]> tuples = new ArrayList<>();
        IRelation relation = provider.getRelationsRepository().getRelation(relationName);
        // Each tuple keeps only the keys of its first elementsInTuple attributes, so the relation
        // must have at least that many.
        for (Attribute[] attributes : relation.getAttributes(provider.getSymbolTable())) {
            String[] tuple = new String[elementsInTuple];
            tuples.add(tuple);
            for (int i = 0; i < elementsInTuple; i++) {
                tuple[i] = attributes[i].getKey();
            }
        }
        return tuples;
    }

    /**
     * Converts each string tuple into objects, then passes it to the consumer only if every entry
     * converted. A tuple with any key that is null or cannot be located is dropped entirely.
     */
    private static void processTuples(List<String[]> attrsList, Consumer<Object[]> consumer, PsiFile file, ClangUrlConverter urlConverter) {
        for (String[] attributes : attrsList) {
            final int prefixLen = attributes.length;
            Object[] tuple = new Object[prefixLen];
            for (int iElem = 0; iElem < prefixLen; iElem++) {
                String key = attributes[iElem];
                if (key != null) {
                    try {
                        // A key is tried as an Integer, then as a Double, and only then as a
                        // location. For example, 42 becomes Integer 42, 0.5 becomes Double 0.5,
                        // and other text is resolved to a PSI element.
                        tuple[iElem] = Integer.parseInt(key);
                    }
                    catch (NumberFormatException e1) {
                        try {
                            tuple[iElem] = Double.parseDouble(key);
                        }
                        catch (NumberFormatException e2) {
                            // locatePsiElement may find nothing, which leaves the entry null and
                            // drops the tuple below.
                            tuple[iElem] = ClangQuickFixFactoryKt.locatePsiElement(key, file.getProject(), urlConverter);
                        }
                    }
                }
            }
            // This check drops both unresolved locations and null keys.
            if (ContainerUtil.and(tuple, Objects::nonNull)) {
                consumer.consume(tuple);
            }
        }
    }

    /**
     * Keeps only the first entry of each converted tuple, so duplicates across relations collapse
     * into one set.
     */
    private static Set<Object> getElements(List<String[]> attrsList, PsiFile file, ClangUrlConverter urlConverter) {
        Set<Object> result = new HashSet<>();
        processTuples(attrsList, tuple -> result.add(tuple[0]), file, urlConverter);
        return result;
    }

    /**
     * Each converted tuple's first entry must be a PSI element; it becomes a one-element range
     * marked as composite and is expanded before it is collected.
     */
    private static List<OCElementsRange> getElementRanges(List<String[]> attrsList, PsiFile file, ClangUrlConverter urlConverter) {
        List<OCElementsRange> ranges = new ArrayList<>();
        processTuples(attrsList, tuple -> {
            PsiElement element = (PsiElement) tuple[0];
            OCElementsRange range = new OCElementsRange(element, element);
            range.setContainsCompositeElement(true);
            ranges.add(range.expand());
        }, file, urlConverter);
        return ranges;
    }

    /**
     * Collects every proper ancestor of each element, up the whole getParent chain; the elements
     * themselves are not included unless one is an ancestor of another.
     */
    @NotNull
    private static Set<PsiElement> getParents(Set<Object> elements) {
        final Set<PsiElement> parents = new HashSet<>();
        for (Object element : elements) {
            PsiElement parent = ((PsiElement) element).getParent();
            while (parent != null) {
                parents.add(parent);
                parent = parent.getParent();
            }
        }
        return parents;
    }

    /**
     * Adapter for a fixed message and an optional exclusion set, with a null set excluding
     * nothing; it uses the GENERIC_ERROR_OR_WARNING highlight.
     */
    private static void registerWarnings(ProblemsHolder problemsHolder, @NotNull List<String[]> attrs, PsiFile file, @Nullable final Set<PsiElement> excludeElements, @InspectionMessage String message, Class<? extends OCInspection> inspection, @Nullable final ElementFix fixes, ClangUrlConverter urlConverter) {
        registerWarnings(problemsHolder, attrs, file, element -> excludeElements != null && excludeElements.contains(element),
                elements -> message, inspection, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes, urlConverter);
    }

    /**
     * Adapter that applies one inspection class to every tuple.
     */
    private static void registerWarnings(ProblemsHolder problemsHolder, @NotNull List<String[]> attrs, PsiFile file, Predicate<PsiElement> excludeElement, Function<Object[], @InspectionMessage String> messageFun, Class<? extends OCInspection> inspection, ProblemHighlightType highlightType, @Nullable final ElementFix fixes, ClangUrlConverter urlConverter) {
        registerWarnings(problemsHolder, attrs, file, excludeElement, messageFun, elements -> inspection, highlightType, fixes,
                urlConverter);
    }

    /**
     * Converts tuples, drops any tuple with an excluded PSI entry, orders them by their last entry
     * and registers one problem per tuple on its first entry.
     */
    private static void registerWarnings(ProblemsHolder problemsHolder, @NotNull List<String[]> attrs, PsiFile file, Predicate<PsiElement> excludeElement, Function<Object[], @InspectionMessage String> messageFun, Function<Object[], Class<? extends OCInspection>> inspectionFun, ProblemHighlightType highlightType, @Nullable final ElementFix fixes, ClangUrlConverter urlConverter) {
        final Set<Object[]> tuples = new HashSet<>();
        processTuples(attrs, tuples::add, file, urlConverter);
        // Any PSI entry matching the predicate removes the whole tuple, not only the entry.
        tuples.removeIf(tuple -> ContainerUtil.exists(tuple, el -> el instanceof PsiElement && excludeElement.test((PsiElement) el)));

        final ArrayList<Object[]> sorted = new ArrayList<>(tuples);
        // The sort key is the text offset when the last entry is PSI, and otherwise its numeric
        // value. For example, a tuple ending in the number 7 sorts as 7.0 among the offsets.
        ContainerUtil.sort(sorted, Comparator.comparing(tuple -> {
            final Object element = tuple[tuple.length - 1];
            return element instanceof PsiElement ? ((PsiElement) element).getTextOffset() : Double.parseDouble(element.toString());
        }));

        for (Object[] tuple : sorted) {
            final PsiElement element = (PsiElement) tuple[0];
            // Locations may resolve into other files such as headers, and only problems inside the
            // analysed file are registered.
            if (element.getContainingFile() != file) continue;
            final List<? extends IntentionAction> fixesList = fixes != null ? fixes.getFixes(tuple) : Collections.emptyList();
            final String message = messageFun.fun(tuple);
            // A null message is the builders' way of rejecting a tuple, for example a constant
            // that is not numeric.
            if (message != null) {
                OCInspection.registerProblem(problemsHolder, null, null, problemsHolder.isOnTheFly(), element, message, "CIDR", highlightType, inspectionFun.fun(tuple), fixesList.toArray(IntentionAction.EMPTY_ARRAY));
            }
        }
    }

    private static void registerWarnings(ProblemsHolder problemsHolder, @InspectionMessage String message, Class<? extends OCInspection> inspection, List<OCElementsRange> ranges, ProblemHighlightType highlightType, @Nullable ElementFix fixes) {
        // Ranges are merged first, and the third argument is true for every inspection except
        // unreachable code.
        for (OCElementsRange range : OCElementsRange.mergeRanges(ranges, false, inspection != OCInspections.UnreachableCode.class)) {
            PsiElement startElement = range.getFirstElement();
            PsiElement endElement = range.getLastElement();
            while (startElement instanceof OCMacroForeignLeafElement) startElement = startElement.getParent();
            while (endElement instanceof OCMacroForeignLeafElement) endElement = endElement.getParent();
            // Range ends inside macro expansions are first moved up past foreign macro leaves to
            // real elements, and the range is rebuilt from them.
            range = new OCElementsRange(startElement, endElement);
            // Ranges that contain only insignificant tokens and semicolons are not reported.
            OCElementsRange trimmedRange = range.trim(TokenSet.orSet(OCElementsRange.NON_IMPORTANT_TOKENS, TokenSet.create(OCTokenTypes.SEMICOLON)));
            if (trimmedRange != null && !trimmedRange.isEmpty()) {
                // Fixes for a range receive the enclosing callable as tuple entry 0, which is what
                // getMarkNoreturnFix expects.
                OCCallable callable = PsiTreeUtil.getParentOfType(startElement, OCCallable.class);
                final List<? extends IntentionAction> fixesList = fixes != null ? fixes.getFixes(new Object[]{callable})
                                                                                : Collections.emptyList();
                OCInspection.registerProblem(problemsHolder, null, null, problemsHolder.isOnTheFly(), range, message, "CIDR", highlightType, inspection, fixesList.toArray(IntentionAction.EMPTY_ARRAY));
            }
        }
    }

    /**
     * Offers up to two fixes for a constant condition: replacing the condition with a bool
     * constant, and simplifying the enclosing if, loop or logical expression when that is judged
     * safe.
     */
    private static ElementFix getSimplifyFixes(OCFile file, boolean constantCondition) {
        return tuple -> {
            final PsiElement element = (PsiElement) tuple[0];
            final List<IntentionAction> fixes = new ArrayList<>();

            OCResolveContext context = OCResolveContext.forPsi(element);

            // The constant text comes from the file's appropriate bool type with the value 1 or 0,
            // so its spelling can depend on the language of the file.
            final String constant = OCDFAUtils.getTypeConstant(OCIntType.getAppropriateBool(file), constantCondition ? 1 : 0, context, element.getContainingFile());
            final OCExpression newElement = OCElementFactory.expressionFromText(constant, element, false);

            fixes.add(new OCChangeElementIntentionAction(element, newElement, OCInspectionsBundle.message("intention.family.name.simplify.condition", constant)));

            // A conditional expression parent matches here but is neither a statement nor a binary
            // expression, so for it only the replacement fix is offered.
            final OCElement parent = PsiTreeUtil.getParentOfType(element, OCIfStatement.class, OCLoopStatement.class, OCBinaryExpression.class, OCConditionalExpression.class);
            PsiElement o = null;
            if (parent instanceof OCStatement) {
                o = SimplifyInspectionKt.simplifyStatementWithConstCondition(constantCondition, (OCStatement) parent);
            }
            else if (parent instanceof OCBinaryExpression) {
                o = OCSimplifyInspectionLegacy.simplifyLogicExpression(constantCondition, (OCBinaryExpression) parent, element);
            }
            // The structural fix is added only when a simplified form exists and isSafeToSimplify
            // accepts it.
            if (o != null && SimplifyInspectionKt.isSafeToSimplify(parent, o)) {
                fixes.add(SimplifyInspectionKt.getSimplifyFix(parent, o));
            }
            return fixes;
        };
    }

    /**
     * Offers to add an initializer to the variable behind a possibly null reference by finding its
     * declarator through a control-flow graph of the enclosing callable.
     */
    private static ElementFix getInitializeFix() {
        return tuple -> {
            final PsiElement element = (PsiElement) tuple[0];
            OCSymbol symbol = element instanceof OCReferenceElement ? ((OCReferenceElement) element).resolveToSymbol() : null;
            final OCCallable callable = PsiTreeUtil.getParentOfType(element, OCCallable.class);

            // A reference that does not resolve, or one outside any callable, gets no fix.
            if (symbol == null || callable == null) return Collections.emptyList();

            // The graph is built here from the callable alone, just for this search.
            final OCControlFlowGraph graph = new OCControlFlowGraph(callable, null);
            final OCControlFlowBuilder builder = new OCControlFlowBuilder(null, graph, null);
            builder.processFirstCodeFragment(callable);
            final OCLocalDefinitionsSearcher defSearcher = new OCLocalDefinitionsSearcher(graph, symbol, element.getParent(), false, true, true);
            defSearcher.process();
            // Only declarator definitions count; if the search finds none, no fix is offered.
            final Collection<OCInstruction> declarators = defSearcher.getInstructionsOfKind(OCInstruction.InstructionKind.DECLARATOR);
            if (declarators.isEmpty()) return Collections.emptyList();
            // The first declarator instruction found is used, and its value must be a declarator
            // for the fix to apply.
            final OCInstruction instruction = declarators.iterator().next();
            if (instruction.getRValue() instanceof OCDeclarator) {
                return Collections.singletonList(new OCAddInitializerIntentionAction((OCDeclarator) instruction.getRValue(), symbol));
            }
            return Collections.emptyList();
        };
    }

    /**
     * Offers a noreturn attribute for the callable that holds an endless loop, but only for
     * function declarations with a resolved symbol.
     */
    private static ElementFix getMarkNoreturnFix() {
        return tuple -> {
            final PsiElement callable = (PsiElement) tuple[0];
            if (callable instanceof OCFunctionDeclaration) {
                final OCSymbolWithQualifiedName symbol = ((OCFunctionDeclaration) callable).getSymbol();
                // main never gets the fix; symbols that are not function symbols do.
                if (symbol != null && (!(symbol instanceof OCFunctionSymbol) || !((OCFunctionSymbol) symbol).isMainFunction())) {
                    return Collections.singletonList(OCChangeGCCAttributeIntentionAction.noreturn(symbol, callable.getContainingFile()));
                }
            }
            return Collections.emptyList();
        };
    }

    /**
     * Offers fixes for a value that is never used: dropping an increment or decrement, removing an
     * initializer, or removing a statement with or without its initializer.
     */
    private static ElementFix getRemoveValueFix() {
        return tuple -> {
            final PsiElement element = (PsiElement) tuple[0];
            PsiElement expr = PsiTreeUtil.getParentOfType(element, OCExpression.class, false);
            if (expr == null) return Collections.emptyList();
            PsiElement parent = expr.getParent();
            List<IntentionAction> fixes = new ArrayList<>();
            final IElementType type = OCElementUtil.getElementType(element);
            // For an increment or decrement token, the prefix or postfix expression is replaced by
            // its operand, which removes the operator.
            if (type == OCTokenTypes.PLUSPLUS || type == OCTokenTypes.MINUSMINUS) {
                if (expr instanceof OCPrefixExpression) {
                    fixes.add(new OCChangeElementIntentionAction(expr, ((OCPrefixExpression) expr).getOperand(),
                                                                 OCInspectionsBundle
                                                                         .message("intentions.remove.subj", element.getText())));
                }
                else if (expr instanceof OCPostfixExpression) {
                    fixes.add(new OCChangeElementIntentionAction(expr, ((OCPostfixExpression) expr).getOperand(),
                                                                 OCInspectionsBundle
                                                                         .message("intentions.remove.subj", element.getText())));
                }
            }
            else {
                // An element inside a braced initializer list is treated as part of the declarator
                // that owns the list.
                if (parent instanceof OCCompoundInitializer) {
                    parent = parent.getParent();
                }
                if (parent instanceof OCDeclarator) {
                    fixes.add(new OCRemoveInitializerIntentionAction((OCDeclarator) parent));
                }
                else {
                    // Outside a declarator, both the full removal and the removal that keeps the
                    // initializer are offered for the parent statement.
                    fixes.add(new OCRemoveDeclarationIntentionAction("statement", parent, element.getProject()));
                    fixes.add(new OCRemoveDeclarationButInitializerIntentionAction("statement", parent, element.getProject()));
                }
            }
            return fixes;
        };
    }

    /**
     * Offers removal and unused-attribute fixes for an unused or unread variable, handling
     * structured bindings separately.
     */
    private static ElementFix getRemoveVariableFix() {
        return tuple -> {
            final PsiElement element = (PsiElement) tuple[0];
            final OCSymbol symbol = element.getParent() instanceof OCDeclarator ? ((OCDeclarator) element.getParent()).getSymbol() : null;

            final List<IntentionAction> fixes = new ArrayList<>();
            // For a structured binding, the fixes target the whole binding declaration instead of
            // a single name.
            final PsiElement maybeSBD = OCDFAUtils.getBindingDeclaration(element);
            if (maybeSBD != null) {
                fixes.add(new OCRemoveDeclarationIntentionAction("structured binding", maybeSBD, element.getProject()));
                fixes.add(new OCRemoveDeclarationButInitializerIntentionAction("structured binding", maybeSBD, element.getProject()));
                if (symbol != null) {
                    fixes.add(OCChangeGCCAttributeIntentionAction.unused(symbol, "structured binding", element.getContainingFile()));
                }
            }
            else if (symbol != null) {
                // Removal is offered unless the symbol belongs to main, so main's parameters only
                // get the unused attribute below.
                if (!(symbol instanceof OCSymbolWithParent) || !(((OCSymbolWithParent) symbol).getParent() instanceof OCFunctionSymbol) || !((OCFunctionSymbol) ((OCSymbolWithParent) symbol).getParent()).isMainFunction()) {
                    fixes.add(new OCRemoveDeclarationIntentionAction(symbol, element.getProject()));
                    fixes.add(new OCRemoveDeclarationButInitializerIntentionAction(symbol, element.getProject()));
                }
                // The unused attribute is offered for every resolved symbol outside structured
                // bindings.
                fixes.add(OCChangeGCCAttributeIntentionAction.unused(symbol, element.getContainingFile()));
            }
            return fixes;
        };
    }

    /**
     * Offers to inline a parameter that always has the same value, using the number from tuple
     * entry 1 as the inlined text.
     */
    private static ElementFix getConstantParameterFix() {
        return tuple -> {
            final PsiElement element = (PsiElement) tuple[0];
            final Object constant = tuple[1];
            // Non-numeric values get no fix, matching constantParameterMessage, which also rejects
            // them.
            if (!(constant instanceof Number)) {
                return Collections.emptyList();
            }
            final PsiElement parent = element.getParent();
            final OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator) parent).getSymbol() : null;

            if (symbol instanceof OCDeclaratorSymbol) {
                return Collections.singletonList(
                        new OCInlineParameterFix((OCDeclarator) parent, (OCDeclaratorSymbol) symbol, constant.toString()));
            }
            return Collections.emptyList();
        };
    }

    /**
     * Builds a message whose subject is derived from the declarator that is the parent of the
     * tuple entry at index.
     */
    private static Function<Object[], String> message(int index, OCSymbolKind kind, String key, boolean subjectIsFirst, boolean showName) {
        return elements -> {
            final PsiElement parent = ((PsiElement) elements[index]).getParent();
            final OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator) parent).getSymbol() : null;
            final OCResolveContext context = OCResolveContext.forPsi(parent);
            String subject;
            // With a resolved symbol and showName, the subject is the symbol name with its kind.
            // Otherwise it is only the kind, taken from the symbol when one resolves and from the
            // given default when none does.
            if (symbol != null && showName) {
                subject = subjectIsFirst ? symbol.getNameWithKindUppercase(context) : symbol.getNameWithKindLowercase(context);
            }
            else {
                final OCSymbolKind curKind = symbol != null ? symbol.getKind() : kind;
                // subjectIsFirst selects the uppercase form, for a subject that starts the
                // sentence.
                subject = (subjectIsFirst ? curKind.getNameUppercase() : curKind.getNameLowercase());
            }
            return OCInspectionsBundle.message(key, subject);
        };
    }

    private static Function<Object[], String> message(int index, String key, boolean showName) {
        // Defaults to the local variable kind with an uppercase subject.
        return message(index, OCSymbolKind.LOCAL_VARIABLE, key, true, showName);
    }

    /**
     * Formats the message for a parameter that always has one value, or returns null for a
     * non-numeric value so the tuple is skipped.
     */
    private static Function<Object[], String> constantParameterMessage() {
        return elements -> {
            final PsiElement parent = ((PsiElement) elements[0]).getParent();
            final OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator) parent).getSymbol() : null;
            Object constant = elements[1];
            if (!(constant instanceof Number)) {
                return null;
            }
            final OCResolveContext context = OCResolveContext.forPsi(parent);
            // With a resolved symbol, the number is rendered for the parameter's type, so the same
            // number can print differently for different types.
            if (symbol != null) {
                constant = OCDFAUtils
                        .getTypeConstant(symbol.getResolvedType(context), (Number) constant, context, parent.getContainingFile());
            }
            // Without a symbol, the subject falls back to the word Parameter.
            return (symbol != null ? symbol.getNameWithKindUppercase(context) : "Parameter") + " always equals to " + constant;
        };
    }

    /**
     * Works like constantParameterMessage but renders the number for the function's return type,
     * and only when the symbol is a function symbol.
     */
    private static Function<Object[], String> constantFunctionResultMessage() {
        return elements -> {
            final PsiElement parent = ((PsiElement) elements[0]).getParent();
            final OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator) parent).getSymbol() : null;

            Object constant = elements[1];
            if (!(constant instanceof Number)) {
                return null;
            }
            final OCResolveContext context = OCResolveContext.forPsi(parent);
            if (symbol instanceof OCFunctionSymbol) {
                constant = OCDFAUtils
                        .getTypeConstant(((OCFunctionSymbol) symbol).getType().getReturnType().resolve(context), (Number) constant, context,
                                         parent.getContainingFile());
            }
            // Without a symbol, the subject falls back to the word Function.
            return (symbol != null ? symbol.getNameWithKindUppercase(context) : "Function") + " always returns " + constant;
        };
    }

    /**
     * Builds the index message, with or without a concrete value.
     */
    private static Function<Object[], String> arrayIndexOutOfBoundsMessage() {
        return elements -> {
            // One-value tuples come from ArraySomeIndexOutOfBounds and carry no index value.
            if (elements.length == 1) {
                return "Index may be out of bounds";
            }
            final Object constant = elements[1];
            // A second entry that is not numeric rejects the tuple with null.
            if (!(constant instanceof Number)) {
                return null;
            }
            return "Index may have a value of '" + constant + "' which is out of bounds";
        };
    }

    /**
     * Excludes constant-result reports whose declarator symbol is the main function.
     */
    private static Predicate<PsiElement> excludeConstFunctionResult() {
        return element -> {
            final PsiElement parent = element.getParent();
            final OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator) parent).getSymbol() : null;
            return symbol instanceof OCFunctionSymbol && ((OCFunctionSymbol) symbol).isMainFunction();
        };
    }

    /**
     * Returns true for every element that must not be reported as unused. implicitReads holds the
     * resolved first entries of the ImplicitRead relation.
     */
    private static Predicate<PsiElement> excludeUnusedElement(Set<Object> implicitReads) {
        return element -> {
            if (OCElementUtil.getElementType(element) == OCTokenTypes.COLON) {
                //ignore switch default case; switchCase1: / switchCase2: / default:
                return true;
            }
            else if (!OCInspections.UnusedValue.sharedShowUnusedInitializers) {
                // With unused initializers hidden, both the declarator itself and anything inside
                // one of its initializers are excluded.
                OCDeclarator declarator = PsiTreeUtil.getParentOfType(element, OCDeclarator.class, false);
                if (element == declarator || declarator != null && ContainerUtil
                        .exists(declarator.getInitializers(), i -> PsiTreeUtil.isAncestor(i, element, false))) {
                    return true; //ignore initializers
                }
            }

            PsiElement callable;
            // The enclosing callable is found through a parameter list, so only elements inside a
            // parameter list reach the lambda, block and WinMain checks below.
            final OCParameterList parameterList = PsiTreeUtil.getParentOfType(element, OCParameterList.class);
            if (parameterList != null) {
                callable = parameterList.getParent();
            }
            else {
                callable = null;
            }
            // A parameter list may sit under a declarator, and the callable is then one level
            // higher.
            if (callable instanceof OCDeclarator) {
                callable = callable.getParent();
            }
            final OCSymbol callableSymbol = callable instanceof OCCallable ? ((OCCallable) callable).getSymbol() : null;

            if (callableSymbol != null) {
                // ignore lambdas and scope blocks
                if (callableSymbol.getKind() == OCSymbolKind.BLOCK || callableSymbol.getKind() == OCSymbolKind.LAMBDA) {
                    return true;
                }

                // ignore win main function
                if (callableSymbol instanceof OCFunctionSymbol && ((OCFunctionSymbol) callableSymbol).isWinMainFunction()) {
                    return true;
                }
            }

            // Only declarators, names directly under a declarator and constructor field
            // initializers have a symbol to check; any other element is kept for reporting.
            final OCSymbol symbol;
            if (element instanceof OCDeclarator) {
                symbol = ((OCDeclarator) element).getSymbol();
            }
            else if (element.getParent() instanceof OCDeclarator) {
                symbol = ((OCDeclarator) element.getParent()).getSymbol();
            }
            else if (element instanceof OCConstructorFieldInitializer) {
                // A field initializer takes the symbol of the field its reference resolves to.
                final OCReferenceElement referenceElement = ((OCConstructorFieldInitializer) element).getReferenceElement();
                symbol = referenceElement != null ? referenceElement.resolveToSymbol() : null;
            }
            else {
                return false;
            }
            // ignore unused declarations
            if (symbol != null && symbol.isUnused()) {
                return true;
            }

            // A declaration element that also has an implicit read is reported without the
            // structure and type checks below.
            if (implicitReads.contains(element)) {
                return false;
            }

            PsiElement sbd = OCDFAUtils.getBindingDeclaration(element);
            // Structured binding names are reported without the destructor and type checks below.
            if (sbd instanceof OCStructuredBindingDeclaration) {
                return false;
            }

            // The checks below apply only to declarator symbols and depend on the resolved type of
            // the symbol.
            if (symbol instanceof OCDeclaratorSymbol) {
                final boolean isLocalVariable = symbol.getKind() == OCSymbolKind.LOCAL_VARIABLE;
                final boolean isStructField = symbol.getKind() == OCSymbolKind.STRUCT_FIELD;
                final OCResolveContext context = OCResolveContext.forPsi(element);
                OCType type = symbol.getType().resolve(context);
                if (type instanceof OCStructType) {
                    final OCStructSymbol structSymbol = ((OCStructType) type).getSymbol();
                    // ignore structures with unused symbol
                    // ignore local variables and structure fields with non-trivial destructor
                    return structSymbol.isUnused() || (isLocalVariable || isStructField) &&
                            !structSymbol.hasTrivialDestructor(context);
                }
                else {
                    // ignore local variables with type parameter type
                    return isLocalVariable && type instanceof OCTypeParameterType;
                }
            }
            // Symbols that are not declarator symbols are reported.
            return false;
        };
    }

    private static Predicate<PsiElement> excludeUnreachableFunctionCalls() {
        // Keeps only elements whose grandparent is a function definition; every other element is
        // excluded.
        return element -> !(element.getParent().getParent() instanceof OCFunctionDefinition);
    }

    @NotNull
    private Condition<OCElementsRange> excludeUnreachableCode() {
        // Keeps any range longer than one element. A single element is dropped only when it is a
        // colon token, as in a default label.
        return range -> range.getFirstElement() != range.getLastElement() ||
                OCElementUtil.getElementType(range.getFirstElement()) != OCLexerTokenTypes.COLON; //ignore switch default case
    }

    // Loops containing coroutine suspension points are not reported as endless
    @NotNull
    private Condition<OCElementsRange> excludeEndlessLoops() {
        // A range is kept when no await, yield or return coroutine statement is found under its
        // nearest enclosing or own loop.
        return (@NotNull OCElementsRange r) -> {
            final OCLoopStatement loop = PsiTreeUtil.getParentOfType(r.getFirstElement(), OCLoopStatement.class, false);
            return PsiTreeUtil.findChildOfAnyType(loop, OCCppCoawaitExpression.class, OCCoyieldStatement.class,
                                                  OCCppCoreturnStatementImpl.class) == null;
        };
    }

    /**
     * Picks UnusedParameter when the tuple's declarator symbol is a parameter, and
     * UnusedLocalVariable otherwise, including when nothing resolves.
     */
    private static Function<Object[], Class<? extends OCInspection>> unusedInspectionClass() {
        return elements -> {
            final PsiElement parent = ((PsiElement) elements[0]).getParent();
            final OCSymbol symbol = parent instanceof OCDeclarator ? ((OCDeclarator) parent).getSymbol() : null;
            if (symbol != null && symbol.getKind() == OCSymbolKind.PARAMETER)
                return OCInspections.UnusedParameter.class;
            return OCInspections.UnusedLocalVariable.class;
        };
    }

    /**
     * Reads a file shaped as params.tuples, where each entry has a relation name and an array of
     * attribute strings, and turns every entry into a DFATuple in order.
     */
    @NotNull
    public static List<DFATuple> readTuplesFromJson(String inputPath) throws IOException {
        String json = FileUtil.loadFile(new File(inputPath));
        JsonObject rootObject = JsonParser.parseString(json).getAsJsonObject();
        JsonObject params = rootObject.get("params").getAsJsonObject();
        JsonArray tuplesObj = params.get("tuples").getAsJsonArray();
        return ContainerUtil.map(tuplesObj, t -> {
            JsonObject object = t.getAsJsonObject();
            String relation = object.get("relation").getAsString();
            List<String> attributes = ContainerUtil.map(object.get("attributes").getAsJsonArray(), JsonElement::getAsString);
            return new DFATuple(relation, attributes);
        });
    }

    /**
     * Runs the whole analysis outside the IDE on tuples read from JSON, with no time limit or
     * cancellation, and returns the printed relations as text.
     */
    public static String runStandalone(String inputPath, HashMap<Object, Object> options, boolean logEnabled, boolean printBddNodes,
                                       boolean relationsProfile, boolean contextSensitivity)
            throws IOException {
        long start = System.currentTimeMillis();
        final List<DFATuple> tuples = readTuplesFromJson(inputPath);
        final DummyThreadCallback threadCallback = new DummyThreadCallback();
        final ManagerInstancesProvider provider = OCSourceGliderService
                .createProvider(false, logEnabled, (symbolTable, visitor, lambdaOptions, callback) -> {
                    OCContextSensitiveBuilder dfaBuilder = new OCContextSensitiveBuilder(symbolTable,
                                                                                         ((signature, attributes) -> visitor
                                                                                                 .addTuple(signature, attributes)),
                                                                                         contextSensitivity, callback);
                    dfaBuilder.processTuples(tuples);
                }, new ArrayList<>(), options);
        final List<String> outputRelations = provider.getOutputRelations();
        final List<Task> plan = provider.getHypoteticRepository()
                .getRelationBuildPlan(ArrayUtil.toStringArray(outputRelations), options);
        // Initialisation happens after the plan is built here, and every task runs with the
        // callback that never cancels.
        provider.init();
        for (Task task : plan) {
            task.run(threadCallback);
        }

        // The BDD statistics are also written into the caller's options map under BDDStatistics.
        final String[] bddInfo = provider.getBDDManager().getInfo();
        options.put("BDDStatistics", bddInfo);

        StringBuilder result = new StringBuilder();
        System.out.println("Running time: " + (System.currentTimeMillis() - start));

        if (relationsProfile) {
            System.out.println(StringUtil.join(bddInfo, "\n"));
            System.out.println();
            System.out.println(getRelationsProfile(provider));
        }
        // Relation names and texts are joined with newlines, and the null text of each tuple count
        // line becomes an empty string.
        printRelations(provider, (name, text) -> result.append(name).append("\n").append(StringUtil.notNullize(text)).append("\n"), printBddNodes);
        return result.toString();
    }

    /**
     * Runs the standalone analysis on a sample input from the class path, with profiling,
     * temporary relations and global mode on, and prints the result.
     */
    public static void main(String[] args) throws IOException {
        final HashMap<Object, Object> options = new HashMap<>();
        options.put(ProfileManager.class, new ProfileManager());
        options.put(ProfileManager.JSON_FILE, OCDFAInspectionRunner.class.getResource("profile.json").getPath());
        options.put("STORE_TEMP_RELATIONS", Boolean.TRUE);
        options.put("GlobalMode", 1);
        String path = OCDFAInspectionRunner.class.getResource("profile-sample.txt").getPath();
        System.out.println(runStandalone(path, options, true, true, true, true));
    }

    /**
     * Maps one converted tuple, whose entry 0 is the reported element, to the quick fixes offered
     * with its problem.
     */
    private interface ElementFix {
        List<? extends IntentionAction> getFixes(Object[] tuple);
    }

    /**
     * Outcome of one pass, published exactly once under the Result.class monitor; the provider is
     * kept even when the pass failed, so its resources can still be released.
     */
    private static class Result {
        private final ManagerInstancesProvider myProvider;
        private final boolean myFinishedSuccessfully;

        Result(ManagerInstancesProvider myProvider, boolean finishedSuccessfully) {
            this.myProvider = myProvider;
            this.myFinishedSuccessfully = finishedSuccessfully;
        }

        public ManagerInstancesProvider getProvider() {
            return myProvider;
        }

        public boolean isFinishedSuccessfully() {
            return myFinishedSuccessfully;
        }
    }

    /**
     * Holds either a number or a PSI element, with type telling which one; the other field is
     * always null.
     */
    static class DomainC {
        enum Type {
            NUMBER, PSI;
        }

        private final Type type;
        private final PsiElement element;
        private final Number number;

        Type getType() {
            return type;
        }

        PsiElement getElement() {
            return element;
        }

        Number getNumber() {
            return number;
        }

        DomainC(Number number) {
            this.type = Type.NUMBER;
            this.number = number;
            element = null;
        }

        DomainC(PsiElement element) {
            this.type = Type.PSI;
            number = null;
            this.element = element;
        }
    }
}

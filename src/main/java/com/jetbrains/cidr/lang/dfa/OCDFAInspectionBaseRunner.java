/*
 * Gathers data-flow analysis input for a list of source files from the clangd service and runs the
 * RML engine over it. The public getDFAInput walks the files in order and calls the private
 * per-file getDFAInput, which opens the file in clangd in batch mode, waits for the raw tuples and
 * parses them into tuples and locations. It then merges them into one OCDFAInput keyed by
 * function, with file-level tuples under the null key. computeDFA writes the time and task limits
 * into the caller's options, creates a summary session, builds the call graph from the file-level
 * tuples, preprocesses each function's tuples per path-sensitive mode and hands all of it to the
 * session. Both stages honour cancellation through ProgressManager.
 */
package com.jetbrains.cidr.lang.dfa;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.rml.dfa.AnalysisOptions;
import com.intellij.rml.dfa.DfaAnalysisRmlResult;
import com.intellij.rml.dfa.DfaSessionProvider;
import com.intellij.rml.dfa.DfaSummarySession;
import com.intellij.rml.dfa.PathSensitiveMode;
import com.intellij.rml.dfa.attributes.Attribute;
import com.intellij.rml.dfa.attributes.DfaTuple;
import com.intellij.rml.dfa.devtools.DfaDebugProvider;
import com.intellij.rml.dfa.devtools.DfaSessionDebugRegistrar;
import com.intellij.rml.dfa.ir.IrLocation;
import com.intellij.rml.dfa.ir.ast.IrFunctionID;
import com.intellij.rml.dfa.utils.Cancellation;
import com.intellij.rml.dfa.utils.FormatHelperKt;
import com.intellij.rml.dfa.utils.RMLOptions;
import com.intellij.rml.dfa.utils.graph.Graph;
import com.intellij.rml.dfa.utils.measurements.DfaMeasurementRunner;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.dfa.attributes.DFARawTuple;
import com.jetbrains.cidr.lang.dfa.statistics.DfaStatisticsMeasurement;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCDFAInspectionBaseRunner {
  protected static final Logger LOG = Logger.getInstance(OCDFAInspectionBaseRunner.class.getName());
  public static final Key<ProblemsHolder> TEST_PROBLEMS_HOLDER = Key.create("TEST_PROBLEMS_HOLDER");
  public static final Key<List<VirtualFile>> TEST_SCOPE = Key.create("TEST_SCOPE");


  /**
   * Collects DFA tuples
   * <p>
   * In batch mode the file is opened in clangd for the time of the analysis.
   *
   * @param file         file
   * @param isBatchMode  if it runs within batch mode (like Inspect Code)
   * @param oclangClangd clangd service instance
   * @return extracted DFA tuples and locations, or null on failure
   */
  private static Pair<List<DfaTuple>, Map<Attribute, IrLocation>> getDFAInput(@NotNull VirtualFile file, boolean isBatchMode,
                                                                              ClangLanguageService oclangClangd) {
    // Stays null outside batch mode, so the finally block closes only a document that this method
    // opened itself.
    SimpleOpenRequestId openRequestId = null;
    if (isBatchMode) {
      openRequestId = new SimpleOpenRequestId(OCDFAInspectionBaseRunner.class, file.getPath() + " opened for analysis in batch mode");
      oclangClangd.notifyDocumentOpened(file, openRequestId);
    }
    // Taken before parsing starts, so the time logged in the finally block covers the whole wait,
    // including failed runs.
    long timeStart = System.currentTimeMillis();

    // Read here and captured by the callback, where the parser receives it together with the raw
    // tuples.
    ClangUrlConverter urlConverter = oclangClangd.getUrlConverter();
    try {
      // The callback runs with the parse result; a null response yields null, which the caller
      // treats the same as a failed file.
      return oclangClangd.computeWithParsed(file, response -> {
        if (response == null) {
          return null;
        }

        CompletableFuture<Supplier<List<DFARawTuple>>> dfaInputFuture = response.getDFAInput();

        ClangUtils.warnClangd(LOG, "Starting clangd DFA: " + file.getName());
        // Long.MAX_VALUE sets no practical time bound on this wait.
        Supplier<List<DFARawTuple>> result = CidrConcurrentUtilsKt.waitCancelAware(
          dfaInputFuture,
          Long.MAX_VALUE,
          "dfaInput"
        );

        // A null supplier means no input for this file, so the caller skips it.
        if (result == null) return null;

        // Both sizes are read from the same future and are used only for the log line below.
        int origDFAUsageInBytes = ClangFile.getOriginalDFAMemoryUsage(dfaInputFuture);
        int compressedDFAUsageInBytes = ClangFile.getCompressedDFAMemoryUsage(dfaInputFuture);

        ClangUtils.warnClangd(LOG,
                   "Received " + ClangUtils.renderHumanReadableSize(origDFAUsageInBytes) + " (compressed to " +
                   ClangUtils.renderHumanReadableSize(compressedDFAUsageInBytes) + ") DFA inputs");
        // The raw tuple list is produced by the supplier only here, after the sizes have been
        // logged.
        return DFATuplesParserKt.parseDFATuples(result.get(), urlConverter);
      });
    }
    catch (CancellationException e) {
      // Each caught failure is logged and falls through to the final return null, so one bad file
      // does not stop the loop over the others.
      ClangUtils.warnClangd(LOG, "clangd DFA cancelled by service: " + e.getMessage());
    }
    catch (TimeoutException e) {
      ClangUtils.warnClangd(LOG, "clangd DFA timeout: " + file.getName());
    }
    catch (ExecutionException e) {
      ClangUtils.logServerException(LOG, e.getMessage(), e);
    }
    catch (Exception e) {
      // ControlFlowException instances are swallowed without logging.
      if (!(e instanceof ControlFlowException)) {
        ClangUtils.warnClangd(LOG, e);
      }
    }
    finally {
      // Runs even when the callback throws, so every batch-mode open is paired with a close.
      if (openRequestId != null) {
        oclangClangd.notifyDocumentClosed(file, openRequestId);
      }
      long timeEnd = System.currentTimeMillis();
      // Milliseconds divided by 1000.0 give seconds with a fraction, for example 2500 ms logs as
      // 2.5 sec.
      ClangUtils.warnClangd(LOG, "clangd DFA input builder finished: " + file.getName() + " - " + (timeEnd - timeStart) / 1000.0 + " sec");
    }

    // Reached only after one of the exceptions above was caught.
    return null;
  }

  /**
   * Runs RML engine
   * <p>
   * Runs the RML engine to analyze DFA tuples,
   * preprocessing them per function.
   *
   * @param dfaInput         DFA tuples
   * @param dfaTimeLimit     time limit for the whole analysis in milliseconds.
   * @param functionTimeLimit time limit for the function analysis in milliseconds
   * @param options           RML query execution options
   */
  @Nullable
  public static DfaAnalysisRmlResult computeDFA(@NotNull OCDFAInput dfaInput,
                                                Project project,
                                                long dfaTimeLimit,
                                                long functionTimeLimit,
                                                int maxTasksPerTime,
                                                RMLOptions options,
                                                @Nullable VirtualFile file) {
    // Same analysis without a benchmark measurement.
    return computeDFA(dfaInput, project, dfaTimeLimit, functionTimeLimit, maxTasksPerTime, options, null, file);
  }

  @Nullable
  public static DfaAnalysisRmlResult computeDFA(@NotNull OCDFAInput dfaInput,
                                                Project project,
                                                long dfaTimeLimit,
                                                long functionTimeLimit,
                                                int maxTasksPerTime,
                                                RMLOptions options,
                                                @Nullable DfaMeasurementRunner benchmarkRunner,
                                                @Nullable VirtualFile file) {
    long start = System.currentTimeMillis();

    // The limits are written into the caller's options object, so that object is changed by this
    // call.
    options.set(AnalysisOptions.INSTANCE.getAnalysisTimeLimitMs(), dfaTimeLimit);
    options.set(AnalysisOptions.INSTANCE.getFunctionEvaluationTimeLimitMs(), functionTimeLimit);

    // -1 asks for the engine's default task count, which is also what the statistics measurement
    // below receives.
    if (maxTasksPerTime == -1) {
      maxTasksPerTime = AnalysisOptions.INSTANCE.getMaxTasksPerTime().getDefaultValue();
    }
    options.set(AnalysisOptions.INSTANCE.getMaxTasksPerTime(), maxTasksPerTime);


    DfaSessionProvider dfaSessionProvider = DfaSessionProvider.Companion.getInstance();
    // Every session shares the single analysis description held by the application service.
    DfaSummarySession session = dfaSessionProvider.createSummarySession(OCSourceGliderService.getInstance().getDescription(), options);
    DfaSessionDebugRegistrar.Companion.getInstance().registerSession(session, project);

    MultiMap<Attribute, DfaTuple> tuples = dfaInput.getTuples();

    // Statistics are gathered only for a known file with the registry key on; the error flag is
    // true when any tuple of any function has the HasErrors relation.
    if (file != null && Registry.is("cidr.inspection.dfa.enable.fus")) {
      DfaStatisticsMeasurement statisticsMeasurement = new DfaStatisticsMeasurement(maxTasksPerTime, file);
      statisticsMeasurement.setHasErrors(ContainerUtil.exists(tuples.values(), it -> it.getRelation().equals("HasErrors")));
      session.registerMeasurement(statisticsMeasurement);
    }
    if (benchmarkRunner != null) {
      session.registerMeasurement(benchmarkRunner);
    }

    // Global tuples come from all functions, while the call graph is built from the file-level
    // tuples under the null key only.
    List<DfaTuple> globalTuples = OCContextSensitiveBuilder.Companion.getGlobalTuples(dfaInput.getTuples().values());
    List<DfaTuple> predefinedTuples = OCContextSensitiveBuilder.Companion.getPredefinedTuples();
    Graph<Attribute> callGraph = OCContextSensitiveBuilder.Companion.buildCallGraph(dfaInput.getTuples().get(null));

    Map<IrFunctionID, Map<PathSensitiveMode, List<DfaTuple>>> functions = new HashMap<>();
    // Only functions that are nodes of the call graph are passed to the session.
    for (Attribute function : callGraph.nodes()) {
      // file-level tuples are stored under the null function
      if (function != null) {
        functions.put(new IrFunctionID(function), preprocessTuples(function, dfaInput.getTuples().get(function).stream().toList()));
      }
    }

    // Locations collected from all files are passed through unchanged.
    DfaAnalysisRmlResult result = session.runDfaForFile(functions, globalTuples, predefinedTuples, callGraph, dfaInput.getLocations());
    DfaDebugProvider debugProvider = DfaDebugProvider.Companion.getInstance();
    // Timing is logged only when the debug provider is in developer mode with logging on.
    if (debugProvider.getDevMode() && debugProvider.getLogEnabled()) {
      LOG.warn("DFA finished in " + FormatHelperKt.formatDuration(System.currentTimeMillis() - start));
    }

    return result;
  }

  /**
   * Custom preprocessing of tuples
   * <p>
   *
   * @return context sensitive tuples per each provided path-sensitive mode
   */
  private static Map<PathSensitiveMode, List<DfaTuple>> preprocessTuples(Attribute function, List<DfaTuple> tuples) {
    // A mode whose builder result is null gets no entry, so the returned map can hold fewer modes
    // than exist.
    Map<PathSensitiveMode, List<DfaTuple>> result = new HashMap<>();
    // The cancellation hook delegates to ProgressManager, so a cancelled progress stops
    // preprocessing with an exception.
    OCContextSensitiveBuilder preprocessor = new OCContextSensitiveBuilder(function, tuples, new Cancellation() {
      @Override
      public void checkCancelled() throws CancellationException {
        ProgressManager.checkCanceled();
      }
    });
    for (PathSensitiveMode mode : PathSensitiveMode.getEntries()) {
      // True is passed only for the PathSensitive mode; every other mode gets the builder's
      // non-path-sensitive tuples.
      List<DfaTuple> list = preprocessor.getTuples(mode == PathSensitiveMode.PathSensitive);
      if (list != null) {
        result.put(mode, list);
      }
    }
    return result;
  }

  /**
   * Returns tuples from specified files
   * <p>
   * Tuples are grouped by function; functions already seen in an earlier file are skipped.
   * File-level tuples are stored under the null function.
   *
   * @param files       files
   * @param isBatchMode if it runs within batch mode (like Inspect Code)
   * @return raw DFA input for the files
   */
  public static OCDFAInput getDFAInput(@NotNull List<VirtualFile> files, Project project, boolean isBatchMode) {
    // One service instance serves every file in the loop below.
    ClangLanguageService oclangClangd = ClangLanguageServiceProvider.getIfStarted(project);

    MultiMap<Attribute, DfaTuple> dfaInput = new MultiMap<>();
    // processedFunctions spans all files while curFunctions is per file, so all tuples of a
    // function from its first file are kept. If file A has three tuples for f and file B has two,
    // only A's three survive. Tuples under the null function are kept from every file.
    Set<Attribute> processedFunctions = new HashSet<>();
    Map<Attribute, IrLocation> locations = new HashMap<>();

    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    for (int i = 0; i < files.size(); i++) {
      Set<Attribute> curFunctions = new HashSet<>();

      VirtualFile file = files.get(i);
      Pair<List<DfaTuple>, Map<Attribute, IrLocation>> curInput = getDFAInput(file, isBatchMode, oclangClangd);
      // The fraction is i / (3n), so this stage fills less than a third of the bar: file 2 of 4
      // shows 2/12, about 0.17.
      indicator.setText(OCInspectionsBundle.message("dfa.message.preparing", file.getName()));
      indicator.setFraction((double)i / (files.size() * 3));
      // Throws if the user cancelled, ending the loop after the current file.
      indicator.checkCanceled();

      if (curInput != null) {
        // putAll lets a later file overwrite a location already stored for the same attribute.
        locations.putAll(curInput.component2());
        for (DfaTuple tuple : curInput.component1()) {
          Attribute function = tuple.getFunction();
          if (function == null || !processedFunctions.contains(function)) {
            curFunctions.add(function);
            dfaInput.putValue(function, tuple);
          }
        }
      }
      // Added only after the whole file, so repeated tuples of a function within that file are not
      // filtered out.
      processedFunctions.addAll(curFunctions);
    }
    return new OCDFAInput(dfaInput, locations);
  }
}

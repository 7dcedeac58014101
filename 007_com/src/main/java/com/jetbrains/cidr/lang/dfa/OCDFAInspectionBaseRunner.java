/*
 * Collects data-flow analysis input for C/C++ files from a clangd-based language service, merges
 * it into one OCDFAInput and runs a project-wide summary analysis on it. In batch mode with a
 * stateless indexer, the public getDFAInput starts requests for all files at once and joins them
 * through futures. Otherwise it walks the files one by one through the private per-file
 * getDFAInput. The results from both paths are merged by DfaInputBuilder, and callers then pass
 * the built input to computeDFA. That method configures the options, builds a call graph, prepares
 * per-function tuples for each path-sensitivity mode and hands them all to a DfaSummarySession.
 */
package com.jetbrains.cidr.lang.dfa;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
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
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.DFARawTuple;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.dfa.statistics.DfaStatisticsMeasurement;
import com.jetbrains.cidr.lang.inspections.dfa.OCDFAInspectionConfigUtil;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, including the nested builder, so the class is used only through its
 * static entry points.
 */
public abstract class OCDFAInspectionBaseRunner {
  protected static final Logger LOG = Logger.getInstance(OCDFAInspectionBaseRunner.class.getName());

  public static final Key<ProblemsHolder> TEST_PROBLEMS_HOLDER = Key.create("TEST_PROBLEMS_HOLDER");
  public static final Key<List<VirtualFile>> TEST_SCOPE = Key.create("TEST_SCOPE");
  public static final Key<String> GENERATE_IR = Key.create("GENERATE_IR");

  /**
   * Returns the parsed tuples of one file paired with a map from attributes to IR locations, or
   * null on any handled failure. The indexer branch receives its result through a callback. It
   * returns whatever that callback stored in the Ref by the time getDfaInput returns, and null if
   * nothing was stored.
   */
  private static @Nullable Pair<List<DfaTuple>, Map<Attribute, IrLocation>> getDFAInput(@NotNull VirtualFile file,
                                                                                        boolean isBatchMode,
                                                                                        ClangLanguageService languageService) {
    if (isBatchMode && languageService.isIndexer()) {
      ClangdIndexerService indexer = (ClangdIndexerService)languageService;
      ClangUrlConverter urlConverter = languageService.getUrlConverter();
      Ref<Pair<List<DfaTuple>, Map<Attribute, IrLocation>>> parsedTuples = Ref.create();

      // The indexer's options for this file are read inside a read action before the request is
      // made.
      var dfaOptions = ReadAction.compute(() -> indexer.getClangIdeFacade().getDFAOptions(indexer.getContext().getProject(), file));
      indexer.getDfaInput(file, dfaOptions, tuplesFuture -> {
        try {
          Stream<DFARawTuple> tuplesStream = tuplesFuture.waitForResult();
          // A null stream leaves the Ref empty, so the caller gets null for this file.
          if (tuplesStream == null) return;

          parsedTuples.set(DFATuplesParserKt.parseDFATuples(tuplesStream.collect(Collectors.toList()), urlConverter));
        }
        catch (ExecutionException e1) {
          ClangUtils.logServerException(LOG, e1.getMessage(), e1);
        }
        catch (Exception ex) {
          // Control-flow exceptions such as cancellation are rethrown so they propagate, and only
          // other failures are logged as errors.
          if (ex instanceof ControlFlowException) {
            ExceptionUtil.rethrow(ex);
          }
          else {
            LOG.error(ex);
          }
        }
      });
      return parsedTuples.get();
    }

    // The start time feeds the duration logged in the finally block, which runs on every exit,
    // including exceptions and early nulls.
    long timeStart = System.currentTimeMillis();
    ClangUrlConverter urlConverter = languageService.getUrlConverter();
    try {
      return languageService.computeWithOpenedAndParsed(file, response -> {
        if (response == null) return null;

        CompletableFuture<Supplier<List<DFARawTuple>>> dfaInputFuture = response.getDFAInput();

        ClangUtils.warnClangd(LOG, "Starting clangd DFA: " + file.getName());
        // Waits with no practical timeout (Long.MAX_VALUE), but the wait still reacts to
        // cancellation and write actions. A null result means no input, so the file contributes
        // nothing.
        Supplier<List<DFARawTuple>> result = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(dfaInputFuture, Long.MAX_VALUE, "dfaInput");
        if (result == null) return null;

        // The original and compressed byte sizes are used only for the log line below.
        int origDFAUsageInBytes = ClangParseResponse.getOriginalDFAMemoryUsage(dfaInputFuture);
        int compressedDFAUsageInBytes = ClangParseResponse.getCompressedDFAMemoryUsage(dfaInputFuture);
        ClangUtils.warnClangd(LOG, "Received " + ClangUtils.renderHumanReadableSize(origDFAUsageInBytes) + " (compressed to " +
                                   ClangUtils.renderHumanReadableSize(compressedDFAUsageInBytes) + ") DFA inputs");

        return DFATuplesParserKt.parseDFATuples(result.get(), urlConverter);
      });
    }
    catch (CancellationException e) {
      // A CancellationException that is also a ControlFlowException is rethrown unchanged. Any
      // other cancellation came from the service, so it is logged and the file yields null.
      if (e instanceof ControlFlowException) {
        throw e;
      }
      ClangUtils.warnClangd(LOG, "clangd DFA cancelled by service: " + e.getMessage());
      return null;
    }
    catch (TimeoutException e) {
      ClangUtils.warnClangd(LOG, "clangd DFA timeout: " + file.getName());
      return null;
    }
    catch (ExecutionException e) {
      ClangUtils.logServerException(LOG, e.getMessage(), e);
      return null;
    }
    catch (Exception e) {
      if (e instanceof ControlFlowException) {
        ExceptionUtil.rethrow(e);
      }
      ClangUtils.warnClangd(LOG, e);
      return null;
    }
    finally {
      long timeEnd = System.currentTimeMillis();
      ClangUtils.warnClangd(LOG, "clangd DFA input builder finished: " + file.getName() + " - " + ((timeEnd - timeStart) / 1e3) + " sec");
    }
  }

  /**
   * Same as the full overload, with no benchmark runner registered.
   */
  public static @Nullable DfaAnalysisRmlResult computeDFA(@NotNull OCDFAInput dfaInput,
                                                          Project project,
                                                          long timeLimit,
                                                          long perFunctionTimeLimit,
                                                          int maxTasksPerTime,
                                                          RMLOptions options,
                                                          @Nullable VirtualFile file) {
    return computeDFA(dfaInput, project, timeLimit, perFunctionTimeLimit, maxTasksPerTime, options, null, file);
  }

  /**
   * Writes the time limits, the task limit and the logging flag into the caller's options object,
   * so that object is changed by the call. The options are used to create the session, which is
   * then registered for debugging. After that, global and predefined tuples, the call graph and
   * the per-function tuples are built and passed to runDfaForProject.
   */
  public static @Nullable DfaAnalysisRmlResult computeDFA(@NotNull OCDFAInput dfaInput,
                                                          Project project,
                                                          long timeLimit,
                                                          long perFunctionTimeLimit,
                                                          int maxTasksPerTime,
                                                          RMLOptions options,
                                                          @Nullable DfaMeasurementRunner benchmarkRunner,
                                                          @Nullable VirtualFile file) {
    long start = System.currentTimeMillis();
    DfaDebugProvider debugProvider = DfaDebugProvider.Companion.getInstance(OCLanguage.getInstance());

    options.set(AnalysisOptions.INSTANCE.getAnalysisTimeLimitMs(), timeLimit);
    options.set(AnalysisOptions.INSTANCE.getFunctionEvaluationTimeLimitMs(), perFunctionTimeLimit);
    // -1 selects the option's default value. Any other value is stored as given.
    if (maxTasksPerTime == -1) {
      maxTasksPerTime = AnalysisOptions.INSTANCE.getMaxTasksPerTime().getDefaultValue();
    }
    options.set(AnalysisOptions.INSTANCE.getMaxTasksPerTime(), maxTasksPerTime);
    options.set(AnalysisOptions.INSTANCE.getEnableLogging(), debugProvider.getLogEnabled());
    // Without a file, providers are kept in disk storage
    if (file == null) {
      options.set(AnalysisOptions.INSTANCE.getUseDiskProvidersStorage(), true);
    }

    DfaSummarySession session = DfaSessionProvider.Companion.getInstance().createSummarySession(
      OCSourceGliderService.getInstance().getDescription(),
      options
    );
    DfaSessionDebugRegistrar.Companion.getInstance().registerSession(session, OCLanguage.getInstance(), project);

    // Statistics are collected only when a file is given and the registry flag is on. hasErrors is
    // true if any function tuple has the relation "HasErrors".
    if (file != null && Registry.is("cidr.inspection.dfa.enable.fus")) {
      DfaStatisticsMeasurement statisticsMeasurement = new DfaStatisticsMeasurement(maxTasksPerTime, file);
      statisticsMeasurement.setHasErrors(ContainerUtil.exists(dfaInput.getAllFunctionTuples().values(),
                                                              tuple -> tuple.getRelation().equals("HasErrors")));
      session.registerMeasurement(statisticsMeasurement);
    }

    if (benchmarkRunner != null) {
      session.registerMeasurement(benchmarkRunner);
    }

    List<DfaTuple> globalTuples = OCContextSensitiveBuilder.Companion.getGlobalTuples(dfaInput.getCommonTuples());
    List<DfaTuple> predefinedTuples = OCContextSensitiveBuilder.Companion.getPredefinedTuples();
    // Only the nodes of this graph, which is built from the common tuples, get entries in the
    // functions map. Function tuples whose function is not a graph node are never analysed.
    Graph<Attribute> callGraph = OCContextSensitiveBuilder.Companion.buildCallGraph(dfaInput.getCommonTuples());

    Map<IrFunctionID, Map<PathSensitiveMode, List<DfaTuple>>> functions = new HashMap<>();
    for (Attribute function : callGraph.nodes()) {
      // Null graph nodes are skipped, since an IrFunctionID is built from each node.
      if (function == null) continue;
      functions.put(new IrFunctionID(function), preprocessTuples(function, dfaInput.getFunctionTuples(function).stream().toList()));
    }


    DfaAnalysisRmlResult result = session.runDfaForProject(
      functions,
      globalTuples,
      predefinedTuples,
      callGraph,
      dfaInput.getLocations()
    );
    if (debugProvider.getLogEnabled()) {
      LOG.warn("DFA finished in " + FormatHelperKt.formatDuration(System.currentTimeMillis() - start) +
               "; total files size: " + FormatHelperKt.formatMemorySize(dfaInput.getFilesSize()));
    }
    return result;
  }

  /**
   * Builds one tuple list per PathSensitiveMode. It passes true to the builder only for
   * PathSensitive, and omits a mode when the builder returns null, so the map can have fewer
   * entries than there are modes. The Cancellation hook delegates to ProgressManager, so a
   * cancelled progress can stop the builder.
   */
  private static Map<PathSensitiveMode, List<DfaTuple>> preprocessTuples(Attribute function, List<DfaTuple> tuples) {
    Map<PathSensitiveMode, List<DfaTuple>> result = new HashMap<>();
    OCContextSensitiveBuilder builder = new OCContextSensitiveBuilder(function, tuples, new Cancellation() {
      @Override
      public void checkCancelled() throws CancellationException {
        ProgressManager.checkCanceled();
      }
    });
    for (PathSensitiveMode mode : PathSensitiveMode.getEntries()) {
      List<DfaTuple> list = builder.getTuples(mode == PathSensitiveMode.PathSensitive);
      if (list != null) {
        result.put(mode, list);
      }
    }

    return result;
  }

  /**
   * @return null if no language service is available or the batch computation of DFA input has failed
   */
  public static @Nullable OCDFAInput getDFAInput(@NotNull List<VirtualFile> files, Project project, boolean isBatchMode) {
    // Throws NullPointerException if the project has no provider. The null return documented above
    // covers only a missing language service.
    ClangLanguageServiceProvider provider = Objects.requireNonNull(ClangLanguageServiceProvider.getProvider(project));
    // Batch mode prefers the stateless indexer and falls back to the regular service when no
    // indexer is available.
    ClangLanguageService languageService = isBatchMode ? provider.getOrStartStatelessIndexer() : provider.getOrStart();

    if (isBatchMode && languageService == null) {
      languageService = provider.getOrStart();
    }

    if (languageService == null) {
      return null;
    }

    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();

    // These parameters are used in both batch paths: they are passed to the indexer requests, or
    // stored on the project for the per-file path.
    var batchModeClangParams = new ClionClangDFAConfigParams(
      OCDFAInspectionConfigUtil.isInspectHeaderFunctionsMode(null),
      -1
    );
    if (isBatchMode && languageService.isIndexer()) {
      ClangdIndexerService indexer = (ClangdIndexerService)languageService;
      ClangUrlConverter urlConverter = languageService.getUrlConverter();
      DfaInputBuilder builder = new DfaInputBuilder();

      AtomicInteger processedFiles = new AtomicInteger(0);
      // Files are zipped by position with the futures returned for them. Each future parses its
      // stream, updates progress and adds the result to the shared builder. The synchronized block
      // is needed because these callbacks can run on different threads. Since callbacks run in
      // completion order, the builder's rule that the first file wins for a function follows
      // completion order here, not list order.
      List<CompletableFuture<Void>> futures = ContainerUtil.map(
        ContainerUtil.zip(files, indexer.getDfaInput(files, batchModeClangParams)),
        pair -> {
          VirtualFile file = pair.first;
          CompletableFuture<@Nullable Stream<DFARawTuple>> resultFuture = pair.second;
          return resultFuture.thenApply(tuples -> tuples != null ?
                                                  DFATuplesParserKt.parseDFATuples(tuples.collect(Collectors.toList()),
                                                                                   urlConverter) :
                                                  null)
            .thenAccept(input -> {
              indicator.setText(OCInspectionsBundle.message("dfa.message.preparing", file.getName()));
              // This stage fills at most one third of the progress bar: with 10 files, the fifth
              // completed future sets the fraction to 5/30, about 0.17.
              indicator.setFraction((double)processedFiles.incrementAndGet() / (files.size() * 3));
              if (input != null) {
                synchronized (builder) {
                  builder.addInput(input, file);
                }
              }
            });
        });

      // An ExecutionException from any future discards the whole batch and returns null, even if
      // other files succeeded.
      try {
        for (CompletableFuture<Void> future : futures) {
          CidrConcurrentUtilsKt.waitCancelAware(future, "get dfa input");
        }
      }
      catch (ExecutionException e) {
        return null;
      }
      finally {
        // If the loop exits early, for example through cancellation, futures that are still
        // pending trigger a CANCEL command to the indexer.
        if (ContainerUtil.exists(futures, future -> !future.isDone())) {
          indexer.executeCommand(ClangIndexerCommand.Companion.getCANCEL());
        }
      }
      return builder.build();
    }

    DfaInputBuilder builder = new DfaInputBuilder();
    try {
      // The config is stored on the project only for the duration of the loop and cleared in the
      // finally block, even if a file fails or the run is cancelled.
      if (isBatchMode) {
        project.putUserData(ClangIdeFacade.CLANG_DFA_CONFIG, Optional.of(batchModeClangParams));
      }

      for (int i = 0; i < files.size(); i++) {
        VirtualFile file = files.get(i);
        Pair<List<DfaTuple>, Map<Attribute, IrLocation>> curInput = getDFAInput(file, isBatchMode, languageService);

        indicator.setText(OCInspectionsBundle.message("dfa.message.preparing", file.getName()));
        // The fraction uses the index before the file is added: with 4 files, the third one (i =
        // 2) sets it to 2/12.
        indicator.setFraction((double)i / (files.size() * 3));
        // Cancellation is checked after each file's input is fetched and before it is merged, so a
        // cancelled run drops that file's input.
        indicator.checkCanceled();
        builder.addInput(curInput, file);
      }
    }
    finally {
      if (isBatchMode) {
        project.putUserData(ClangIdeFacade.CLANG_DFA_CONFIG, null);
      }
    }

    return builder.build();
  }

  /**
   * Merges per-file inputs. Tuples without a function go to commonTuples, and tuples with one are
   * grouped by function. A function is taken only from the first file that supplies it.
   */
  private static class DfaInputBuilder {
    private final MultiMap<Attribute, DfaTuple> functionTuples = new MultiMap<>();
    private final List<DfaTuple> commonTuples = new ArrayList<>();
    private final Set<Attribute> processedFunctions = new HashSet<>();
    private final Map<Attribute, IrLocation> locations = new HashMap<>();

    /**
     * Sum of the on-disk sizes of the files whose input was not null. It is reported as the total
     * files size in the computeDFA log.
     */
    long totalSize = 0L;

    public void addInput(@Nullable Pair<List<DfaTuple>, Map<Attribute, IrLocation>> input, VirtualFile file) {
      if (input == null) return;

      Set<Attribute> curFunctions = new HashSet<>();

      // File.length gives 0 for a path that does not exist on disk, so such files add nothing to
      // the total.
      totalSize += new File(file.getPath()).length();
      // Locations from later files overwrite earlier entries that have the same attribute key.
      locations.putAll(input.component2());

      for (DfaTuple tuple : input.component1()) {
        Attribute function = tuple.getFunction();
        if (function != null && processedFunctions.contains(function)) {
          // Functions already taken from an earlier file are skipped
          continue;
        }
        // Functions are recorded per file and added to processedFunctions only after the loop. All
        // tuples of one function from the same file are therefore kept. For example, if files A
        // and B both define f, A's tuples for f are kept and B's are skipped.
        curFunctions.add(function);

        if (function == null) {
          commonTuples.add(tuple);
        }
        else {
          functionTuples.putValue(function, tuple);
        }
      }
      processedFunctions.addAll(curFunctions);
    }

    public OCDFAInput build() {
      return new OCDFAInput(functionTuples, commonTuples, locations, totalSize);
    }
  }
}

/*
 * Runs a C/C++ program under Valgrind when the runner id is "ValgrindRunner", then gathers
 * Valgrind's output files into a memory-profile tree shown next to the console. patchCommandLine
 * rewrites the command line and creates a fresh output directory. patchCommandLineState creates
 * the tree data model and output panel. attachToProcess reads back all three values and needs both
 * patch methods to have stored them for the same launch, in the same store. Local runs feed output
 * to the tree while files are written; remote runs read the whole directory once the process ends,
 * and both paths then load the raw files as export content and mark the tree ready.
 */
package com.jetbrains.cidr.cpp.valgrind;

import com.intellij.cidr.profiling.valgrind.ValgrindConfigurable;
import com.intellij.cidr.profiling.valgrind.ValgrindSettings;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.CLionExecutionBundle;
import com.jetbrains.cidr.cpp.CLionProfilingBundle;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileConsoleViewWrapper;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileFileReader;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileFileWatcher;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileUtil;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTree;
import com.jetbrains.cidr.cpp.profiling.ui.MemoryProfileOutputPanel;
import com.jetbrains.cidr.cpp.sanitizers.SanitizersUtil;
import com.jetbrains.cidr.execution.CidrConsoleBuilder;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionBase;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.HostMachine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValgrindConfigurationExtension extends CidrRunConfigurationExtensionBase {
  /**
   * Holds the temporary directory that receives Valgrind's output files; written in
   * patchCommandLine and read in attachToProcess.
   */
  public static final Key<Path> OUTPUT_DIRECTORY_KEY = Key.create("valgrind.output_directory_key");
  /**
   * Written in patchCommandLineState and read in attachToProcess, where every output consumer
   * feeds this one model.
   */
  public static final Key<MemoryProfileTreeDataModel> DATA_MODEL_KEY = Key.create("valgrind.data_model_key");
  public static final Key<MemoryProfileOutputPanel> OUTPUT_PANEL_KEY = Key.create("valgrind.output_panel_key");
  /**
   * When this flag on the configuration is exactly Boolean.TRUE, per-launch values are kept on the
   * run configuration instead of the extension context.
   */
  public static final Key<Boolean> STORE_DATA_IN_RUN_CONFIGURATION = Key.create("valgrind.store_data_in_run_configuration");

  @Override
  public boolean isApplicableFor(@NotNull CidrRunConfiguration configuration) {
    return isApplicableForConfiguration(configuration);
  }

  /**
   * Excludes configurations by a substring match on their runtime class name, so any class whose
   * qualified name contains either text is excluded.
   */
  public static boolean isApplicableForConfiguration(@NotNull RunProfile configuration) {
    return !configuration.getClass().getName().contains("GdbServerRunConfiguration") &&
           !configuration.getClass().getName().contains("CidrCoreDumpRunConfiguration");
  }

  /**
   * Every applicable configuration is enabled, whatever the environment or runner settings.
   */
  @Override
  public boolean isEnabledFor(@NotNull CidrRunConfiguration applicableConfiguration,
                              @NotNull CidrToolEnvironment environment,
                              @Nullable RunnerSettings runnerSettings) {
    return true;
  }

  @Override
  public void patchCommandLine(@NotNull CidrRunConfiguration configuration,
                               @Nullable RunnerSettings runnerSettings,
                               @NotNull CidrToolEnvironment environment,
                               @NotNull GeneralCommandLine cmdLine,
                               @NotNull String runnerId,
                               @NotNull ConfigurationExtensionContext context) throws ExecutionException {
    // All other runners pass through with their command line unchanged.
    if ("ValgrindRunner".equals(runnerId)) {
      HostMachine host = environment.getHostMachine();
      // The program path is converted to the environment's form first, so the existence check
      // below runs against the host machine, which may be remote.
      String programPath = environment.toEnvPath(cmdLine.getExePath());
      String valgrindPath = environment.toEnvPath(ValgrindSettings.getInstance().getValgrindPath());
      if (!Files.exists(host.getPath(programPath, new String[0]))) {
        throw new ExecutionException(CLionExecutionBundle.message("run.fileNotFound", programPath));
      }

      Project project = configuration.getProject();

      // An empty configured Valgrind path fails here too; the thrown exception carries an action
      // that opens the Valgrind settings page when its link is activated.
      if (StringUtil.isEmpty(valgrindPath) || !Files.exists(host.getPath(valgrindPath, new String[0]))) {
        throw new HyperlinkException(
          CLionProfilingBundle.message("valgrind.fileNotFound", valgrindPath),
          () -> ShowSettingsUtil.getInstance().showSettingsDialog(project, ValgrindConfigurable.class));
      }

      // Sanitizer builds only produce a warning; the launch still continues under Valgrind.
      if (SanitizersUtil.compiledWithSanitizeSwitch(configuration)) {
        MemoryProfileUtil.showNotification("Valgrind", null, CLionProfilingBundle.message("valgrind.sanitizers"),
                                           NotificationType.WARNING, project);
      }
      try {
        Path outputDirectory = generateOutputDirectory(environment);
        // Valgrind expands "%p" to the process id, so every traced process writes its own file;
        // this is why output is read as a directory of files rather than one file.
        String outputFile = FileUtil.join(outputDirectory.toString(), "valgrind_output_%p");
        String outputFilePath = environment.toEnvPath(outputFile);

        // Valgrind becomes the executable, and the program path is appended after the Valgrind
        // options; prepending keeps the original arguments last, so "app -v" becomes "valgrind
        // <options> <env path of app> -v".
        cmdLine.setExePath(valgrindPath);

        ValgrindCommandLineParametersBuilder parametersBuilder = new ValgrindCommandLineParametersBuilder();
        List<String> valgrindParameters =
          parametersBuilder.build(ValgrindSettings.getInstance().getAnalysisOptions(),
                                  getEnvSuppressionFiles(environment, project), outputFilePath);

        // If tryAppend reports failure for the trace-children option on a CTest run, the user is
        // only warned and the launch goes on.
        if (isCTestExecution(configuration) &&
            !parametersBuilder.tryAppend("--trace-children", "yes", valgrindParameters)) {
          MemoryProfileUtil.showNotification("Valgrind", null,
                                             CLionProfilingBundle.message("valgrind.ctest.invalid.trace.children.parameter"),
                                             NotificationType.WARNING, project);
        }

        valgrindParameters.add(programPath);
        cmdLine.getParametersList().prependAll(ArrayUtilRt.toStringArray(valgrindParameters));

        // Stored only after the command line is fully built; if an IOException occurs, nothing is
        // stored and the launch is aborted.
        putUserData(OUTPUT_DIRECTORY_KEY, outputDirectory, configuration, context);
      }
      catch (IOException e) {
        // Failure to create the output directory becomes an ExecutionException, which stops the
        // launch.
        throw new ExecutionException(e);
      }
    }
  }

  @Override
  public void attachToProcess(@NotNull CidrRunConfiguration configuration,
                              @NotNull ProcessHandler processHandler,
                              @NotNull CidrToolEnvironment environment,
                              @Nullable RunnerSettings runnerSettings,
                              @NotNull String runnerId,
                              @NotNull ConfigurationExtensionContext context) {
    if ("ValgrindRunner".equals(runnerId)) {
      Project project = configuration.getProject();
      // These lookups must use the same storage flag as the puts made in the patch methods, or
      // they find nothing.
      Path outputDirectory = getUserData(OUTPUT_DIRECTORY_KEY, configuration, context);
      LOG.assertTrue(outputDirectory != null, "outputDirectory is null");

      MemoryProfileTreeDataModel treeDataModel = getUserData(DATA_MODEL_KEY, configuration, context);
      LOG.assertTrue(treeDataModel != null, "treeDataModel is null");

      MemoryProfileOutputPanel outputPanel = getUserData(OUTPUT_PANEL_KEY, configuration, context);
      LOG.assertTrue(outputPanel != null, "outputPanel is null");
      MemoryProfileTree tree = outputPanel.getTree();

      // The tree shows as busy from process start until a termination handler marks its data
      // ready.
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(@NotNull ProcessEvent event) {
          MemoryProfileUtil.setTreeBusy(tree, CLionProfilingBundle.message("valgrind.progress"));
        }
      });

      if (environment.getHostMachine().isRemote()) {
        // Remote run - unload and process whole output files upon process termination
        processOutputFromRemote(treeDataModel, outputPanel, outputDirectory, processHandler, environment, project);
      } else {
        // Local - Valgrind output processor is listening for new output files and/or updates to existing ones
        processLocalOutput(treeDataModel, outputPanel, outputDirectory, processHandler, environment, project);
      }
    }
  }

  /**
   * Defers all reading until the process terminates and hands the work to
   * MemoryProfileUtil.processOutputFromRemote. Every file in the output directory gets its own
   * consumer and handler, but all of them fill the shared tree data model. The disposable is
   * registered under the project so it is also released with the project. The finally block marks
   * the tree ready and disposes the marker even when listing or reading fails.
   */
  private void processOutputFromRemote(@NotNull MemoryProfileTreeDataModel treeDataModel,
                                       @NotNull MemoryProfileOutputPanel outputPanel,
                                       @NotNull Path outputDirectory,
                                       @NotNull ProcessHandler processHandler,
                                       @NotNull CidrToolEnvironment environment,
                                       @NotNull Project project) {
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        MemoryProfileUtil.processOutputFromRemote("Valgrind", () -> {
          Disposable disposableMarker = Disposer.newDisposable();
          Disposer.register(project, disposableMarker);
          try {
            List<Path> outputFilePaths;
            // Try-with-resources closes the directory stream; the listing is collected first so
            // the stream is not left open during parsing.
            try (Stream<Path> listing = Files.list(outputDirectory)) {
              outputFilePaths = listing.collect(Collectors.toList());
            }
            // Example: a traced parent and one child yield two "valgrind_output_<pid>" files, so
            // this loop builds two consumers that write into one model.
            for (Path outputFilePath : outputFilePaths) {
              ValgrindOutputConsumer consumer = new ValgrindOutputConsumer(new ValgrindHandler(treeDataModel, environment), disposableMarker);
              MemoryProfileFileReader reader = new MemoryProfileFileReader(outputFilePath, consumer, "Valgrind");
              reader.stop();
            }
            processExportAction(outputPanel, outputDirectory);
          }
          catch (Exception e) {
            LOG.error("Cannot process Valgrind output", e);
          }
          finally {
            MemoryProfileUtil.setTreeDataReady(outputPanel.getTree());
            Disposer.dispose(disposableMarker);
          }
        }, project);
      }
    });
  }

  /**
   * Starts a watcher on the output directory at attach time, so files are consumed while Valgrind
   * writes them. The supplier makes a fresh consumer for each file, and every consumer shares the
   * one data model and disposable. On termination, the watcher is stopped before the directory is
   * read for export, and the finally block always marks the tree ready and disposes the marker.
   */
  private void processLocalOutput(@NotNull MemoryProfileTreeDataModel treeDataModel,
                                  @NotNull MemoryProfileOutputPanel outputPanel,
                                  @NotNull Path outputDirectory,
                                  @NotNull ProcessHandler processHandler,
                                  @NotNull CidrToolEnvironment environment,
                                  @NotNull Project project) {
    Disposable disposableMarker = Disposer.newDisposable();
    Disposer.register(project, disposableMarker);
    Supplier<Consumer<String>> consumerSupplier = () ->
      new ValgrindOutputConsumer(new ValgrindHandler(treeDataModel, environment), disposableMarker);

    // A refreshing lookup is used because the directory was just created on disk, and the virtual
    // file system may not know of it yet.
    VirtualFile outputDirectoryVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(outputDirectory.toFile());
    LOG.assertTrue(outputDirectoryVirtualFile != null && outputDirectoryVirtualFile.exists(),
                   "Output virtual directory is null or not found");

    MemoryProfileFileWatcher watcher =
      new MemoryProfileFileWatcher(outputDirectoryVirtualFile, consumerSupplier, "Valgrind", project, disposableMarker);
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        try {
          watcher.stop();
          processExportAction(outputPanel, outputDirectory);
        }
        finally {
          MemoryProfileUtil.setTreeDataReady(outputPanel.getTree());
          Disposer.dispose(disposableMarker);
        }
      }
    });
  }

  /**
   * Creates a separate data model and output panel for each launch, stores them for
   * attachToProcess, and swaps the console builder for one whose console wraps the original
   * console together with the panel.
   */
  @Override
  public void patchCommandLineState(@NotNull CidrRunConfiguration configuration,
                                    @Nullable RunnerSettings runnerSettings,
                                    @NotNull CidrToolEnvironment environment,
                                    @Nullable File projectBaseDir,
                                    @NotNull CommandLineState state,
                                    @NotNull String runnerId,
                                    @NotNull ConfigurationExtensionContext context) {
    if ("ValgrindRunner".equals(runnerId)) {
      Project project = configuration.getProject();

      MemoryProfileTreeDataModel treeDataModel = new MemoryProfileTreeDataModel("Valgrind", project);
      MemoryProfileOutputPanel outputPanel =
        new MemoryProfileOutputPanel(treeDataModel, "Valgrind.EditSettings", "ValgrindToolWindow.TreePopup", project);

      putUserData(DATA_MODEL_KEY, treeDataModel, configuration, context);
      putUserData(OUTPUT_PANEL_KEY, outputPanel, configuration, context);

      // The existing console is fetched before the builder is replaced, so the wrapper holds the
      // original console and does not call back into the new builder.
      ConsoleView console = state.getConsoleBuilder().getConsole();
      state.setConsoleBuilder(new CidrConsoleBuilder(project, environment, projectBaseDir == null ? (Path)null : projectBaseDir.toPath()) {
        @Override
        @NotNull
        public ConsoleView getConsole() {
          Icon icon = ValgrindExecutor.getExecutorInstance().getIcon();
          return new MemoryProfileConsoleViewWrapper("Valgrind", console, outputPanel, project, icon);
        }
      });
    }
  }

  /**
   * The random UUID suffix gives every launch its own directory on the host machine, so concurrent
   * runs do not mix their output files.
   */
  @NotNull
  private static Path generateOutputDirectory(@NotNull CidrToolEnvironment environment) throws IOException {
    @NlsSafe String valgrindOutputFilePrefix = "clion-valgrind";
    String uniqueSuffix = UUID.randomUUID().toString();
    return environment.getHostMachine().createTempDirectory(valgrindOutputFilePrefix, uniqueSuffix);
  }

  /**
   * Reads the files on the calling thread and hands the text to the panel later on the UI thread;
   * null or empty content leaves the panel's export content unchanged.
   */
  private void processExportAction(@NotNull MemoryProfileOutputPanel outputPanel, @NotNull Path outputDirectory) {
    String exportContent = getExportContent(outputDirectory);

    ApplicationManager.getApplication().invokeLater(() -> {
      if (StringUtil.isNotEmpty(exportContent)) {
        outputPanel.setExportContent(exportContent);
      }
    });
  }

  private static boolean isCTestExecution(@NotNull CidrRunConfiguration configuration) {
    return configuration.getType().getId().equals("CTestRunConfiguration");
  }

  /**
   * Concatenates every file in listing order, each followed by the platform line separator; for
   * files "a" and "b" on Linux the result is "a\nb\n". Any failure is logged and null is returned.
   */
  @Nullable
  private String getExportContent(@NotNull Path outputDirectory) {
    try {
      List<Path> filePaths;
      try (Stream<Path> listing = Files.list(outputDirectory)) {
        filePaths = listing.collect(Collectors.toList());
      }
      StringBuilder content = new StringBuilder();
      for (Path filePath : filePaths) {
        content.append(Files.readString(filePath)).append(System.lineSeparator());
      }
      return content.toString();
    }
    catch (Exception e) {
      LOG.error("Cannot load Valgrind output for Export action", e);
    }
    return null;
  }

  /**
   * Runs the preparation synchronously under a modal progress that cannot be cancelled, so the
   * command line is built only after the suppression files exist on the target.
   */
  private List<String> getEnvSuppressionFiles(@NotNull CidrToolEnvironment environment, @NotNull Project project) {
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> doGetEnvSuppressionFiles(environment),
      CLionProfilingBundle.message("valgrind.prepare.suppression.files"),
      false, // canBeCancelled
      project
    );
  }

  @NotNull
  private List<String> doGetEnvSuppressionFiles(@NotNull CidrToolEnvironment environment) {
    List<String> localSuppressionFiles = ValgrindSettings.getInstance().getSuppressionFiles();
    if (!environment.getHostMachine().isRemote()) {
      //noinspection ConstantConditions
      return localSuppressionFiles;
    }
    try {
      List<String> envSuppressionFiles = new ArrayList<>(localSuppressionFiles.size());
      for (String localSuppressionFile : localSuppressionFiles) {
        if (!FileUtil.exists(localSuppressionFile)) {
          continue;
        }
        // Every suppression file gets its own new directory, so file names cannot clash.
        Path envDirPath = environment.getHostMachine().createTempDirectory("valgrind_suppressions", null);
        Path envSuppressionFilePath = Files.createTempFile(envDirPath, "valgrind_suppression_file", null);
        Files.writeString(envSuppressionFilePath, FileUtil.loadFile(new File(localSuppressionFile)));
        envSuppressionFiles.add(environment.toEnvPath(envSuppressionFilePath.toString()));
      }
      //noinspection ConstantConditions
      return envSuppressionFiles;
    }
    catch (Exception e) {
      LOG.error("Cannot create environment suppression files", e);
      return ContainerUtil.emptyList();
    }
  }

  /**
   * The flag is compared by identity with Boolean.TRUE, so a null or false flag stores into the
   * context; getUserData applies the same test, so both sides stay consistent as long as the flag
   * does not change between them.
   */
  private static <T> void putUserData(@NotNull Key<T> key, T value,
                                      @NotNull CidrRunConfiguration configuration,
                                      @NotNull ConfigurationExtensionContext context) {
    if (configuration.getUserData(STORE_DATA_IN_RUN_CONFIGURATION) == Boolean.TRUE) {
      configuration.putUserData(key, value);
    } else {
      context.putUserData(key, value);
    }
  }

  private static <T> T getUserData(@NotNull Key<T> key,
                                   @NotNull CidrRunConfiguration configuration,
                                   @NotNull ConfigurationExtensionContext context) {
    return configuration.getUserData(STORE_DATA_IN_RUN_CONFIGURATION) == Boolean.TRUE ?
           configuration.getUserData(key) : context.getUserData(key);
  }

  /**
   * An ExecutionException whose message can hold a link. Only an ACTIVATED hyperlink event runs
   * the stored action; entered and exited events are ignored.
   */
  private static class HyperlinkException extends ExecutionException implements HyperlinkListener {
    @NotNull
    private final Runnable myHyperlinkEventRunnable;

    HyperlinkException(@NotNull @NlsContexts.DialogMessage String cause, @NotNull Runnable hyperlinkEventRunnable) {
      super(cause);
      myHyperlinkEventRunnable = hyperlinkEventRunnable;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        myHyperlinkEventRunnable.run();
      }
    }
  }
}

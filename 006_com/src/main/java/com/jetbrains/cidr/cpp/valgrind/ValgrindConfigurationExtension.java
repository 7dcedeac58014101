/*
 * Hooks Valgrind into C/C++ run configurations, acting only when the runner id is
 * "ValgrindRunner". patchCommandLineState creates a tree data model and output panel and wraps the
 * run console around them. patchCommandLine rewrites the command so Valgrind runs the program and
 * writes its reports into a fresh temporary directory. attachToProcess then watches that
 * directory, feeding reports through a Valgrind output consumer into the model, and on termination
 * stops the watcher and publishes the combined files as export content. These steps share the
 * directory, model and panel through three keys, stored on either the run configuration or the
 * extension context.
 */
package com.jetbrains.cidr.cpp.valgrind;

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
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Consumer;
import com.intellij.util.ui.StatusText;
import com.jetbrains.cidr.cpp.CLionExecutionBundle;
import com.jetbrains.cidr.cpp.CLionProfilingBundle;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileConsoleViewWrapper;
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
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValgrindConfigurationExtension extends CidrRunConfigurationExtensionBase {
  /**
   * Holds the temporary directory created in patchCommandLine; attachToProcess and
   * getExportContent read it back.
   */
  public static final Key<File> OUTPUT_DIRECTORY_KEY = Key.create("valgrind.output_directory_key");

  /**
   * Holds the tree model created in patchCommandLineState; every ValgrindHandler made in
   * attachToProcess writes into this same model.
   */
  public static final Key<MemoryProfileTreeDataModel> DATA_MODEL_KEY = Key.create("valgrind.data_model_key");

  /**
   * Holds the panel created in patchCommandLineState; attachToProcess uses its tree to show
   * progress and sets its export content.
   */
  public static final Key<MemoryProfileOutputPanel> OUTPUT_PANEL_KEY = Key.create("valgrind.output_panel_key");

  /**
   * When set to {@code TRUE} on the run configuration, the extension's user data is stored in the run configuration
   * instead of the {@link ConfigurationExtensionContext}.
   */
  public static final Key<Boolean> STORE_DATA_IN_RUN_CONFIGURATION = Key.create("valgrind.store_data_in_run_configuration");

  @Override
  public boolean isApplicableFor(@NotNull CidrRunConfiguration configuration) {
    return isApplicableForConfiguration(configuration);
  }

  /*
   * Also usable for run profiles that are not derived from CidrRunConfiguration.
   */
  public static boolean isApplicableForConfiguration(@NotNull RunProfile configuration) {
    // Matching on class name substrings rather than types means any class whose name contains
    // either string is excluded, including subclasses named that way.
    return !configuration.getClass().getName().contains("GdbServerRunConfiguration")
           && !configuration.getClass().getName().contains("CidrCoreDumpRunConfiguration");
  }

  @Override
  public boolean isEnabledFor(@NotNull CidrRunConfiguration applicableConfiguration,
                              @NotNull CidrToolEnvironment environment,
                              @Nullable RunnerSettings runnerSettings) {
    // Always enabled; each patch and attach method instead filters on the runner id.
    return true;
  }

  @Override
  public void patchCommandLine(@NotNull CidrRunConfiguration configuration,
                               @Nullable RunnerSettings runnerSettings,
                               @NotNull CidrToolEnvironment env,
                               @NotNull GeneralCommandLine cmdLine,
                               @NotNull String runnerId,
                               @NotNull ConfigurationExtensionContext context) throws ExecutionException {
    // For any other runner the command line is left unchanged.
    if (!"ValgrindRunner".equals(runnerId)) return;

    HostMachine host = env.getHostMachine();
    // Read before setExePath replaces the executable with Valgrind, since the program then becomes
    // Valgrind's last argument.
    String programPath = env.toEnvPath(cmdLine.getExePath());
    String valgrindPath = env.toEnvPath(ValgrindSettings.getInstance().getValgrindPath());
    if (!Files.exists(host.getPath(programPath))) {
      throw new ExecutionException(CLionExecutionBundle.message("run.fileNotFound", programPath));
    }
    Project project = configuration.getProject();
    // An empty or missing Valgrind path fails the run with an exception whose hyperlink opens the
    // Valgrind settings page.
    if (StringUtil.isEmpty(valgrindPath) || !Files.exists(host.getPath(valgrindPath))) {
      throw new HyperlinkException(
        CLionProfilingBundle.message("valgrind.fileNotFound", valgrindPath),
        () -> ShowSettingsUtil.getInstance().showSettingsDialog(project, ValgrindConfigurable.class)
      );
    }

    // Only warns; the run still goes ahead with sanitizers compiled in.
    boolean sanitizersUsed = SanitizersUtil.compiledWithSanitizeSwitch(configuration);
    if (sanitizersUsed) {
      MemoryProfileUtil.showNotification("Valgrind", null, CLionProfilingBundle.message("valgrind.sanitizers"),
                                         NotificationType.WARNING, project);
    }

    try {
      @NlsSafe String prefix = "clion-valgrind";
      // The random UUID keeps each run's output separate, and the final true asks for deletion on
      // JVM exit.
      File outputDirectory = FileUtil.createTempDirectory(prefix, UUID.randomUUID().toString(), true);
      // Valgrind expands %p to the process id, so each traced process writes its own file in the
      // directory.
      File outputFile = new File(outputDirectory, "valgrind_output_%p");
      // Converted to the tool environment's path form, because Valgrind resolves it in that
      // environment rather than on the IDE side.
      String outputFilePath = env.toEnvPath(outputFile.getAbsolutePath());

      cmdLine.setExePath(valgrindPath);
      ValgrindCommandLineParametersBuilder parametersBuilder = new ValgrindCommandLineParametersBuilder();
      List<String> valgrindParameters = parametersBuilder.build(outputFilePath);
      // CTest launches the tests as child processes, so children must be traced too; if the option
      // cannot be added, the user is warned and the run continues.
      if (isCTestExecution(configuration) && !parametersBuilder.tryAppend("--trace-children", "yes", valgrindParameters)) {
        MemoryProfileUtil.showNotification("Valgrind", null,
                                           CLionProfilingBundle.message("valgrind.ctest.invalid.trace.children.parameter"),
                                           NotificationType.WARNING, project);
      }

      // Example: for the command "app -v", valgrindParameters becomes "[options..., app]" and is
      // prepended, giving "valgrind options... app -v", so the program's own arguments stay last.
      valgrindParameters.add(programPath);
      cmdLine.getParametersList().prependAll(ArrayUtilRt.toStringArray(valgrindParameters));

      // Stored only after the command line is fully rewritten; an IOException before this leaves
      // no directory stored.
      putUserData(OUTPUT_DIRECTORY_KEY, outputDirectory, configuration, context);
    }
    catch (IOException e) {
      // A temp-directory IOException is wrapped so the run fails as an ExecutionException.
      throw new ExecutionException(e);
    }
  }

  @Override
  public void attachToProcess(@NotNull CidrRunConfiguration configuration,
                              @NotNull ProcessHandler processHandler,
                              @NotNull CidrToolEnvironment environment,
                              @Nullable RunnerSettings runnerSettings,
                              @NotNull String runnerId,
                              @NotNull ConfigurationExtensionContext context) {
    if (!"ValgrindRunner".equals(runnerId)) return;

    Project project = configuration.getProject();
    // The directory, model and panel must already have been stored by patchCommandLine and
    // patchCommandLineState for this configuration and context.
    File outputDirectory = getUserData(OUTPUT_DIRECTORY_KEY, configuration, context);
    LOG.assertTrue(outputDirectory != null && outputDirectory.exists());
    MemoryProfileTreeDataModel treeDataModel = getUserData(DATA_MODEL_KEY, configuration, context);
    LOG.assertTrue(treeDataModel != null);
    MemoryProfileOutputPanel outputPanel = getUserData(OUTPUT_PANEL_KEY, configuration, context);
    LOG.assertTrue(outputPanel != null);

    // The refresh makes the virtual file system see the new directory; if it is still not found,
    // no watcher or UI listeners are set up.
    VirtualFile outputDirectoryVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(outputDirectory);
    if (outputDirectoryVirtualFile == null) {
      LOG.warn("Output virtual directory is null or not found");
      return;
    }

    // Registered under the project so watcher resources are released on project close even if
    // termination never arrives; termination disposes it earlier.
    Disposable disposableMarker = Disposer.newDisposable();
    Disposer.register(project, disposableMarker);
    // Every request gets a fresh consumer with its own handler.
    Supplier<Consumer<String>> consumerSupplier = () -> new ValgrindOutputConsumer(new ValgrindHandler(treeDataModel, environment), disposableMarker);
    MemoryProfileFileWatcher watcher = new MemoryProfileFileWatcher(outputDirectoryVirtualFile, consumerSupplier, "Valgrind", project, disposableMarker);
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        try {
          LOG.debug("Valgrind process terminated: finishing");
          // The finally block releases the marker even if stopping the watcher throws.
          watcher.stop();
        }
        finally {
          Disposer.dispose(disposableMarker);
        }
      }
    });

    configureUIListeners(outputPanel, processHandler, configuration, context, project);
  }

  @Override
  public void patchCommandLineState(@NotNull CidrRunConfiguration configuration,
                                    @Nullable RunnerSettings runnerSettings,
                                    @NotNull CidrToolEnvironment environment,
                                    @Nullable File projectBaseDir,
                                    @NotNull CommandLineState state,
                                    @NotNull String runnerId,
                                    @NotNull ConfigurationExtensionContext context) {
    if (!"ValgrindRunner".equals(runnerId)) return;

    Project project = configuration.getProject();
    // A new model and panel are made per run, so results from earlier runs are not mixed in.
    MemoryProfileTreeDataModel treeDataModel = new MemoryProfileTreeDataModel("Valgrind", project);
    MemoryProfileOutputPanel outputPanel =
      new MemoryProfileOutputPanel(treeDataModel, "Valgrind.EditSettings", "ValgrindToolWindow.TreePopup", project);

    putUserData(DATA_MODEL_KEY, treeDataModel, configuration, context);
    putUserData(OUTPUT_PANEL_KEY, outputPanel, configuration, context);

    // The current console is captured before the builder is replaced, so the wrapper embeds it
    // next to the output panel.
    ConsoleView console = state.getConsoleBuilder().getConsole();
    // A null base directory is passed on as a null path.
    state.setConsoleBuilder(new CidrConsoleBuilder(project, environment, projectBaseDir == null ? null : projectBaseDir.toPath()) {
      @Override
      public @NotNull ConsoleView getConsole() {
        Icon icon = ValgrindExecutor.getExecutorInstance().getIcon();
        return new MemoryProfileConsoleViewWrapper("Valgrind", console, outputPanel, project, icon);
      }
    });
  }

  /**
   * Shows progress in the tree while the process runs and sets the export content when it terminates.
   */
  private void configureUIListeners(@NotNull MemoryProfileOutputPanel outputPanel,
                                    @NotNull ProcessHandler processHandler,
                                    @NotNull CidrRunConfiguration configuration,
                                    @NotNull ConfigurationExtensionContext context,
                                    @NotNull Project project) {
    final Application application = ApplicationManager.getApplication();
    // Queued UI updates are dropped once the project is closed or disposed.
    Condition expiredCondition = c -> !project.isOpen() || project.isDisposed();

    MemoryProfileTree tree = outputPanel.getTree();
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        // Tree changes are queued onto the UI thread; the busy indicator and progress text stay
        // until termination resets them.
        application.invokeLater(() -> {
          tree.setPaintBusy(true);
          tree.getEmptyText().setText(CLionProfilingBundle.message("valgrind.progress"));
        }, expiredCondition);
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        application.invokeLater(() -> {
          tree.setPaintBusy(false);
          tree.getEmptyText().setText(StatusText.getDefaultEmptyText());
          // Read only after termination, when all report files are written; null or empty content
          // leaves the panel's export content unchanged.
          String exportContent = getExportContent(configuration, context);
          if (StringUtil.isNotEmpty(exportContent)) {
            outputPanel.setExportContent(exportContent);
          }
        }, expiredCondition);
      }
    });
  }

  private static boolean isCTestExecution(@NotNull CidrRunConfiguration configuration) {
    // Identifies CTest runs by configuration type id, which patchCommandLine uses to request child
    // tracing.
    return configuration.getType().getId().equals("CTestRunConfiguration");
  }

  @Nullable
  private String getExportContent(@NotNull CidrRunConfiguration configuration, @NotNull ConfigurationExtensionContext context) {
    final File outputDirectory = getUserData(OUTPUT_DIRECTORY_KEY, configuration, context);
    // A missing or deleted directory yields null rather than an empty string.
    if (outputDirectory == null || !outputDirectory.exists()) return null;
    try {
      StringBuilder content = new StringBuilder();
      // listFiles returns null if the path is not a readable directory, giving null here too.
      File[] files = outputDirectory.listFiles();
      if (files == null) {
        return null;
      }
      for (File file : files) {
        // Each file is followed by the system line separator; files "a" and "b" give "a\nb\n" on
        // Unix, in the unspecified order listFiles returns.
        content.append(FileUtil.loadFile(file)).append(System.lineSeparator());
      }
      return content.toString();
    }
    catch (IOException e) {
      // One unreadable file discards the whole export, returning null.
      LOG.warn("Cannot load valgrind content for Export Action", e);
      return null;
    }
  }

  private static <T> void putUserData(@NotNull Key<T> key,
                                      T value,
                                      @NotNull CidrRunConfiguration configuration,
                                      @NotNull ConfigurationExtensionContext context) {
    // Only the Boolean.TRUE instance enables configuration storage; null or FALSE falls back to
    // the context.
    if (configuration.getUserData(STORE_DATA_IN_RUN_CONFIGURATION) == Boolean.TRUE) {
      configuration.putUserData(key, value);
    }
    else {
      context.putUserData(key, value);
    }
  }

  private static <T> T getUserData(@NotNull Key<T> key,
                                   @NotNull CidrRunConfiguration configuration,
                                   @NotNull ConfigurationExtensionContext context) {
    // Mirrors putUserData, so a value is found only if the flag had the same setting when it was
    // stored.
    return configuration.getUserData(STORE_DATA_IN_RUN_CONFIGURATION) == Boolean.TRUE ? configuration.getUserData(key) : context.getUserData(key);
  }

  /**
   * An execution failure whose message can contain a hyperlink; activating the link runs the
   * stored action.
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
      // Only clicks trigger the action; hover enter and exit events are ignored.
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        myHyperlinkEventRunnable.run();
      }
    }
  }
}

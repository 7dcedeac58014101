/*
 * Runs programs built with sanitizer switches so that their reports are collected and, optionally,
 * shown as a navigable tree. patchCommandLine creates a fresh temporary directory and sets one
 * options environment variable per sanitizer kind so reports go there. When the CLion runner and
 * visual mode apply, patchCommandLineState builds a data model and output panel and swaps in a
 * wrapping console. attachToProcess then watches the directory and parses each report into the
 * model. On termination it stops the watcher, resets the tree and may suggest installing
 * llvm-symbolizer. The three steps share state only through the ConfigurationExtensionContext keys
 * below, so they depend on being called in that order with the same context.
 */
package com.jetbrains.cidr.cpp.sanitizers;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.icons.AllIcons;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.ui.StatusText;
import com.jetbrains.cidr.cpp.CLionProfilingBundle;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.CidrExecutionUtil;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileConsoleViewWrapper;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileFileWatcher;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel;
import com.jetbrains.cidr.cpp.profiling.MemoryProfileUtil;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileError;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileProblemDescription;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTree;
import com.jetbrains.cidr.cpp.profiling.ui.MemoryProfileOutputPanel;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.execution.CidrConsoleBuilder;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionBase;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SanitizersConfigurationExtension extends CidrRunConfigurationExtensionBase {
    private static final Key<String> BINARY_EXE_PATH = Key.create("sanitizers.binary.exe.path");
    /**
     * Temporary directory that the sanitizer reports are written to; set in patchCommandLine and
     * watched in attachToProcess.
     */
    private static final Key<VirtualFile> OUTPUT_DIRECTORY = Key.create("sanitizers.output_directory");
    /**
     * Set only when the visual console is used; attachToProcess returns early if this key or the
     * panel key is absent.
     */
    private static final Key<MemoryProfileTreeDataModel> DATA_MODEL_KEY = Key.create("sanitizers.data_model");
    private static final Key<MemoryProfileOutputPanel> OUTPUT_PANEL_KEY = Key.create("sanitizers.output_panel");
    /**
     * Caches the result of compilerSupported per context, so the resolve-configuration scan runs
     * once per launch although useVisualRepresentation is asked from several methods.
     */
    private static final Key<Boolean> COMPILER_SUPPORTED_KEY = Key.create("sanitizers.compiler_supported");

    /**
     * Matched case-insensitively against file names taken from *SAN_SYMBOLIZER_PATH variables, and
     * resolved against the environment's search path.
     */
    @NlsSafe private static final String LLVM_SYMBOLIZER_BINARY_NAME = "llvm-symbolizer";

    @Override
    public boolean isApplicableFor(@NotNull CidrRunConfiguration configuration) {
        // Every configuration is offered to the extension; the real gate is isEnabledFor.
        return true;
    }

    @Override
    public boolean isEnabledFor(@NotNull CidrRunConfiguration applicableConfiguration, @NotNull CidrToolEnvironment environment, @Nullable RunnerSettings runnerSettings) {
        // Enablement depends only on whether SanitizersUtil finds a sanitize switch in the
        // configuration's build; runner settings and environment are ignored.
        return SanitizersUtil.compiledWithSanitizeSwitch(applicableConfiguration);
    }

    @Override
    public void patchCommandLine(@NotNull CidrRunConfiguration configuration,
                                 @Nullable RunnerSettings runnerSettings,
                                 @NotNull CidrToolEnvironment environment,
                                 @NotNull GeneralCommandLine cmdLine,
                                 @NotNull String runnerId,
                                 @NotNull ConfigurationExtensionContext context) {
        File outputDirectory;
        try {
            @NlsSafe String sanitizersOutputDirPrefix = "clion-sanitizers";
            // A fresh, uniquely named directory per run keeps reports of separate runs apart; the
            // final true asks FileUtil to delete it when the IDE exits.
            outputDirectory = FileUtil.createTempDirectory(sanitizersOutputDirPrefix, UUID.randomUUID().toString(), true);
        } catch (IOException e) {
            LOG.warn("Failed to create output directory: " + e.getMessage());
            // Without a directory no options are set, so the program runs with its default
            // sanitizer settings, and attachToProcess later finds no OUTPUT_DIRECTORY.
            return;
        }

        // A random path inside the directory, converted with toEnvPath so it is expressed as the
        // launched program's environment sees it, then handed to the options builder as the output
        // location.
        File outputFilePathPrefix = new File(outputDirectory, UUID.randomUUID().toString());

        boolean useVisualRepresentation = useVisualRepresentation(configuration, context);

        SanitizersUsageTriggerCollector.trigger(useVisualRepresentation);

        SanitizersOptionsBuilder optionsBuilder = new SanitizersOptionsBuilder(SanitizersSettings.getInstance().getSanitizersFlags(), useVisualRepresentation);
        // Each sanitizer kind in the map becomes one environment variable named by getOptionsName
        // and holding that kind's option string.
        Map<SanitizersKind, String> options = optionsBuilder.getOptions(environment.toEnvPath(outputFilePathPrefix.getAbsolutePath()));

        for (Map.Entry<SanitizersKind, String> entry : options.entrySet()) {
            cmdLine.withEnvironment(entry.getKey().getOptionsName(), entry.getValue());
        }

        context.putUserData(BINARY_EXE_PATH, environment.toEnvPath(cmdLine.getExePath()));

        // findFileByIoFile may return null for a directory the virtual file system does not know
        // yet; attachToProcess then logs a warning and skips watching.
        VirtualFile outputDirectoryVirtualFile = LocalFileSystem.getInstance().findFileByIoFile(outputDirectory);
        context.putUserData(OUTPUT_DIRECTORY, outputDirectoryVirtualFile);
    }

    @Override
    public void patchCommandLineState(@NotNull CidrRunConfiguration configuration,
                                      @Nullable RunnerSettings runnerSettings,
                                      @NotNull CidrToolEnvironment environment,
                                      @Nullable File projectBaseDir,
                                      @NotNull CommandLineState state,
                                      @NotNull String runnerId,
                                      @NotNull ConfigurationExtensionContext context) {
        // Only the runner with id CPPAppRunner gets the custom console; other runners keep their
        // own.
        if (isCLionRunner(runnerId) && useVisualRepresentation(configuration, context)) {
            // Set custom console and tree for improving usability
            final String tabTitle = CLionProfilingBundle.message("sanitizers.tabTitle");
            Project project = configuration.getProject();

            MemoryProfileTreeDataModel dataModel = new MemoryProfileTreeDataModel(tabTitle, project);
            // Stored in the context because attachToProcess, called later for the same launch,
            // feeds this model and drives the panel's tree.
            context.putUserData(DATA_MODEL_KEY, dataModel);

            MemoryProfileOutputPanel outputPanel = new MemoryProfileOutputPanel(dataModel, "Sanitizers.EditSettings", "SanitizersToolWindow.TreePopup", project);
            context.putUserData(OUTPUT_PANEL_KEY, outputPanel);

            Icon icon = AllIcons.Actions.StartMemoryProfile;

            // The current console is captured before the builder is replaced, so the wrapper can
            // enclose it together with the output panel.
            ConsoleView console = state.getConsoleBuilder().getConsole();
            // A null projectBaseDir is passed on to the builder as a null path.
            state.setConsoleBuilder(new CidrConsoleBuilder(project, environment, projectBaseDir == null ? null : projectBaseDir.toPath()) {
                @Override
                protected @NotNull ConsoleView createConsole() {
                    return new MemoryProfileConsoleViewWrapper(tabTitle, console, outputPanel, project, icon);
                }
            });
        }
    }

    @Override
    public void attachToProcess(@NotNull CidrRunConfiguration configuration,
                                @NotNull ProcessHandler handler,
                                @NotNull CidrToolEnvironment environment,
                                @Nullable RunnerSettings runnerSettings,
                                @NotNull String runnerId,
                                @NotNull ConfigurationExtensionContext context) {
        // Same condition as in patchCommandLineState, so the three keys should be set; the null
        // check covers a failed temp directory or a null virtual file lookup.
        if (isCLionRunner(runnerId) && useVisualRepresentation(configuration, context)) {
            MemoryProfileTreeDataModel dataModel = context.getUserData(DATA_MODEL_KEY);
            MemoryProfileOutputPanel outputPanel = context.getUserData(OUTPUT_PANEL_KEY);
            VirtualFile outputDirectory = context.getUserData(OUTPUT_DIRECTORY);
            if (dataModel == null || outputPanel == null || outputDirectory == null) {
                LOG.warn("Failed to retrieve required data from configuration context");
                return;
            }

            Project project = configuration.getProject();
            File workingDirectory = getWorkingDirectory(project);
            MemoryProfileTree tree = outputPanel.getTree();
            // A supplier rather than a single consumer, so the watcher can obtain new
            // SanitizerOutputConsumer instances; each one writes into the same data model.
            Supplier<Consumer<String>> consumerSupplier = () -> new SanitizerOutputConsumer(dataModel, environment, workingDirectory, project);
            // Disposed when the process terminates; registered under the project as parent
            final Disposable disposableMarker = Disposer.newDisposable();
            Disposer.register(project, disposableMarker);
            // The watcher is handed disposableMarker, which is disposed once the process ends or
            // together with the project.
            MemoryProfileFileWatcher watcher = new MemoryProfileFileWatcher(outputDirectory, consumerSupplier,
                    CLionProfilingBundle.message("sanitizers.tabTitle"), project, disposableMarker);

            handler.addProcessListener(new ProcessAdapter() {
                @Override
                public void startNotified(@NotNull ProcessEvent event) {
                    // Marks the tree busy with a progress text while the program runs.
                    changeTreeStatus(tree, true, CLionProfilingBundle.message("sanitizers.progress"));
                }

                @Override
                public void processTerminated(@NotNull ProcessEvent event) {
                    try {
                        watcher.stop();
                        changeTreeStatus(tree, false, StatusText.getDefaultEmptyText());
                        // Deferred to the event dispatch thread; the hint inspects the errors
                        // collected into the data model during the run.
                        ApplicationManager.getApplication().invokeLater(() -> showLLVMSymbolizerHint(dataModel, configuration, environment));
                        // Only in internal mode is the directory path logged, so its reports can
                        // be inspected by hand.
                        if (isDebugAllowed()) {
                            LOG.info("Sanitizers output preserved in: " + outputDirectory.getPath());
                        }
                    } finally {
                        // In finally so the marker is disposed even if stopping the watcher or
                        // scheduling UI work throws.
                        Disposer.dispose(disposableMarker);
                    }
                }
            });
        }
    }

    @Nullable
    private File getWorkingDirectory(@NotNull Project project) {
        // Uses the project's currently selected CMake build and run pair, not the configuration
        // being launched; a null result leaves the output consumer without a working directory.
        CMakeAppRunConfiguration.BuildAndRunConfigurations buildAndRunConfigurations = CMakeAppRunConfiguration.getSelectedBuildAndRunConfigurations(project);
        if (buildAndRunConfigurations == null) {
            LOG.warn("Cannot set working directory, since buildAndRunConfigurations not found");
            return null;
        }
        return buildAndRunConfigurations.getRunConfiguration().getConfigurationGenerationDir();
    }

    private void showLLVMSymbolizerHint(MemoryProfileTreeDataModel model,
                                        @NotNull CidrRunConfiguration configuration,
                                        @NotNull CidrToolEnvironment environment) {
        List<MemoryProfileError> errors = model.getErrors();
        // Only Clang-based compilers, clang or clang-cl, get the hint.
        boolean isClangCompiler = CidrExecutionUtil.compilerUsed(configuration, ClangCompilerKind.INSTANCE)
                || CidrExecutionUtil.compilerUsed(configuration, ClangClCompilerKind.INSTANCE);
        // All three must hold; e.g. two errors whose frames all lack navigation data, on a local
        // host with no usable llvm-symbolizer, produce the notification.
        if (isClangCompiler && isNoNavigation(errors) && !isLLVMSymbolizerFound(environment)) {
            MemoryProfileUtil.showNotification(CLionProfilingBundle.message("sanitizers.tabTitle"),
                    CLionProfilingBundle.message("sanitizers.llvmSymbolizer.notification.title"),
                    CLionProfilingBundle.message("sanitizers.llvmSymbolizer.notification.text"),
                    NotificationType.INFORMATION, configuration.getProject());
        }
    }

    private static void changeTreeStatus(@NotNull MemoryProfileTree tree, boolean isBusy, @NotNull @Nls String emptyText) {
        // Posted to the event dispatch thread because it is called from process listener
        // callbacks, which may run on other threads.
        ApplicationManager.getApplication().invokeLater(() -> {
            tree.setPaintBusy(isBusy);
            tree.getEmptyText().setText(emptyText);
        });
    }

    private static boolean isCLionRunner(@NotNull String runnerId) {
        return "CPPAppRunner".equals(runnerId);
    }

    private static boolean useVisualRepresentation(@NotNull CidrRunConfiguration configuration, @NotNull ConfigurationExtensionContext context) {
        // compiler support is computed once and cached in the context
        Boolean compilerSupported = context.getUserData(COMPILER_SUPPORTED_KEY);
        if (compilerSupported == null) {
            compilerSupported = compilerSupported(configuration);
            context.putUserData(COMPILER_SUPPORTED_KEY, compilerSupported);
        }

        // Both the user setting and the cached compiler support must be true.
        return SanitizersSettings.getInstance().isUseVisualRepresentation() && compilerSupported == Boolean.TRUE;
    }

    private static boolean compilerSupported(@NotNull CidrRunConfiguration applicableConfiguration) {
        // Resolution uses the project's active execution target, which may differ from the target
        // of another pending launch.
        ExecutionTarget target = ExecutionTargetManager.getInstance(applicableConfiguration.getProject()).getActiveTarget();
        OCResolveConfiguration resolveConfiguration = applicableConfiguration.getResolveConfiguration(target);
        if (resolveConfiguration != null) {
            // Scans C language kinds in values() order and returns the answer for the first kind
            // whose settings have switches and a known compiler kind; later kinds are never
            // examined even if they would answer differently.
            for (OCLanguageKind languageKind : CLanguageKind.values()) {
                OCCompilerSettings compilerSettings = resolveConfiguration.getCompilerSettings(languageKind);

                if (compilerSettings.getCompilerSwitches() == null) {
                    continue;
                }

                OCCompilerKind compilerKind = compilerSettings.getCompilerKind();
                if (compilerKind != null) {
                    return SanitizersUtil.compilerSupported(resolveConfiguration, languageKind, compilerKind);
                }
            }
        }
        // No resolve configuration, or no kind with both switches and a compiler kind, counts as
        // unsupported.
        return false;
    }

    private boolean isLLVMSymbolizerFound(@NotNull CidrToolEnvironment environment) {
        if (environment.getHostMachine().isRemote()) {
            // binary paths are not resolved on remote hosts, just skip it
            return true;
        }

        // check environment first
        Predicate<Map.Entry<String, String>> llvmSymbolizerPathOptionFilter = entry ->
                StringUtil.containsIgnoreCase(entry.getKey(), "SAN_SYMBOLIZER_PATH");

        // The name filter keeps variables whose names contain SAN_SYMBOLIZER_PATH; such a variable
        // counts only if its value is non-empty and names an existing executable file whose name
        // contains llvm-symbolizer, e.g. ASAN_SYMBOLIZER_PATH=/usr/bin/llvm-symbolizer-14 passes
        // when that file is executable.
        Predicate<Map.Entry<String, String>> llvmSymbolizerEnvironmentExistenceFilter = entry -> {
            var value = entry.getValue();
            if (StringUtil.isEmpty(value)) return false;
            var binary = new File(value);
            return binary.exists() && binary.canExecute()
                    && StringUtil.containsIgnoreCase(binary.getName(), LLVM_SYMBOLIZER_BINARY_NAME);
        };

        // Reads the IDE process environment, not the environment configured for the launched
        // program.
        boolean hasEnvironmentVariableWithLLVMSymbolizerPath = EnvironmentUtil.getEnvironmentMap().entrySet().stream()
                .filter(llvmSymbolizerPathOptionFilter)
                .anyMatch(llvmSymbolizerEnvironmentExistenceFilter);

        if (hasEnvironmentVariableWithLLVMSymbolizerPath) {
            return true;
        }

        // For other environment types no path lookup is done here, so the symbolizer is assumed
        // present and no hint appears.
        if (!(environment instanceof CPPEnvironment)) {
            return true;
        }

        // maybe, we have `llvm-symbolizer` in the system path
        try {
            // Resolved with a null base path; found only if a non-empty path comes back and it
            // resolves to an executable.
            var pathResult = ((CPPEnvironment) environment).resolveEnvPathToLocalExecutable((Path) null, LLVM_SYMBOLIZER_BINARY_NAME);
            return StringUtil.isNotEmpty(pathResult.path) && pathResult.isResolvedToExecutable;
        } catch (ExecutionException e) {
            LOG.warn("Failed to resolve llvm-symbolizer path: " + e);
            return true; // can't check it, assume it's found
        }
    }

    private static boolean isNoNavigation(@NotNull Collection<MemoryProfileError> errors) {
        // An empty error list returns false, so a clean run never triggers the hint; otherwise
        // every frame of every problem description of every error must lack navigation data, and
        // an error without descriptions passes vacuously.
        return !errors.isEmpty() && errors.stream().allMatch(error -> {
            List<MemoryProfileProblemDescription> descriptions = error.getProblemDescriptions();
            return descriptions.stream().allMatch(d -> d.getStack().getFrames().stream().allMatch(
                    frame -> MemoryProfileUtil.getNavigationData(frame) == null));
        });
    }

    private static boolean isDebugAllowed() {
        // True only when the application runs in internal mode.
        return ApplicationManager.getApplication().isInternal();
    }
}

/*
 * Helpers for the CTest integration. getInfos finds the ctest tool for a CMake configuration and
 * requires version 3.14 or later. It runs ctest in JSON listing mode in the expanded generation
 * directory and turns each parsed test into a CidrCTestProjectTestInfo, converting paths for
 * Cygwin. getCMakeListElement maps a stored test location back to a PSI element in its CMake file,
 * falling back to the project's root CMakeLists.txt. createDefaultRunConfigurationForTests adds an
 * all-tests CTest configuration at most once per project, and advertise shows a delayed balloon
 * next to the run configuration selector.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.RunConfigurationsComboBoxAction;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.MacroManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Alarm;
import com.intellij.util.DocumentUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.cmake.CMakeToolExecutableMacro;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration;
import com.jetbrains.cidr.cpp.execution.testing.ctest.json.model.v1.CTestJsonModel;
import com.jetbrains.cidr.cpp.execution.testing.ctest.json.model.v1.CTestJsonModelUtil;
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class CTestUtil {
  /**
   * Supplies the properties generator for scope elements that CTestRunConfigurationProducer
   * builds, wrapping each element in a DefaultPropertiesGenerator.
   */
  public static final Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> GENERATOR =
    element -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(element);

  static final Logger LOG = Logger.getInstance(CTestProjectTestsUpdater.class);

  private CTestUtil() {
  }

  /**
   * Looks up the test info stored under locationPath, opens its file and returns the element at
   * the first non-space character of the recorded line. If no element is found there, the whole
   * PsiFile is returned. If the info, its location, the virtual file or the PSI file is missing,
   * it falls back to CMakeLists.txt in the CMake model's project directory.
   */
  public static PsiElement getCMakeListElement(@NotNull Project project, @NotNull String locationPath) {
    CidrCTestProjectState cTestState = project.getService(CidrCTestProjectState.class);
    final CidrCTestProjectTestInfo info = cTestState.geTestInfo(locationPath);
    if (info != null) {
      CidrCTestProjectTestLocation location = info.getLocation();
      if (location != null) {
        final VirtualFile vcml = VirtualFileManager.getInstance().findFileByNioPath(location.getFilePath());
        if (vcml != null) {
          final PsiFile psiFile = PsiManager.getInstance(project).findFile(vcml);
          if (psiFile != null) {
            final Document document = psiFile.getViewProvider().getDocument();
            if (document != null) {
              int line = location.getLine();
              if (line >= document.getLineCount()) {
                line = document.getLineCount() - 1;
              }
              final int offset = DocumentUtil.getFirstNonSpaceCharOffset(document, line);
              final PsiElement at = psiFile.findElementAt(offset);
              if (at != null) {
                return at;
              }
            }
            return psiFile;
          }
        }
      }
    }
    final Path path = Paths.get(CMakeWorkspace.getInstance(project).getModelProjectDir().getAbsolutePath(), "CMakeLists.txt");
    final VirtualFile vcml = VirtualFileManager.getInstance().findFileByNioPath(path);
    return PsiManager.getInstance(project).findFile(vcml);
  }

  @NonNls
  @Contract(pure = true)
  public static @NotNull String getCTestWorkingDirectoryMacro() {
    // Expanded by MacroManager in getInfos to give the working directory ctest runs in.
    return "$CMakeCurrentLocalGenerationDir$";
  }

  /**
   * Returns null when ctest cannot be found, is older than API_MIN_CTEST_VERSION, produces no
   * output, exits with a non-zero code, reports that no tests were found or prints JSON that
   * cannot be parsed; every case except "no tests" is logged. A cancelled macro expansion is
   * rethrown as ExecutionException.
   */
  public static @Nullable List<CidrCTestProjectTestInfo> getInfos(@NotNull Project project,
                                                                  @NotNull ProgressIndicator indicator,
                                                                  @NotNull CMakeConfiguration configuration,
                                                                  @NotNull List<String> params) throws ExecutionException {
    final CMakeExecutableTool ctest = CMakeToolExecutableMacro
      .getCMakeExecutableTool(configuration, project, CMakeExecutableTool.ToolKind.CTEST);

    if (ctest == null) {
      LOG.info("Cannot update CTest project, CTest not found.");
      return null;
    }

    ToolVersion version = ctest.readToolVersion();
    // compareTo greater than zero means the minimum is above the installed version, so 3.13.x is
    // rejected while any 3.14.x or later passes; an unreadable version is rejected as well.
    if (version == null || API_MIN_CTEST_VERSION.compareTo(version.versionNumber) > 0) {
      LOG.warn("Cannot update CTest project, CTest version must be at least 3.14. " +
               "Current version is " + (version == null ? "undefined" : version.versionNumber) + ".");
      return null;
    }

    final CPPEnvironment env = ctest.getEnv();

    final GeneralCommandLine commandLine;
    try {
      // With --show-only=json-v1, ctest lists the tests as JSON without running them; the caller's
      // params come after it, so they can narrow the listing.
      commandLine = new GeneralCommandLine()
        .withParameters("--show-only=json-v1")
        .withParameters(params)
        .withWorkDirectory(MacroManager.getInstance().expandSilentMacros(getCTestWorkingDirectoryMacro(), true,
                                                              SimpleDataContext.getProjectContext(project)));
    } catch (Macro.ExecutionCancelledException e) {
      throw new ExecutionException(CidrCTestBundle.message("dialog.message.error.while.path.macro.expansion"), e);
    }

    final ProcessOutput output = ctest.executeWithOutput(commandLine, indicator, -1);

    if (output == null) {
      LOG.warn(CidrCTestBundle.message("ctest.error.ctest.execution"));
      return null;
    }

    if (output.getExitCode() != 0) {
      LOG.warn(CidrCTestBundle.message("ctest.error.bad.ctest.exit.code", output.getExitCode()));
      return null;
    }

    // Both streams are checked for this text, and it ends the update quietly as "no tests" rather
    // than as an error, so nothing is logged.
    if (output.getStdout().contains(TESTS_NO_FOUND) || output.getStderr().contains(TESTS_NO_FOUND)) {
      return null;
    }

    final CTestJsonModel model = CTestJsonModelUtil.parseModel(output.getStdout());
    if (model == null) {
      LOG.warn(CidrCTestBundle.message("ctest.error.json.parsing"));
      return null;
    }

    // Every location file path goes through env.toLocalPath after its separators are made
    // system-independent, whatever the environment. A test without a location keeps a null
    // location.
    return ContainerUtil.map(CTestJsonModelUtil.getTestsInfo(model), it -> {
      CidrCTestProjectTestLocation location = it.getLocation();
      GeneralCommandLine command = it.getCommand();
      // Under Cygwin, the executable path and the working directory of the test command are
      // converted with env.toLocalPath, and the command object is changed in place before it is
      // stored in the info.
      if (env.isCygwin() && command != null) {
        command.withExePath(env.toLocalPath(command.getExePath()));

        if (command.getWorkDirectory() != null) {
          command.withWorkDirectory(
            env.toLocalPath(FileUtil.toSystemIndependentName(command.getWorkDirectory().toString())));
        }
      }

      return new CidrCTestProjectTestInfo(
        it.getTestNumber(),
        it.getTestName(),
        location == null
        ? null
        : new CidrCTestProjectTestLocation(env.toLocalPath(FileUtil.toSystemIndependentName(location.getFilePath().toString())),
                                           location.getLine()),
        command
      );
    });
  }

  /**
   * Runs at most once per project, because a project property keyed by the message id records that
   * it has run. Even then, it creates nothing if a CTest configuration already exists in
   * SUITE_TEST mode with neither a suite nor a test name set, which is the all-tests form.
   */
  static void createDefaultRunConfigurationForTests(@NotNull Project project) {
    PropertiesComponent projectProperties = PropertiesComponent.getInstance(project);
    @PropertyKey(resourceBundle = "messages.CidrCTestBundle") @NotNull String messageId = "ctest.advertisement.all.test.configuration.is.created";
    if (projectProperties.getBoolean(messageId)) {
      return;
    }
    // The flag is set before the check for an existing configuration, so later calls return early
    // even when this call creates nothing, and deleting the configuration afterwards does not
    // bring it back.
    projectProperties.setValue(messageId, true);
    RunManagerImpl runManager = (RunManagerImpl)RunManagerEx.getInstanceEx(project);

    if (runManager.getAllConfigurationsList().stream().anyMatch(conf -> {
      if (conf instanceof CMakeTestRunConfiguration && CTestAppRunConfigurationType.getInstance() == conf.getType()) {
        CidrTestRunConfigurationData<?> data = ((CMakeTestRunConfiguration)conf).getTestData();
        return data.getTestMode() == CidrTestRunConfigurationData.Mode.SUITE_TEST &&
               data.getTestSuite() == null && data.getTestName() == null;
      }
      return false;
    })) {
      return;
    }

    // The new configuration takes the localized all-tests name from the bundle, and its test data
    // are the factory's defaults.
    RunnerAndConfigurationSettings configuration = runManager
      .createConfiguration(CidrCTestBundle.message("test.defaultName.allTests"), CTestAppRunConfigurationType.getInstance().getFactory());
    runManager.addConfiguration(configuration);
  }

  /**
   * Queues the balloon on the Swing thread through an Alarm tied to the project, so it runs after
   * 500 ms in a non-modal state and is dropped if the project is disposed first. If the action is
   * not a RunConfigurationsComboBoxAction, or the button field holds no JComponent, nothing is
   * shown. The balloon points at the centre of the button, hides on an outside click and is
   * disposed with the project.
   */
  private static void advertise(@NotNull Project project, @NlsContexts.Tooltip @NotNull String advertisement) {
    Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, project);
    alarm.addRequest(() -> {
      BalloonBuilder builder = JBPopupFactory.getInstance().createBalloonBuilder(new JLabel(advertisement));
      AnAction configuration = ActionManager.getInstance().getAction("RunConfiguration");
      if (configuration instanceof RunConfigurationsComboBoxAction) {
        // the combo box button is not exposed, so it is read via reflection to anchor the balloon
        try {
          Field f = RunConfigurationsComboBoxAction.class.getDeclaredField("myButton");
          f.setAccessible(true);
          Object value = f.get(configuration);
          if (value instanceof JComponent) {
            JComponent anchor = (JComponent)value;
            Balloon balloon = builder
              .setCalloutShift(anchor.getHeight() / 2)
              .setDisposable(project)
              .setHideOnClickOutside(true).createBalloon();
            balloon.showInCenterOf(anchor);
          }
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
          // A missing or inaccessible field is only logged, and no balloon is shown.
          LOG.warn("class RunConfigurationsComboBoxAction was changed", e);
        }
      }
    }, 500, ModalityState.NON_MODAL);
  }

  /**
   * The bugfix part is -1, which is lower than any real bugfix number, so every 3.14.x release
   * passes the check in getInfos.
   */
  public static final Version API_MIN_CTEST_VERSION = new Version(3, 14, -1);
  /**
   * This is the text ctest prints when its listing matches no tests. getInfos looks for it in both
   * output streams.
   */
  @NonNls
  private static final String TESTS_NO_FOUND = "No tests were found!!!";//NON-NLS
}

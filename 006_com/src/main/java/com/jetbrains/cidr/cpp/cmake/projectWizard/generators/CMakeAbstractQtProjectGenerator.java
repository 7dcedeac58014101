/*
 * Builds the CMakeLists.txt text for Qt projects by joining five parts: a common header, an
 * optional CMAKE_PREFIX_PATH line, an include-directory line for CMake older than 3.7, a bundled
 * Qt template with its placeholders filled, and a second bundled addition on Windows. The Qt major
 * version and prefix path are mutable fields read during generation, so they must be set before
 * getCMakeFileContent runs. Subclasses widen the set of Qt modules by overriding
 * getRequiredQtLibs.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.ResourceUtil;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.cmake.projectWizard.CLionProjectWizardUtils;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeCPPProjectSettings;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.ui.CMakeQtSettingsPanel;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.ui.CMakeSettingsPanel;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cmake.completion.CMakeRecognizedCPPLanguageStandard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CMakeAbstractQtProjectGenerator extends CMakeProjectGenerator {
  @NlsSafe
  public static final String CPP_PROJECTS_GROUP_NAME = "Qt"; // NON-NLS

  /**
   * Qt major version written into the template placeholders; left at 5 it yields names such as
   * Qt5::Core.
   */
  public static final int DEFAULT_VERSION = 5;
  private int myQtVersion = DEFAULT_VERSION;
  /**
   * Empty means no CMAKE_PREFIX_PATH line is written; any other value is emitted in forward-slash
   * form inside quotes.
   */
  private String myQtCMakePrefixPath = "";

  /**
   * Requires at least major.minor at the start and ignores trailing text, so 3.10.2-rc1 matches
   * with group 3.10.2.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^([\\d]+\\.[\\d]+(?:\\.[\\d]+)*).*");

  public CMakeAbstractQtProjectGenerator() {
    // The inherited language field starts at C++14, one of the values getLanguageVersions offers.
    myLanguageVersion = CMakeRecognizedCPPLanguageStandard.CPP14.getDisplayString();
  }

  @Override
  public @NotNull String getGroupName() {
    return CPP_PROJECTS_GROUP_NAME;
  }

  @Override
  public @Nls @NotNull String getGroupDisplayName() {
    return CPP_PROJECTS_GROUP_NAME;
  }

  @Override
  public String[] getLanguageVersions() {
    return ContainerUtil.map2Array(CMakeRecognizedCPPLanguageStandard.values(), String.class, it -> it.getDisplayString());
  }

  @Nullable
  @Override
  public CMakeProjectSettings createProjectSettings() {
    return new CMakeCPPProjectSettings();
  }

  @Override
  protected CMakeSettingsPanel createSettingsPanel() {
    return new CMakeQtSettingsPanel(this);
  }

  @Override
  protected @NotNull @NonNls String getCMakeFileContent(@NotNull String projectName) {
    CPPToolchains.Toolchain toolchain = CPPToolchains.getInstance().getDefaultToolchain();
    String cmakeVersion = CLionProjectWizardUtils.getCMakeVersionUnderProgress(toolchain);
    boolean beforeCMake37 = false;
    // A null version leaves beforeCMake37 false, so no CMAKE_INCLUDE_CURRENT_DIR line is added.
    if (cmakeVersion != null) {
      ToolVersion parsed = ToolVersion.parse(cmakeVersion, VERSION_PATTERN);
      // For 3.6 the major is 3 and the minor 6, giving true; 3.10 gives false; 2.8 gives true from
      // the major check alone.
      beforeCMake37 = parsed.versionNumber.major < 3 || (parsed.versionNumber.major == 3 && parsed.versionNumber.minor < 7);
    }
    String qtSpecificPart = getQtCMakePrefixPath();
    // With version 5 and libs Core and Widgets, REQUIRED_LIBS becomes Core Widgets and
    // REQUIRED_LIBS_QUALIFIED becomes Qt5::Core Qt5::Widgets, because the join separator repeats
    // the prefix between names and the first prefix is prepended by hand.
    return CLionProjectWizardUtils.getCMakeFileHeader(projectName, getCMakeProjectSettings()) +
           (qtSpecificPart.isEmpty() ? "" : ("set(CMAKE_PREFIX_PATH \"" + PathUtil.toSystemIndependentName(qtSpecificPart) + "\")\n")) +
           (beforeCMake37 ? "set(CMAKE_INCLUDE_CURRENT_DIR ON)" : "") +
           ResourceUtil.readResourceFromFile(CMakeAbstractQtProjectGenerator.class, "projectTemplate/qt/qtWidgetsTemplate.cmake")
             .replace("{$QT_VERSION}", String.valueOf(getQtVersion()))
             .replace("{$REQUIRED_LIBS}", String.join(" ", getRequiredQtLibs()))
             .replace("{$REQUIRED_LIBS_QUALIFIED}",
                      "Qt" +
                      getQtVersion() +
                      "::" +
                      String.join(" Qt" + getQtVersion() + "::", getRequiredQtLibs())) +
           (SystemInfo.isWindows ? ResourceUtil
             .readResourceFromFile(CMakeAbstractQtProjectGenerator.class, "projectTemplate/qt/qtWidgetsTemplateWindowsAddition.cmake") : "")

      ;
  }

  /**
   * Returns a new mutable list on each call, built in an instance initializer; the base set is
   * only Core, and subclasses override to add modules.
   */
  protected List<String> getRequiredQtLibs() {
    return new ArrayList<>() {
      {
        add("Core");
      }
    };
  }

  public int getQtVersion() {
    return myQtVersion;
  }

  public void setQtVersion(int qtVersion) {
    myQtVersion = qtVersion;
  }

  public String getQtCMakePrefixPath() {
    return myQtCMakePrefixPath;
  }

  public void setQtCMakePrefixPath(String qtCMakePrefixPath) {
    this.myQtCMakePrefixPath = qtCMakePrefixPath;
  }
}

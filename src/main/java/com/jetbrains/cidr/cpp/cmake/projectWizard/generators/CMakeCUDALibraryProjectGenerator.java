/*
 * Builds a CUDA library project: a localized generator name, the CMakeLists text, and a header and
 * source pair written into the project directory. The CMake text is the shared header from
 * CLionProjectWizardUtils, then an add_library line naming library.cu and library.cuh, then the
 * separable-compilation block from the parent class. The header guard is computed once and reused
 * in all three preprocessor lines of library.cuh.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.projectWizard.CLionProjectWizardUtils;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings;
import com.jetbrains.cidr.lang.preprocessor.OCHeaderGuardUtil;

import java.io.IOException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CMakeCUDALibraryProjectGenerator extends CMakeAbstractCUDAProjectGenerator {

  @Override
  public @NotNull @Nls String getName() {
    return CLionCMakeBundle.message("cmake.cuda.library.project.generator");
  }

  @Override
  protected @NotNull @NonNls String getCMakeFileContent(@NotNull String projectName) {
    final CMakeProjectSettings cMakeProjectSettings = getCMakeProjectSettings();
    // With no settings, nothing is inserted after the name. Otherwise the library type string is
    // joined directly after projectName, with no space added here.
    return CLionProjectWizardUtils.getCMakeFileHeader(projectName, cMakeProjectSettings) + "\n" +
      "add_library(" + projectName + (cMakeProjectSettings != null ? cMakeProjectSettings.getLibraryTypeForCMake() : "") + " library.cu library.cuh)\n\n" +
           getSeparableCompilation(projectName);
  }

  @Override
  public boolean addLibrarySettingsPanel() {
    return true;
  }

  @Override
  protected VirtualFile @NotNull [] createSourceFiles(@NotNull String projectName, @NotNull VirtualFile dir) throws IOException {
    final String headerName = "library.cuh";
    // The guard is derived from both the header name and the project name, so the #ifndef, #define
    // and closing comment all carry the same name.
    String headerGuard = OCHeaderGuardUtil.buildDefaultHeaderGuardName(headerName, projectName);
    // Header first, then source; library.cu includes the header by the same literal name used for
    // the header file.
    return new VirtualFile[]{
      createProjectFileWithContent(dir, headerName,
                                   "#ifndef " + headerGuard + "\n" +
                                   "#define " + headerGuard + "\n" +
                                   "\n" +
                                   "__global__ void " + "hello" + "();\n" +
                                   "\n" +
                                   "#endif //" + headerGuard + "\n"),
      createProjectFileWithContent(dir, "library.cu",
                                   "#include \"library.cuh\"\n" +
                                   "\n" +
                                   "__global__ void " + "hello" + "() {}\n")
    };
  }

}

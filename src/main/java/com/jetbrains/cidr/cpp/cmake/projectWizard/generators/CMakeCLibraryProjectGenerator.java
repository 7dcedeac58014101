/*
 * Generates a C library project: a CMakeLists.txt adding one library target built from library.c
 * and library.h, plus those two files, which declare and define a hello function that prints a
 * greeting.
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

public class CMakeCLibraryProjectGenerator extends CMakeAbstractCProjectGenerator {
  public @Nls @NotNull String getName() {
    return CLionCMakeBundle.message("cmake.c.library.project.generator");
  }

  @Override
  protected @NotNull @NonNls String getCMakeFileContent(@NotNull String projectName) {
    CMakeProjectSettings settings = getCMakeProjectSettings();
    // Null settings drop the library type, so project mylib yields add_library(mylib library.c
    // library.h); otherwise the settings text is inserted straight after the name, with no
    // separator added here.
    return CLionProjectWizardUtils.getCMakeFileHeader(projectName, settings) +
           "\n" +
           "add_library(" + projectName + (settings != null ? settings.getLibraryTypeForCMake() : "") + " library.c library.h)";
  }

  @Override
  public boolean addLibrarySettingsPanel() {
    // Opts this generator into the library settings panel.
    return true;
  }

  @Override
  protected VirtualFile @NotNull [] createSourceFiles(@NotNull String projectName, @NotNull VirtualFile dir) throws IOException {
    String headerFileName = "library.h";
    // The guard is derived from both the header name and the project name, then reused in the
    // #ifndef, the #define and the closing #endif comment so that all three match.
    String headerGuardName = OCHeaderGuardUtil.buildDefaultHeaderGuardName(headerFileName, projectName);
    // Both file names must stay in step with the add_library line in getCMakeFileContent; the
    // header is created first and returned first.
    return new VirtualFile[]{createProjectFileWithContent(dir, headerFileName,
                                                          "#ifndef " + headerGuardName + "\n" +
                                                          "#define " + headerGuardName + "\n\n" +
                                                          "void hello(void);\n\n" +
                                                          "#endif //" + headerGuardName + "\n"),
      createProjectFileWithContent(dir, "library.c", "#include \"library.h\"\n\n" +
                                                     "#include <stdio.h>\n\n" +
                                                     "void hello(void) {\n" +
                                                     "  printf(\"Hello, World!\\n\");\n" +
                                                     "}\n")};
  }
}

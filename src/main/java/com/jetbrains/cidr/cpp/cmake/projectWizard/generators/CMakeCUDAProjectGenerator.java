/*
 * Builds a CUDA executable project: a localized generator name, CMake text made of the shared
 * header, an add_executable line for main.cu and the parent's separable-compilation block, plus a
 * single main.cu source file.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.projectWizard.CLionProjectWizardUtils;

import java.io.IOException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CMakeCUDAProjectGenerator extends CMakeAbstractCUDAProjectGenerator {

  @Override
  public @NotNull @Nls String getName() {
    return CLionCMakeBundle.message("cmake.cuda.exe.project.generator");
  }

  @Override
  protected @NotNull @NonNls String getCMakeFileContent(@NotNull String projectName) {
    // Unlike the library generator, the settings object goes straight to the header helper, and no
    // library type is inserted.
    return CLionProjectWizardUtils.getCMakeFileHeader(projectName, getCMakeProjectSettings()) + "\n" +
           "add_executable(" + projectName + " main.cu)\n\n" +
           getSeparableCompilation(projectName);
  }

  @Override
  protected VirtualFile @NotNull [] createSourceFiles(@NotNull String name, @NotNull VirtualFile dir) throws IOException {
    // A one-element array; main.cu holds only host code that prints a greeting and defines no
    // kernel.
    return new VirtualFile[]{
      createProjectFileWithContent(dir, "main.cu",
                                   "#include <iostream>\n" +
                                   "\n" +
                                   "int main()\n" +
                                   "{\n" +
                                   "    std::cout<<\"Hello, World!\"<<std::endl;\n" +
                                   "    return 0;\n" +
                                   "}\n")
    };
  }
}

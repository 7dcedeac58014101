package com.jetbrains.cidr.lang.workspace

import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class OCNewModuleFileActionTest {
  @Test
  fun `the module file action finds a C++20 CMake project's configuration with its standard`(@TempDir dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nset(CMAKE_CXX_STANDARD 20)\nadd_executable(app main.cpp)\n")
    dir.resolve("main.cpp").writeText("int main() { return 0; }\n")
    startApplication(emptyList())
    val project = openProject(dir)

    val configuration = OCResolveConfigurations.findPreselectedOrAnyConfiguration(project)!!
    val switches = configuration.getCompilerSettings(CLanguageKind.CPP).compilerSwitches!!.getList(CidrCompilerSwitches.Format.RAW)
    assertTrue("-std=gnu++20" in switches, switches.toString())
  }
}

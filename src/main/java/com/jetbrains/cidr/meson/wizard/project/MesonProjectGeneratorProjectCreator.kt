/*
 * generateProject reads the language, project type and standard from the wizard's properties and
 * turns the standard into one Meson default option, such as "c_std=c11". It passes these, with the
 * directory's name as the project name, to createFiles. createFiles builds a project() header
 * shared by both types, then adds an executable or library meson.build and its source texts, keyed
 * by file name. generateProject writes each entry into baseDir and then refreshes it, so the IDE
 * sees the new files.
 */
package com.jetbrains.cidr.meson.wizard.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.meson.wizard.BUILDING_LIBRARY_ARGUMENT
import com.jetbrains.cidr.meson.wizard.MESON_EXECUTABLE_CPP_SOURCE_DEFAULT_NAME
import com.jetbrains.cidr.meson.wizard.MESON_EXECUTABLE_CPP_TARGET_NAME
import com.jetbrains.cidr.meson.wizard.MESON_EXECUTABLE_C_SOURCE_DEFAULT_NAME
import com.jetbrains.cidr.meson.wizard.MESON_EXECUTABLE_C_TARGET_NAME
import com.jetbrains.cidr.meson.wizard.MESON_INSTALL_OPTION
import com.jetbrains.cidr.meson.wizard.MESON_LIBRARY_CPP_HEADER_DEFAULT_NAME
import com.jetbrains.cidr.meson.wizard.MESON_LIBRARY_CPP_SOURCE_DEFAULT_NAME
import com.jetbrains.cidr.meson.wizard.MESON_LIBRARY_CPP_TARGET_NAME
import com.jetbrains.cidr.meson.wizard.MESON_LIBRARY_C_HEADER_DEFAULT_NAME
import com.jetbrains.cidr.meson.wizard.MESON_LIBRARY_C_SOURCE_DEFAULT_NAME
import com.jetbrains.cidr.meson.wizard.MESON_LIBRARY_C_TARGET_NAME
import com.jetbrains.cidr.meson.wizard.MESON_LIB_ARGS
import com.jetbrains.cidr.meson.wizard.MESON_TEST_TARGET_NAME
import com.jetbrains.cidr.meson.wizard.MESON_VERSION
import com.jetbrains.cidr.meson.wizard.MESON_WARNING_LEVEL
import java.nio.file.Files

/**
 * Writes the files of a new Meson project, a meson.build and its sources, for the language, type and standard chosen
 * in the wizard.
 */
internal object MesonProjectGeneratorProjectCreator {

  fun generateProject(project: Project, generator: MesonProjectGenerator, baseDir: VirtualFile) {
    val language = generator.languageProperty.get()
    // The when covers both languages, so C gets a c_std option and C++ a cpp_std option; for
    // example, C with C17 gives "c_std=c17".
    val standard = when (language) {
      MesonProjectGeneratorLanguage.C -> "c_std=" + generator.cStandardProperty.get().mesonValue
      MesonProjectGeneratorLanguage.CPP -> "cpp_std=" + generator.cppStandardProperty.get().mesonValue
    }
    // toNioPath needs baseDir on the local file system, and Files.writeString replaces any
    // existing file with the same name.
    val directory = baseDir.toNioPath()
    for ((fileName, text) in createFiles(baseDir.name, language, generator.typeProperty.get(), standard)) {
      Files.writeString(directory.resolve(fileName), text)
    }
    // The refresh is synchronous and recursive, so the virtual file system knows every written
    // file once this returns.
    baseDir.refresh(false, true)
  }

  /**
   * The new project's files by name.
   */
  fun createFiles(projectName: String,
                  language: MesonProjectGeneratorLanguage,
                  type: MesonProjectGeneratorType,
                  standardOption: String): Map<String, String> {
    val isC = language == MesonProjectGeneratorLanguage.C
    // The last '|' line is not blank, so trimMargin keeps it as an empty line and the header ends
    // with a newline; the build texts below end the same way.
    val header = """
      |project('$projectName', '${language.mesonName}',
      |  version : '0.1',
      |  meson_version : '>= $MESON_VERSION',
      |  default_options : ['warning_level=$MESON_WARNING_LEVEL', '$standardOption'])
      |""".trimMargin()

    // There is no else branch, so every further type value needs its own branch here.
    return when (type) {
      MesonProjectGeneratorType.EXECUTABLE -> {
        val target = if (isC) MESON_EXECUTABLE_C_TARGET_NAME(projectName) else MESON_EXECUTABLE_CPP_TARGET_NAME(projectName)
        val source = if (isC) MESON_EXECUTABLE_C_SOURCE_DEFAULT_NAME else MESON_EXECUTABLE_CPP_SOURCE_DEFAULT_NAME
        val mesonBuild = """
          |$header
          |exe = ${type.command}('$target', '$source', install : $MESON_INSTALL_OPTION)
          |
          |test('$MESON_TEST_TARGET_NAME', exe)
          |""".trimMargin()
        // The source is stored under the same name the executable() line refers to, so the build
        // file and the source match.
        mapOf("meson.build" to mesonBuild, source to if (isC) C_MAIN else CPP_MAIN)
      }
      MesonProjectGeneratorType.LIBRARY -> {
        val target = if (isC) MESON_LIBRARY_C_TARGET_NAME(projectName) else MESON_LIBRARY_CPP_TARGET_NAME(projectName)
        val source = if (isC) MESON_LIBRARY_C_SOURCE_DEFAULT_NAME else MESON_LIBRARY_CPP_SOURCE_DEFAULT_NAME
        val headerFile = if (isC) MESON_LIBRARY_C_HEADER_DEFAULT_NAME else MESON_LIBRARY_CPP_HEADER_DEFAULT_NAME
        // Meson takes per-language compiler flags under c_args or cpp_args, so the keyword must
        // follow the project language.
        val argsOption = if (isC) "c_args" else "cpp_args"
        // MESON_LIB_ARGS names a Meson variable that holds the -D define and is then passed to the
        // args keyword, so the define reaches the library's compile.
        val mesonBuild = """
          |$header
          |$MESON_LIB_ARGS = ['-D$BUILDING_LIBRARY_ARGUMENT']
          |
          |lib = ${type.command}('$target', '$source', install : $MESON_INSTALL_OPTION, $argsOption : $MESON_LIB_ARGS)
          |
          |install_headers('$headerFile')
          |""".trimMargin()
        // Only dots are replaced; for example, a target "foo" with header "foo.h" gives the guard
        // "FOO_FOO_H".
        val guard = (target + "_" + headerFile).uppercase().replace('.', '_')
        val headerText = """
          |#ifndef $guard
          |#define $guard
          |
          |void hello(void);
          |
          |#endif // $guard
          |""".trimMargin()
        // Every "HEADER" in the library template becomes the header's file name, so the source
        // includes the header written beside it.
        mapOf("meson.build" to mesonBuild, source to (if (isC) C_LIBRARY else CPP_LIBRARY).replace("HEADER", headerFile),
              headerFile to headerText)
      }
    }
  }

  private val C_MAIN = """
    |#include <stdio.h>
    |
    |int main(void) {
    |    printf("Hello, World!\n");
    |    return 0;
    |}
    |""".trimMargin()

  private val CPP_MAIN = """
    |#include <iostream>
    |
    |int main() {
    |    std::cout << "Hello, World!" << std::endl;
    |    return 0;
    |}
    |""".trimMargin()

  /**
   * HEADER is a placeholder that createFiles fills in, and hello matches the declaration in the
   * generated header.
   */
  private val C_LIBRARY = """
    |#include "HEADER"
    |
    |#include <stdio.h>
    |
    |void hello(void) {
    |    printf("Hello, World!\n");
    |}
    |""".trimMargin()

  private val CPP_LIBRARY = """
    |#include "HEADER"
    |
    |#include <iostream>
    |
    |void hello(void) {
    |    std::cout << "Hello, World!" << std::endl;
    |}
    |""".trimMargin()
}

/*
 * Checks the C++ module file action on generated CMake projects. With C++17 the action reports
 * false. With C++20 it creates "<name>.cppm" holding one export module line in the folder given to
 * the action. An invalid name creates nothing. The name the dialog would return is supplied
 * through the Messages test input hook.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.openapi.ui.Messages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class OCNewModuleFileActionTest {
  /**
   * Writes a minimal CMake project with the given CMAKE_CXX_STANDARD, one executable built from
   * main.cpp and an empty src folder, then opens it.
   */
  private fun cmakeProject(dir: Path, standard: Int) = openProject(Files.createDirectory(dir).also {
    it.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nset(CMAKE_CXX_STANDARD $standard)\nadd_executable(app main.cpp)\n")
    it.resolve("main.cpp").writeText("int main() { return 0; }\n")
    Files.createDirectory(it.resolve("src"))
  })

  @Test
  fun `the module file action makes the typed module in a C++20 CMake project's folder, refuses an invalid name, and is not offered before C++20`(@TempDir dir: Path) {
    startApplication(emptyList())
    // false means the action is not available for the C++17 project.
    assertFalse(performAction("CLion.NewCppModuleFile", cmakeProject(dir.resolve("old"), 17), dir.resolve("old/src").toString()))
    val project = cmakeProject(dir.resolve("new"), 20)
    val src = dir.resolve("new/src")
    // what the user types in the dialog, as the start's --input gives it
    fun typed(name: String) {
      // The hook is reset in finally, so the stubbed answer does not reach later dialogs.
      Messages.setTestInputDialog { name }
      try {
        assertTrue(performAction("CLion.NewCppModuleFile", project, src.toString()))
      }
      finally {
        Messages.setTestInputDialog(null)
      }
    }
    // "1core" starts with a digit: the action still reports true, but src stays empty.
    typed("1core")
    assertEquals(emptyList<Path>(), Files.list(src).use { it.toList() })
    typed("core.utils")
    // The dotted name is kept whole, both in the file name and in the export line.
    assertEquals("export module core.utils;\n", src.resolve("core.utils.cppm").readText())
  }
}

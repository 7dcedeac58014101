package com.jetbrains.cidr.lang.workspace

import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.cidr.lang.actions.newFile.newFileContext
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
  private fun cmakeProject(dir: Path, standard: Int) = openProject(Files.createDirectory(dir).also {
    it.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nset(CMAKE_CXX_STANDARD $standard)\nadd_executable(app main.cpp)\n")
    it.resolve("main.cpp").writeText("int main() { return 0; }\n")
    Files.createDirectory(it.resolve("src"))
  })

  @Test
  fun `the module file action makes the typed module in a C++20 CMake project's folder, and is not offered before C++20`(@TempDir dir: Path) {
    startApplication(emptyList())
    assertFalse(performAction("CLion.NewCppModuleFile", cmakeProject(dir.resolve("old"), 17), dir.resolve("old/src").toString()))
    val project = cmakeProject(dir.resolve("new"), 20)
    val src = dir.resolve("new/src")
    // answered with its defaults, no name typed, the dialog makes nothing
    assertTrue(performAction("CLion.NewCppModuleFile", project, src.toString()))

    object : OCNewModuleFileAction() {
      override fun createDialog(defaultName: String) = super.createDialog("core.utils")
    }.actionPerformed(AnActionEvent(newFileContext(project, src).second, Presentation(), "ProjectViewPopup"))
    val module = Files.list(src).use { it.toList() }.single()
    assertEquals("core.utils", module.fileName.toString().substringBeforeLast('.'))
    assertTrue(module.readText().contains("export module core.utils;"), module.readText())
  }
}

/*
 * Checks the validators that `VcpkgPackageManagerCommon` attaches to the name and directory
 * fields. Each helper binds a field to an `AtomicProperty` in a one-row panel, runs `validateAll`,
 * and returns each message paired with its warning flag (false for an error). The tests then
 * compare these lists.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.packagemanager.vcpkg.windows.VcpkgPackageManagerCommon.Companion.localPathWithDirectory
import com.jetbrains.cidr.packagemanager.vcpkg.windows.VcpkgPackageManagerCommon.Companion.nameWithBindText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The checks of the name and directory fields of the add and edit vcpkg windows. */
class VcpkgPackageManagerCommonTest {
  /**
   * The list of existing names holds only "vcpkg", so it is the only value that can clash.
   */
  private fun nameProblems(name: String): List<Pair<String, Boolean>> {
    val property = AtomicProperty(name)
    val dialogPanel = panel { row { nameWithBindText(property, listOf("vcpkg")) } }
    return dialogPanel.validateAll().map { it.message to it.warning }
  }

  private fun pathProblems(path: String): List<Pair<String, Boolean>> {
    val property = AtomicProperty(path)
    // The default project is used because no project is opened here.
    val dialogPanel = panel { row { localPathWithDirectory(ProjectManager.getInstance().defaultProject, property) } }
    return dialogPanel.validateAll().map { it.message to it.warning }
  }

  @Test
  fun nameMustBeGivenAndNew() {
    assertEquals(listOf("The name must not be blank" to false), nameProblems("  "))
    assertEquals(listOf("The name must be unique" to false), nameProblems("vcpkg"))
    // The uniqueness check is case-sensitive: "Vcpkg" passes although "vcpkg" is taken.
    assertEquals(emptyList<Pair<String, Boolean>>(), nameProblems("Vcpkg"))
  }

  @Test
  fun directoryMustBeAPathBelowARootAndIsWarnedAboutWhenItExists(@TempDir dir: Path) {
    assertEquals(listOf("The path must not be blank" to false), pathProblems(""))
    // A root path, which has no file name, is rejected as incorrect rather than as blank.
    assertEquals(listOf("The path must be correct" to false), pathProblems("/"))
    // An existing directory gives a warning, not an error, and the message names only its last
    // path segment.
    assertEquals(listOf("The directory ${dir.fileName} already exists" to true), pathProblems(dir.toString()))
    // A path that does not exist yet below an existing directory passes with no problems.
    assertEquals(emptyList<Pair<String, Boolean>>(), pathProblems(dir.resolve("vcpkg").toString()))
  }
}

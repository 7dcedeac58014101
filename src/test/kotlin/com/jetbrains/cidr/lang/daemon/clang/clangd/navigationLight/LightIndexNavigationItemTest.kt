/*
 * Checks that a light index navigation item splits a qualified symbol name into a short name and a
 * location, and turns the symbol's stored line and column into a zero-based position and a
 * document offset, using a real file in a started application.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.navigation.NavigationRequest
import org.eclipse.lsp4j.SymbolKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class LightIndexNavigationItemTest {
  @Test
  fun splitsQualifiedNameAndNavigatesToZeroBasedPosition(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val source = Files.writeString(dir.resolve("a.cpp"), "int x;\nnamespace ns { void f(); }\n")
    val file = VfsUtil.findFile(source, true)!!

    val item = LightIndexNavigationItem(file, "ns::inner::f", LightSymbolInfo(SymbolKind.Function, 2, 21), project)
    assertEquals("f", item.name)
    assertEquals("ns::inner", item.presentation.locationString)
    assertEquals(1 to 20, item.position)
    // Line index 1 begins after the seven characters of the first line and its newline, so the
    // offset is 7 + 20 = 27.
    assertEquals(7 + 20, (item.navigationRequest() as NavigationRequest.SourceNavigationRequest).offset)

    val unqualified = LightIndexNavigationItem(file, "x", LightSymbolInfo(SymbolKind.Variable, 0, 0), project)
    // A name without a separator has an empty location, and stored zeros still give position 0 to
    // 0.
    assertEquals("", unqualified.presentation.locationString)
    assertEquals(0 to 0, unqualified.position)
  }
}

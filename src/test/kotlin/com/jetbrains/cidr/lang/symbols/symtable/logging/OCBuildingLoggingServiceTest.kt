/*
 * Checks the extensive symbol-building log: after startNewBuilding, files go under
 * log/cidrSymbolBuilding, then one project folder, then one session folder. Each file name gets a
 * number prefix from the order in which that name was first used. write replaces a file's whole
 * content, while each append adds one line.
 */
package com.jetbrains.cidr.lang.symbols.symtable.logging

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readLines

class OCBuildingLoggingServiceTest {
  @Test
  fun filesAreNumberedByFirstUseAndAppendsAddLines(@TempDir dir: Path) {
    val logs = Files.createDirectory(dir.resolve("log"))
    // Both properties are set before the application starts and are cleared in finally, so later
    // tests in the same JVM do not inherit them.
    System.setProperty("idea.log.path", logs.toString())
    System.setProperty("cidr.enable.extensive.building.symbols.logging", "true")
    try {
      startApplication(emptyList())
      val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createDirectory(dir.resolve("p")))
      val service = OCBuildingLoggingService.getService(project)
      service.startNewBuilding()
      service.write("symbols", sequenceOf("a", "b"))
      service.append("calls.log") { "first" }
      service.append("calls.log") { "second" }
      // The second write to "symbols" keeps number 0 and replaces the content, so the file ends
      // holding only "c".
      service.write("symbols", sequenceOf("c"))

      // single() on both levels requires exactly one project folder and one session folder.
      val session = Files.list(logs.resolve("cidrSymbolBuilding")).use { it.toList() }.single().let { projectDir ->
        Files.list(projectDir).use { it.toList() }.single()
      }
      assertEquals(listOf("0_symbols.txt", "1_calls.log"), Files.list(session).use { s -> s.map { it.name }.sorted().toList() })
      assertEquals(listOf("c"), session.resolve("0_symbols.txt").readLines())
      assertEquals(listOf("first", "second"), session.resolve("1_calls.log").readLines())
    }
    finally {
      System.clearProperty("cidr.enable.extensive.building.symbols.logging")
      System.clearProperty("idea.log.path")
    }
  }
}

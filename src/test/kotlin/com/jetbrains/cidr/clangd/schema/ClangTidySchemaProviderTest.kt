/*
 * Finds ClangTidySchemaProvider among the providers that every registered
 * JsonSchemaProviderFactory returns for an open project. It then checks which files the provider
 * accepts, its display name and the content of its schema file.
 */
package com.jetbrains.cidr.clangd.schema

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ClangTidySchemaProviderTest {
  @Test
  fun `the registered schema covers only clang-tidy configuration files`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Comparing with === against the object itself, under single, requires the provider to be
    // registered exactly once.
    val provider = JsonSchemaProviderFactory.EP_NAME.extensionList.flatMap { it.getProviders(project) }.single { it === ClangTidySchemaProvider }
    val files = listOf(".clang-tidy", ".Clang-Tidy", "clang-tidy.yaml")
      .map { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), "Checks: '-*,bugprone-*'\n"))!! }

    // Only the exact lower-case .clang-tidy name is accepted; a differently cased name and
    // clang-tidy.yaml are not, although all three hold the same text.
    assertEquals(listOf(true, false, false), files.map { provider.isAvailable(it) })
    assertEquals("Clang-Tidy", provider.presentableName)
    // The schema file must be readable and must define CheckOptions.
    assertTrue(String(provider.schemaFile!!.contentsToByteArray()).contains("\"CheckOptions\""))
  }
}

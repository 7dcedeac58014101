/*
 * Checks that the JSON schema provider registered for presets files applies to both presets file
 * names and not to other JSON files, and that the schema it serves defines configurePresets.
 */
package com.jetbrains.cidr.cpp.cmake.presets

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

class PresetsSchemaProviderTest {
  @Test
  fun `the registered presets schema covers the presets files only`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // single() fails unless exactly one registered provider across all factories is a
    // PresetsSchemaProvider.
    val provider = JsonSchemaProviderFactory.EP_NAME.extensionList.flatMap { it.getProviders(project) }.single { it is PresetsSchemaProvider }
    val files = listOf(Schema.PRESETS_FILE_NAME, Schema.USER_PRESETS_FILE_NAME, "package.json")
      .map { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), "{}"))!! }

    // The same provider answers for both presets names and refuses package.json.
    assertEquals(listOf(true, true, false), files.map { provider.isAvailable(it) })
    val schema = String(provider.schemaFile!!.contentsToByteArray())
    assertTrue(schema.contains("\"configurePresets\""))
  }
}

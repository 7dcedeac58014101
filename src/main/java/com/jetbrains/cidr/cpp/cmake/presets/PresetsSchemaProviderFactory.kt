package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

/** Gives every project the schema of the CMake presets files. */
class PresetsSchemaProviderFactory : JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<PresetsSchemaProvider> = listOf(PresetsSchemaProvider())
}

/** Whether the file is a CMake presets file: CMakePresets.json or CMakeUserPresets.json. */
fun isPresetFile(file: VirtualFile): Boolean = file.name == Schema.PRESETS_FILE_NAME || file.name == Schema.USER_PRESETS_FILE_NAME

/*
 * Offers a bundled JSON Schema, draft 7, for every file that isPresetFile accepts, so the IDE's
 * JSON support can check and complete those files.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion

class PresetsSchemaProvider : JsonSchemaFileProvider {
  override fun isAvailable(file: VirtualFile): Boolean {
    return isPresetFile(file)
  }

  override fun getName(): String {
    return CLionCMakeBundle.message("cmake.presets.schema")
  }

  override fun getSchemaFile(): VirtualFile? {
    // The schema is looked up as a classpath resource through this class, so the path must match
    // where schema.json is packaged.
    return JsonSchemaProviderFactory.getResourceFile(PresetsSchemaProvider::class.java, "/presets/schema.json")
  }

  override fun getSchemaType(): SchemaType {
    return SchemaType.schema
  }

  override fun getSchemaVersion(): JsonSchemaVersion {
    // This draft version must match the draft that the bundled schema is written for.
    return JsonSchemaVersion.SCHEMA_7
  }
}

/*
 * Supplies an embedded draft-7 JSON Schema for clang-format configuration files so the JSON schema
 * support can apply it to YAML files. The schema engine first asks isAvailable whether a file
 * qualifies, then loads the resource returned by getSchemaFile. The name and the presentable name
 * share one lazily loaded bundle string.
 */
package com.jetbrains.clangFormat.language

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils
import com.jetbrains.clangFormat.messages.ClangFormatBundle
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion
import org.jetbrains.yaml.YAMLFileType

object ClangFormatSchemaProvider : JsonSchemaFileProvider {
  /**
   * Loaded on first use, so the bundle is not read when the object is created.
   */
  private val ourPresentableName: String by lazy { ClangFormatBundle.message("cf.schema.name") }

  override fun isAvailable(file: VirtualFile): Boolean {
    if (ClangFormatFileUtils.isClangFormatConfig(file)) {
      return true
    }
    // in-memory YAML files named after the actual clang-format title also get the schema
    if (file is LightVirtualFile && file.fileType == YAMLFileType.YML && file.name.startsWith(ClangFormatBundle.message("cf.title.actual.clang.format", ""))) {
      return true
    }

    return false
  }

  override fun getName(): String {
    return ourPresentableName
  }

  /**
   * The resource is chosen on each call, so the result depends on whether the editor scheme is
   * dark at that moment.
   */
  override fun getSchemaFile(): VirtualFile? {
    return JsonSchemaProviderFactory.getResourceFile(ClangFormatSchemaProvider::class.java, "/schemas/" + if (EditorColorsManager.getInstance().isDarkEditor) "clangformatDark.json" else "clangformat.json")
  }

  override fun isUserVisible(): Boolean {
    return false
  }

  override fun getSchemaType(): SchemaType {
    return SchemaType.embeddedSchema
  }

  override fun getSchemaVersion(): JsonSchemaVersion {
    return JsonSchemaVersion.SCHEMA_7
  }

  override fun getPresentableName(): String {
    return ourPresentableName
  }
}

/*
 * Matches files named exactly ".clang-tidy" to a bundled draft-7 JSON schema, choosing a dark or
 * light variant from the editor theme each time the schema file is requested.
 */
package com.jetbrains.cidr.clangd.schema

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion

object ClangTidySchemaProvider : JsonSchemaFileProvider {
  private const val CLANG_TIDY_SCHEMA: String = "clangtidy.json"
  private const val CLANG_TIDY_DARK_SCHEMA: String = "clangtidyDark.json"

  /**
   * Resolved once when the object is first initialized, so the name and presentable name always
   * return the same text.
   */
  private val schemaName = ClangdBundle.message("clang.tidy.schema.name")

  /**
   * Compares the bare file name with case-sensitive equality, so names like "a.clang-tidy" are not
   * matched.
   */
  override fun isAvailable(file: VirtualFile): Boolean = ".clang-tidy" == file.name
  override fun getName(): String = schemaName
  override fun getPresentableName(): String = schemaName
  override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema
  override fun getSchemaVersion(): JsonSchemaVersion? = JsonSchemaVersion.SCHEMA_7

  override fun isUserVisible(): Boolean = false

  override fun getSchemaFile(): VirtualFile? {
    // The theme is read on every call rather than cached, so switching themes changes the next
    // file returned; this local shadows the field of the same name.
    val schemaName = if (EditorColorsManager.getInstance().isDarkEditor)
      CLANG_TIDY_DARK_SCHEMA else CLANG_TIDY_SCHEMA
    return JsonSchemaProviderFactory.getResourceFile(this.javaClass, "/schemas/$schemaName")
  }
}

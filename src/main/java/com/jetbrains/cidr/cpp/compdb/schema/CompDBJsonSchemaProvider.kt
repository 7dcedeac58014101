/*
 * Supplies the embedded draft-7 JSON Schema that the JSON schema framework applies to files
 * accepted by CompDBUtil.isCompDBFile. The display name, remote source and schema file are each
 * computed lazily on first access and then reused by every getter.
 */
package com.jetbrains.cidr.cpp.compdb.schema

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion

object CompDBJsonSchemaProvider : JsonSchemaFileProvider {
  private const val SCHEMA_FILE_PATH = "/schemas/compile_commands.json"

  private val ourPresentableName: String by lazy { CompDBBundle.message("compdb") }
  private val ourRemoteSource: String by lazy { CompDBBundle.message("compdb.url") + "!" }

  /**
   * The lookup is deferred until the schema is first requested; because the result is nullable,
   * getSchemaFile can return null.
   */
  private val ourSchemaFile: VirtualFile? by lazy {
    JsonSchemaProviderFactory.getResourceFile(CompDBJsonSchemaProvider::class.java, SCHEMA_FILE_PATH)
  }

  override fun isAvailable(file: VirtualFile): Boolean = CompDBUtil.isCompDBFile(file)

  override fun getName(): String = ourPresentableName

  override fun getSchemaFile(): VirtualFile? = ourSchemaFile

  /**
   * The schema is loaded from the plugin's own resources, not downloaded from the remote source.
   */
  override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema

  override fun getSchemaVersion(): JsonSchemaVersion = JsonSchemaVersion.SCHEMA_7

  override fun getPresentableName(): String = ourPresentableName

  override fun getRemoteSource(): String = ourRemoteSource
}

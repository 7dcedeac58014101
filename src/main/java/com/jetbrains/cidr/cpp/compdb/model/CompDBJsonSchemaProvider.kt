/*
 * Supplies the bundled JSON schema (draft 7) that the IDE applies to files CompDBUtil.isCompDBFile
 * accepts, so compilation database files get validation and completion. Every value is computed
 * lazily on first use and then reused.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion

/**
 * Provides JSON schema for [CompDBJsonCommandObject]
 */
object CompDBJsonSchemaProvider : JsonSchemaFileProvider {

  private val ourPresentableName: String by lazy { CompDBBundle.message("compdb") }
  /**
   * This depends on ourSchemaFile, but because both are lazy, the declaration order does not
   * matter and the resource is resolved only once.
   */
  private val ourRemoteSource: String by lazy { ourSchemaFile.url }
  /**
   * This is resolved from the resource path below on first access, and getSchemaFile and
   * getRemoteSource share this one instance.
   */
  private val ourSchemaFile: VirtualFile by lazy {
    JsonSchemaProviderFactory.getResourceFile(CompDBJsonSchemaProvider::class.java, SCHEMA_FILE_PATH)
  }

  private const val SCHEMA_FILE_PATH = "/schemas/compile_commands.json"

  override fun isAvailable(file: VirtualFile): Boolean = CompDBUtil.isCompDBFile(file)
  override fun getName(): String = ourPresentableName
  override fun getSchemaFile(): VirtualFile? = ourSchemaFile
  override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema
  override fun getSchemaVersion(): JsonSchemaVersion = JsonSchemaVersion.SCHEMA_7
  override fun getPresentableName(): String = ourPresentableName
  override fun getRemoteSource(): String? = ourRemoteSource
}

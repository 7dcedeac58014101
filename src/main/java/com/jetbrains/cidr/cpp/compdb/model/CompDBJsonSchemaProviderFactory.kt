/*
 * Registers the single schema provider with the IDE's JSON schema support and returns the same
 * object for every project.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.intellij.openapi.project.Project
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

class CompDBJsonSchemaProviderFactory: JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<CompDBJsonSchemaProvider> = listOf(CompDBJsonSchemaProvider)
}

/*
 * Registers the clang-format schema provider with the JSON schema extension, returning the same
 * single provider object for every project.
 */
package com.jetbrains.clangFormat.language

import com.intellij.openapi.project.Project
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

class ClangFormatJsonSchemaProviderFactory : JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<ClangFormatSchemaProvider> {
    return listOf(ClangFormatSchemaProvider)
  }
}

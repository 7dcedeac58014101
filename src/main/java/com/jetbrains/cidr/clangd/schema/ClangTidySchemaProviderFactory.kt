package com.jetbrains.cidr.clangd.schema

import com.intellij.openapi.project.Project
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

/** Hands the clang-tidy configuration schema to every project. */
class ClangTidySchemaProviderFactory : JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<ClangTidySchemaProvider> = listOf(ClangTidySchemaProvider)
}

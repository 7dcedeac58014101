package com.jetbrains.cmake.documentation

/** The sections of the CMake documentation a page belongs to: commands, variables, modules, policies and each property scope. */
enum class DocumentationKind {
  COMMAND,
  VARIABLE,
  MODULE,
  POLICY,
  GLOBAL_PROPERTY,
  DIRECTORY_PROPERTY,
  TARGET_PROPERTY,
  SOURCE_PROPERTY,
  INSTALL_PROPERTY,
  TEST_PROPERTY,
  CACHE_PROPERTY
}

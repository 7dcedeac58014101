package com.jetbrains.cmake.documentation

/** Gives the HTML of a CMake documentation page by its name and kind, or null when there is no such page. */
interface CMakeDocumentationPageProvider {
  fun getDocumentationPage(name: String, kind: DocumentationKind): String?
}

/*
 * Supplies CMake documentation pages from the bundled provider and inserts a per-project
 * stylesheet into each one. getDocumentationPage fetches the raw HTML from the first registered
 * bundled provider. It then replaces the placeholder marker with CSS held under a project key.
 * cssProvider builds that CSS once and builds it again when the colors tracker is modified.
 */
package com.jetbrains.cmake.documentation

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyKey
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

class CMakeBundledDocumentationPageProvider(val project: Project) : CMakeDocumentationPageProvider {
  override fun getDocumentationPage(name: String, kind: DocumentationKind): String? {
    val html = CMakeBundledDocumentationProvider.getProvider()?.html(name, kind)
               ?: return null

    // Every occurrence of the marker is replaced, and a page without the marker is returned
    // unchanged; reading CSS.getValue creates the cached value for this project on first use.
    return html.replace(CMakeBundledDocumentationProvider.CSS_PLACEHOLDER, CSS.getValue(project).value)
  }

  companion object {
    // Per-project cached stylesheet, recomputed when the editor colors tracker changes
    private val CSS = NotNullLazyKey.create<CachedValue<String>, Project>(
      "CMakeBundledDocumentationPageProvider.CSS") { p ->
      CachedValuesManager.getManager(p).createCachedValue(::cssProvider, false)
    }

    private fun cssProvider(): CachedValueProvider.Result<String> {
      // With no provider registered the cached CSS is an empty string, so the not-null key always
      // holds a value.
      val css = CMakeBundledDocumentationProvider.getProvider()?.css() ?: ""
      val tracker: SimpleModificationTracker = service<CMakeDocumentationEditorColorsTracker>().tracker
      return CachedValueProvider.Result(css, tracker)
    }
  }
}

/*
 * Describes how a bundled CMake documentation set is located on disk and read. An implementation
 * supplies only the root path. DOCUMENTATION_MAPPING gives each kind its subfolder, html resolves
 * a page file inside that subfolder, and css joins the bundled basic stylesheet, convertToPygments
 * output for the current global or default color scheme, and linkCss. Only the first registered
 * extension is ever consulted.
 */
package com.jetbrains.cmake.documentation

import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cmake.CMakePsiLog.LOG
import java.nio.file.Path

interface CMakeBundledDocumentationProvider {
  companion object {
    private val EP_NAME = ExtensionPointName<CMakeBundledDocumentationProvider>(
      "com.intellij.cmake.bundledDocumentationProvider")

    /**
     * The page provider replaces this exact text, so a page must contain it verbatim to receive
     * the stylesheet.
     */
    const val CSS_PLACEHOLDER = "/* CLION CMAKE DOCUMENTATION CSS PLACEHOLDER */"

    /**
     * Values are subfolder names under the base path; reversePath searches them for the first
     * match, so each value must stay distinct.
     */
    @JvmStatic
    val DOCUMENTATION_MAPPING: Map<DocumentationKind, String> = mapOf(
      DocumentationKind.COMMAND to "command",
      DocumentationKind.VARIABLE to "variable",
      DocumentationKind.MODULE to "module",
      DocumentationKind.POLICY to "policy",
      DocumentationKind.GLOBAL_PROPERTY to "prop_gbl",
      DocumentationKind.DIRECTORY_PROPERTY to "prop_dir",
      DocumentationKind.TARGET_PROPERTY to "prop_tgt",
      DocumentationKind.SOURCE_PROPERTY to "prop_sf",
      DocumentationKind.INSTALL_PROPERTY to "prop_inst",
      DocumentationKind.TEST_PROPERTY to "prop_test",
      DocumentationKind.CACHE_PROPERTY to "prop_cache"
    )

    @JvmStatic
    fun getProvider() = EP_NAME.extensionList.firstOrNull()
  }

  fun basePath(): Path

  /**
   * Example: TARGET_PROPERTY resolves to basePath()/prop_tgt. A kind missing from the map throws,
   * while a failure to resolve is logged as an error and falls back to the root itself.
   */
  fun basePath(kind: DocumentationKind): Path {
    val resourcePath = DOCUMENTATION_MAPPING[kind]
                       ?: throw IllegalArgumentException("Unknown documentation path")
    val basePath = basePath()
    return try {
      basePath.resolve(resourcePath)
    }
    catch (e: Exception) {
      LOG.error("Can't resolve base documentation path, basePath = $basePath, resourcePath = $resourcePath", e)
      basePath
    }
  }

  fun reversePath(path: String): DocumentationKind? = DOCUMENTATION_MAPPING.entries.find { it.value == path }?.key

  fun html(name: String, kind: DocumentationKind): String? {
    val basePath = basePath(kind)

    // Example: "add_library" becomes "add_library.html", while "add_library.html" is left as it
    // is.
    val htmlName = if (name.endsWith(".html")) name else "$name.html"

    // Any failure is logged only at debug level and gives null, so a missing page counts as an
    // ordinary outcome rather than an error.
    return try {
      val path = basePath.resolve(htmlName)
      readFile(path)
    }
    catch (e: Exception) {
      LOG.debug("Can't find documentation page, basePath = $basePath, htmlName = $htmlName", e)
      null
    }
  }

  fun css(): String {
    val basePath = basePath()

    // A missing or unreadable stylesheet becomes empty text, so the remaining two parts are still
    // returned.
    val basicCss = try {
      val path = basePath.resolve("_static/basic.css")
      readFile(path) ?: ""
    }
    catch (e: Exception) {
      LOG.error("Can't find basic CSS page, basePath = $basePath", e)
      ""
    }

    val scheme = EditorColorsUtil.getGlobalOrDefaultColorScheme()
    val pygments = convertToPygments(scheme)

    return basicCss + pygments + linkCss()
  }
}

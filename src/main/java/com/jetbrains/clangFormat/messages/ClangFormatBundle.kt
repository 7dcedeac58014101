/*
 * Looks up localized message strings by key from the ClangFormatBundle resource bundle, with
 * CommonBundle formatting any parameters. Every lookup goes through the bundle getter, which
 * caches the loaded bundle behind a soft reference.
 */
package com.jetbrains.clangFormat.messages

import com.intellij.CommonBundle
import com.intellij.reference.SoftReference
import java.lang.ref.Reference
import java.util.ResourceBundle
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

object ClangFormatBundle {
  @NonNls
  const val BUNDLE: String = "messages.ClangFormatBundle"

  private var bundleReference: Reference<ResourceBundle>? = null

  operator fun get(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return CommonBundle.message(bundle, key, *params)
  }

  operator fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String {
    return get(key, *emptyArray<Any>())
  }

  @JvmStatic
  fun message(key: String): String {
    return get(key)
  }

  @JvmStatic
  fun message(key: String, param: String): String {
    return get(key, param)
  }

  private val bundle: ResourceBundle
    get() {
      // If nothing is cached yet, or the garbage collector has cleared the soft reference, the
      // bundle is reloaded and cached again.
      var bundle: ResourceBundle? = SoftReference.dereference(bundleReference)
      if (bundle == null) {
        bundle = ResourceBundle.getBundle(BUNDLE)
        bundleReference = SoftReference(bundle)
      }
      return bundle!!
    }
}

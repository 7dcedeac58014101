/*
 * Looks up localized C++ profiler strings from the messages.CPPProfilerBundle resource bundle,
 * either at once or as a lazy Supplier. A top-level shortcut function passes keys through to the
 * internal object.
 */
package com.intellij.profiler.clion

import com.intellij.DynamicBundle

import java.util.function.Supplier

import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

internal object CPPProfilerBundle : DynamicBundle("messages.CPPProfilerBundle") {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = "messages.CPPProfilerBundle") key: String, vararg params: Any): String {
    // The params are spread into getMessage so that each one fills a placeholder in the stored
    // pattern.
    return getMessage(key, *params)
  }

  @Suppress("unused")
  @JvmStatic
  @Nls
  fun messagePointer(@PropertyKey(resourceBundle = "messages.CPPProfilerBundle") key: String, vararg params: Any): Supplier<String> {
    // Returns a Supplier, so the text is looked up only when get is called.
    return getLazyMessage(key, *params)
  }
}

/**
 * This public function delegates to the internal bundle object, so callers outside its module can
 * reach the messages.
 */
@Nls
fun profilerMessage(@PropertyKey(resourceBundle = "messages.CPPProfilerBundle") key: String, vararg params: Any): String =
  CPPProfilerBundle.message(key, *params)

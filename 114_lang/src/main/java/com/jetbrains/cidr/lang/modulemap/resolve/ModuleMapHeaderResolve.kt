/*
 * Turns a module map symbol's header declarations into lists of header files or of header paths.
 * Explicit headers always come first. After them comes either the umbrella header or, when none is
 * declared or it does not resolve, the direct children of the umbrella directory. Every resolving
 * function goes through the module's pathResolver, and any entry that resolves to null is dropped.
 */
@file:JvmName("ModuleMapHeaderResolve")

package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import kotlin.sequences.Sequence

/**
 * Generic form of the same walk: resolve maps each header string, and enumerateChildren lists the
 * umbrella directory's entries; if it returns null, the list keeps only what was gathered before.
 */
private inline fun <R : Any> collectIncludeHeaders(
  module: ModuleMapSymbol,
  resolve: (String) -> R?,
  enumerateChildren: (String, VirtualFile) -> Sequence<R>?
): List<R> {
  val result = mutableListOf<R>()
  module.headers.mapNotNullTo(result, resolve)

  val umbrellaHeaderFile = module.umbrellaHeader?.let(resolve)
  if (umbrellaHeaderFile != null) {
    result.add(umbrellaHeaderFile)
  } else {
    val umbrella = module.umbrellaDir ?: return result
    val umbrellaDir = module.umbrellaDirVirtualFile ?: return result
    result.addAll(enumerateChildren(umbrella, umbrellaDir) ?: return result)
  }

  return result
}

fun collectIncludeHeaders(module: ModuleMapSymbol): List<VirtualFile> {
  val pathResolver = module.pathResolver

  val result = mutableListOf<VirtualFile>()
  module.headers.mapNotNullTo(result, pathResolver::resolveHeader)

  // The umbrella directory is used only when the umbrella header is absent or does not resolve, so
  // a module never contributes both.
  val umbrellaHeaderFile = module.umbrellaHeader?.let(pathResolver::resolveHeader)
  if (umbrellaHeaderFile != null) {
    result.add(umbrellaHeaderFile)
  } else {
    // The directory needs both its declared name and its virtual file; if either is missing, only
    // the explicit headers are returned.
    val umbrella = module.umbrellaDir ?: return result
    val umbrellaDir = module.umbrellaDirVirtualFile ?: return result
    // Adds only the first level of entries, without recursion and without passing them through
    // pathResolver.
    umbrellaDir.children.asSequence().let {
      result.addAll(it)
    }
  }

  return result
}

fun collectInternalHeaders(module: ModuleMapSymbol): List<VirtualFile> {
  val pathResolver = module.pathResolver
  // Inferred headers that do not resolve are left out of the result.
  return module.inferredHeaders.mapNotNull(pathResolver::resolveHeader)
}

/**
 * Follows the same order as collectIncludeHeaders but returns strings as written, so an umbrella
 * header that would fail to resolve still appears here.
 */
fun getIncludeHeaderRelativePaths(module: ModuleMapSymbol): List<String> {
  val result = mutableListOf<String>()
  module.headers.filterNotNullTo(result)

  val umbrellaHeaderFile = module.umbrellaHeader
  if (umbrellaHeaderFile != null) {
    result.add(umbrellaHeaderFile)
  } else {
    val umbrella = module.umbrellaDir ?: return result
    val umbrellaDir = module.umbrellaDirVirtualFile ?: return result
    // An umbrella directory "Headers" with a child "A.h" gives "Headers/A.h".
    umbrellaDir.children?.asSequence()?.let { files ->
      result.addAll(files.map { "$umbrella/${it.name}" })
    }
  }

  return result
}

/*
 * Resolves a module map symbol's headers into an ordered list. Explicitly listed headers come
 * first, followed by either the resolved umbrella header or the contents of the umbrella
 * directory. The generic inline function receives the lookup strategy as two lambdas: one resolves
 * a header name, the other enumerates a directory. The public wrappers supply virtual-file
 * resolution or raw relative-path strings.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol

/**
 * Collects a correctly ordered list of module's headers.
 * Non-existent headers are stripped from the result.
 */
inline fun <R> collectIncludeHeaders(module: ModuleMapSymbol,
                                     resolve: (String) -> R?,
                                     enumerateChildren: (String, VirtualFile) -> Sequence<R>?
): List<R> {
  val r = mutableListOf<R>()
  // Declared headers keep their order, and any that the resolver maps to null are skipped.
  for (it in module.headers) {
    resolve(it)?.let { r.add(it) }
  }
  // A resolved umbrella header takes precedence, and the umbrella directory is scanned only when
  // it is absent or unresolvable; if the directory name or its virtual file is missing, only the
  // explicit headers are returned.
  val umbrellaFile = module.umbrellaHeader?.let { resolve(it) }
  if (umbrellaFile != null) r.add(umbrellaFile)
  else {
    val umbrellaDir = module.umbrellaDir ?: return r
    val vUmbrellaDir = module.umbrellaDirVirtualFile ?: return r
    enumerateChildren(umbrellaDir, vUmbrellaDir)?.let { r.addAll(it) }
  }
  return r
}

fun collectIncludeHeaders(module: ModuleMapSymbol): List<VirtualFile> {
  val resolver = module.getPathResolver()
  return collectIncludeHeaders(module, resolver::resolveHeader) { _, umbrellaDir ->
    umbrellaDir.children.asSequence()
  }.takeIf { it.isNotEmpty() } ?: emptyList()
}

fun collectInternalHeaders(module: ModuleMapSymbol): List<VirtualFile> {
  val resolver = module.getPathResolver()
  return module.inferredHeaders.mapNotNull { resolver.resolveHeader(it) }.ifEmpty { emptyList() }
}

fun getIncludeHeaderRelativePaths(module: ModuleMapSymbol): List<String> {
  // The identity resolver never returns null, so declared names are kept even when no file exists;
  // directory entries become "dirName/fileName", for example "Headers/Foo.h".
  return collectIncludeHeaders(module, { it }) { umbrellaDirName, umbrellaDir ->
    umbrellaDir.children?.asSequence()?.map { file -> "$umbrellaDirName/${file.name}" }
  }
}

/*
 * Lists the header files or header paths that a module map symbol exposes. Explicit headers come
 * first, then either the umbrella header alone or, if there is none, every child of the umbrella
 * directory. One private inline routine fixes that order, and two public wrappers plug in
 * resolution either to virtual files or to unresolved path strings. Internal headers come
 * separately, from the inferred headers.
 */
@file:JvmName("ModuleMapHeaderResolve")

package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol

private inline fun <R> collectIncludeHeaders(module: ModuleMapSymbol, resolve: (String) -> R?, enumerateChildren: (String, VirtualFile) -> Sequence<R>?): List<R> {
    val result = module.headers.mapNotNullTo(mutableListOf(), resolve)

    // When the umbrella header resolves, return at once so that the umbrella directory's children
    // are never added next to it.
    module.umbrellaHeader?.let(resolve)?.let {
        result.add(it)
        return result
    }

    val umbrellaDir = module.umbrellaDir ?: return result

    // Both the umbrella directory path and its virtual file must be present; if either is null,
    // only the explicit headers are returned.
    val umbrellaDirVirtualFile = module.umbrellaDirVirtualFile ?: return result

    enumerateChildren(umbrellaDir, umbrellaDirVirtualFile)?.let(result::addAll)

    return result
}

fun collectIncludeHeaders(module: ModuleMapSymbol): List<VirtualFile> =
    collectIncludeHeaders(module, module.pathResolver::resolveHeader) { _, umbrellaDirVirtualFile ->
        umbrellaDirVirtualFile.children.asSequence()
    }

fun collectInternalHeaders(module: ModuleMapSymbol): List<VirtualFile> =
    module.inferredHeaders.mapNotNull(module.pathResolver::resolveHeader)

/**
 * Paths stay unresolved here, and each directory child is joined to the umbrella path, so a
 * directory "Headers" holding "a.h" gives "Headers/a.h".
 */
fun getIncludeHeaderRelativePaths(module: ModuleMapSymbol): List<String> =
    collectIncludeHeaders(module,
            resolve = { it },
            enumerateChildren = { umbrellaDir, umbrellaDirVirtualFile ->
                umbrellaDirVirtualFile.children?.asSequence()?.map { file -> "$umbrellaDir/${file.name}" }
            })

package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot

internal val LOG: Logger = Logger.getInstance(OCWorkspace::class.java)

/**
 * Workspace model updates compute settings for many files; they must not block the UI thread.
 */
internal fun checkNoDispatch() {
  if (ApplicationManager.getApplication().isDispatchThread) {
    LOG.error("The OCWorkspace model must not be updated on the UI thread")
  }
}

/**
 * Compares two maps key by key: [bit] when their keys differ, else the OR of [diff] over the values of each key.
 */
internal inline fun <K, A, B> mapDiff(a: Map<K, A>, b: Map<K, B>, bit: Int, diff: (A, B) -> Int): Int {
  if (a.size != b.size) return bit
  var result = 0
  for ((key, valueA) in a) {
    if (!b.containsKey(key)) return bit
    @Suppress("UNCHECKED_CAST")
    result = result or diff(valueA, b[key] as B)
  }
  return result
}

@JvmName("mapDiffWith")
internal inline fun <K, A, B> Map<K, A>.mapDiff(other: Map<K, B>, bit: Int, diff: (A, B) -> Int): Int =
  mapDiff(this, other, bit, diff)

/**
 * The root a header search path is looked up in, held by a file pointer of [filePointers] so it follows the directory.
 */
internal fun createHeadersSearchRoot(project: Project, path: HeadersSearchPath, filePointers: OCWorkspaceFilePointers): HeadersSearchRoot =
  IncludedHeadersRoot(project, filePointers.createFor(path.url, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES), path.kind, path.isRecursive)

/**
 * Mapped include names compare with forward slashes and ignoring case.
 */
internal fun String.normalizeIncludeName(): String = FileUtil.toSystemIndependentName(this).lowercase()

/**
 * Removes the state directories older versions kept the workspace in. This version keeps the workspace state only in the
 * workspace model, and no directory of an older layout is known here, so there is nothing to remove.
 */
@Suppress("UnusedReceiverParameter")
internal fun OCWorkspaceImpl.deleteLegacyStateDirectories() {
}

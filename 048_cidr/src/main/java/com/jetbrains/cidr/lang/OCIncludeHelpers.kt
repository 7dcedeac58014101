/*
 * Resolves an include path against an ordered list of header search roots, consulting header maps
 * along the way when the configuration's header map manager supports them, and otherwise doing a
 * plain first-segment cache lookup. The private loop splits the roots at each HeaderMapRoot and
 * searches the roots before it through the segment cache. If nothing is found, it lets that map
 * rewrite the path, tries the rewritten path directly, and then continues with the roots after the
 * map. A found file is returned through the result Ref, with the Boolean reporting success.
 */
package com.jetbrains.cidr.lang

import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VFileProperty
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCIncludeHelpers.HeaderRootsSegmentCache
import com.jetbrains.cidr.lang.OCIncludeHelpers.findAbsoluteHeader
import com.jetbrains.cidr.lang.OCIncludeHelpers.findHeader
import com.jetbrains.cidr.lang.OCIncludeHelpers.setDefaultDelimiter
import com.jetbrains.cidr.lang.hmap.OCHeaderMapManager
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

fun findHeaderUsingSegmentCache(
    rootAndConfiguration: OCResolveRootAndConfiguration,
    segmentCache: HeaderRootsSegmentCache,
    headerRoots: List<HeadersSearchRoot>,
    pathElements: List<String>,
    normalizedPath: String,
    afterDirRef: Ref<VirtualFile>,
    result: Ref<VirtualFile>
): Boolean {

    // A null configuration means no header map is ever consulted and only the segment cache is
    // searched.
    rootAndConfiguration.configuration?.let { configuration ->
        val headerMapManager = OCHeaderMapManager.getInstance(configuration.project)
        if (headerMapManager.isSupported(configuration, rootAndConfiguration.kind, rootAndConfiguration.rootFile)) {
            // wasMapped starts false because no map has rewritten the path yet.
            return findHeaderUsingSegmentCache(
                segmentCache, headerRoots, headerMapManager, configuration.fileSeparators, pathElements, normalizedPath, afterDirRef, result, false
            )
        }
    }
    return findHeaderInSegmentCache(segmentCache, headerRoots, pathElements, afterDirRef, result)
}


private fun findHeaderUsingSegmentCache(
    segmentCache: HeaderRootsSegmentCache,
    headerRoots: List<HeadersSearchRoot>,
    headerMapManager: OCHeaderMapManager,
    pathSeparators: CidrFileSeparators,
    pathElements: List<String>,
    normalizedPath: String,
    afterDirRef: Ref<VirtualFile>,
    result: Ref<VirtualFile>,
    wasMapped: Boolean
): Boolean {
    var currentHeaderRoots = headerRoots
    var currentPathElements = pathElements
    var currentNormalizedPath = normalizedPath
    var currentMapped = wasMapped

    while (true) {

        // A null partition means no HeaderMapRoot remains, so the whole remaining list is searched
        // as preceding.
        val partition = currentHeaderRoots.partitionBy<HeaderMapRoot>();
        val preceding: List<HeadersSearchRoot> = partition?.preceding ?: currentHeaderRoots

        // When the map is the first remaining root, preceding is empty and the cache lookup is
        // skipped.
        if (preceding.isNotEmpty() && findHeaderInSegmentCache(segmentCache, preceding, currentPathElements, afterDirRef, result)) {
            // Symlinks are replaced by canonical files only for hits reached after some map
            // rewrote the path.
            if (currentMapped) resolveSymlink(result)
            return true
        } else if (partition == null) {
            return false
        } else {
            // A null result means the map has no entry, so the path stays unchanged for the
            // succeeding roots.
            val mappedPath = headerMapManager.resolveInclude(partition.map, currentNormalizedPath)
            if (mappedPath != null) {
                currentPathElements = pathSeparators.split(mappedPath)
                // The rewritten path is tried as an absolute header before any further roots are
                // searched.
                if (findAbsoluteHeader(mappedPath, currentPathElements[0], result)) {
                    resolveSymlink(result)
                    return true
                }
                // The rewritten path is normalized to the default delimiter so that the next
                // header map is queried in the same form.
                currentNormalizedPath = setDefaultDelimiter(mappedPath, pathSeparators)
            }
            // Once any map has matched, the flag stays true for every later hit.
            currentMapped = currentMapped || mappedPath != null
            // Each pass drops the map it consumed, so the loop ends. For [A, M1, B, M2, C] it
            // searches A, maps via M1, searches B, maps via M2, searches C, and then returns
            // false.
            currentHeaderRoots = partition.succeeding
        }
    }
}

/**
 * findHeader receives the cache built for exactly these roots and the candidate files for the
 * first path element.
 */
private fun findHeaderInSegmentCache(
    segmentCache: HeaderRootsSegmentCache,
    headerRoots: List<HeadersSearchRoot>,
    pathElements: List<String>,
    afterDirRef: Ref<VirtualFile>,
    result: Ref<VirtualFile>
) = findHeader(segmentCache.getFirstSegmentCache(headerRoots).getFiles(pathElements[0]), pathElements, afterDirRef, result)


private fun resolveSymlink(result: Ref<VirtualFile>) {
    val file = result.get() ?: return
    if (file.`is`(VFileProperty.SYMLINK)) result.set(file.getCanonicalFile())
}

// Splits the list around the first root of type T
inline private fun <reified T : HeadersSearchRoot> List<HeadersSearchRoot>.partitionBy(): RootsPartition<T>? {
    for ((i, headerRoot) in this.withIndex()) {
        if (headerRoot is T) {
            // For a map at i = 1 in a list of 3, preceding is [0] and succeeding is [2]. Both are
            // subList views of the original list.
            return RootsPartition(this.subList(0, i), headerRoot, this.subList(i + 1, this.size))
        }
    }
    return null
}

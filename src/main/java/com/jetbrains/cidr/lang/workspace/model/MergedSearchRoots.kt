/*
 * Groups three lists of file URLs: user header search roots, header search roots and module search
 * paths.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

internal class MergedSearchRoots(val userHeaderSearchRoots: List<VirtualFileUrl>,
                                 val headerSearchRoots: List<VirtualFileUrl>,
                                 val moduleSearchPaths: List<VirtualFileUrl>)

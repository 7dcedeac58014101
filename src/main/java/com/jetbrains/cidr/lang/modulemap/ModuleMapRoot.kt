package com.jetbrains.cidr.lang.modulemap

import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

/**
 * A headers search root whose module maps are serialized, with its stable id (as
 * ModuleMapRootIDService names it, e.g. "file:///usr/include:false"); roots without an id get no
 * persistent storage. Two roots are equal when their search root and id are.
 */
data class ModuleMapRoot(val root: HeadersSearchRoot, val id: String?)

package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

/** A header search root together with the module maps found at it. */
data class ModuleMapPackWithRoot(val headersSearchRoot: HeadersSearchRoot, val moduleMapPack: ModuleMapPack)

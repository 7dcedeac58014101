package com.jetbrains.cidr.lang.modulemap.serialization

/**
 * The stable name of a header search root in the module map caches.
 */
data class ModuleMapRootId(val id: String)

package com.jetbrains.cidr.lang.modulemap.psi.impl.legacy

object ModuleMapLegacyWildcardModuleId {
  /**
   * The export list of a module declaring `export *`; modules compare their export list with this
   * very instance to tell a wildcard export.
   */
  @JvmField
  val MODULE_EXPORT_WILDCARD: List<String> = listOf("*")
}

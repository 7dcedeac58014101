/*
 * Top-level document holding the main source file and its V2 diagnostics.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import kotlin.jvm.JvmField

class YamlDataV2 {
  @JvmField
  var MainSourceFile: String? = null

  @JvmField
  var Diagnostics: List<YamlDiagnosticV2>? = null
}

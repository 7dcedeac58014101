/*
 * Holds the settings of a single-file C++ run as four nullable strings, persisted through string()
 * delegates. makeSnapshot copies their current values into an immutable Data.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class CppFileRunConfigurationOptions : LocatableRunConfigurationOptions() {

  data class Data(
    val sourceFile: String?,
    val compilerOptions: String?,
    val toolchainName: String?,
    val compilerFile: String?
  )

  var sourceFile: String? by string()
  var compilerOptions: String? by string()
  var toolchainName: String? by string()
  var compilerFile: String? by string()

  /**
   * Data's generated equals compares two snapshots field by field.
   */
  fun makeSnapshot() = Data(sourceFile, compilerOptions, toolchainName, compilerFile)
}

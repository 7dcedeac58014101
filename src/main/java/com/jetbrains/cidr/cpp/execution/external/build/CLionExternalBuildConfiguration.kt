package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import java.util.UUID

/**
 * A named way to build an external target: a build step, a clean step and the toolchain they run
 * with. The id stays the same across renames.
 */
class CLionExternalBuildConfiguration(
  override val name: String,
  val build: CLionExternalConfiguration?,
  val clean: CLionExternalConfiguration?,
  val toolchainName: String?,
  val id: UUID = UUID.randomUUID()
) : UserDataHolderBase(), CidrBuildConfiguration {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CLionExternalBuildConfiguration) return false
    return id == other.id && name == other.name && build == other.build && clean == other.clean && toolchainName == other.toolchainName
  }

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = name
}

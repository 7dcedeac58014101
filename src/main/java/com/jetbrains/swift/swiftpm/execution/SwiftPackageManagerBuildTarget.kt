package com.jetbrains.swift.swiftpm.execution

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import java.io.File
import java.io.Serializable
import javax.swing.Icon

/**
 * One target of a Swift package, as the manifest handler records it: its id, the manifest it is
 * declared in, its kind and the build configurations it is built in.
 */
class SwiftPackageManagerBuildTarget(
  val targetId: SwiftPackageManagerTargetId,
  @NlsSafe private val projectName: String,
  val targetInfo: SwiftPackageManifest.Target,
  val manifest: File,
  private val buildConfigurations: MutableList<SwiftPackageManagerBuildConfiguration>,
  val type: TargetType
) : CidrBuildTarget<SwiftPackageManagerBuildConfiguration>, Serializable {

  enum class TargetType { EXECUTABLE, LIBRARY, TEST }

  val isTest: Boolean get() = type == TargetType.TEST

  val packageName: String get() = targetId.packageName

  override fun getName(): String = targetId.targetName

  override fun getProjectName(): String = projectName

  override fun getBuildConfigurations(): MutableList<SwiftPackageManagerBuildConfiguration> = buildConfigurations

  override fun getIcon(): Icon? = null

  override fun isExecutable(): Boolean = type == TargetType.EXECUTABLE

  override fun toString(): String = "$packageName:$name"
}

/*
 * A bridge target that stores only the project file and the target id, and looks the PBXTarget up
 * again inside a read action on every access. If the target is removed, target becomes null and
 * isValid becomes false. Equality and hashing use the pbxproj file and the id, so separate
 * instances for the same target compare equal. getTargetModule maps a resolve configuration to a
 * similar one for this target and returns that configuration's Swift source module.
 */
package com.jetbrains.swift.symbols

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.codeinsight.resolve.SwiftModule
import com.jetbrains.swift.codeinsight.resolve.SwiftModuleManager
import java.util.Objects

/**
 * Bridge target that refers to a target of an Xcode project by its id.
 *
 * @param target  target in open AppCode project
 */
class AppCodeSwiftBridgeTarget(target: PBXTarget) : SwiftBridgeTarget {
  private val file = target.file

  private val targetId = target.id

  /**
   * Yields null when the id is no longer found or the element found is not a PBXTarget.
   */
  val target: PBXTarget?
    get() = ApplicationManager.getApplication().runReadAction(Computable { file.findById(targetId) }) as? PBXTarget

  val isValid: Boolean
    get() = target != null

  override fun equals(other: Any?) = this === other ||
                                     other is AppCodeSwiftBridgeTarget &&
                                     this.file.pbxProjFile == other.file.pbxProjFile &&
                                     this.targetId == other.targetId

  override fun hashCode() = Objects.hash(file.pbxProjFile, targetId)

  override fun getTargetModule(configuration: OCResolveConfiguration): SwiftModule? {
    val target = target ?: return null
    // Returns null when Xcode metadata has no comparable configuration for this target, for
    // example when the target has been removed.
    val targetConfiguration = XcodeMetaData.findSimilarResolveConfigurationFor(configuration, target) ?: return null

    return SwiftModuleManager.getInstance(configuration.project).getSourceModule(targetConfiguration)
  }
}

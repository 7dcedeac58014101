/*
 * Converts a raw section from the generated build-messages model into an immutable wrapper. The
 * private constructor makes every instance go through the factory, which returns null for the log
 * root or for a section without an identifier.
 */
package com.jetbrains.cidr.execution.build.log

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.xcode.XCLog
import com.jetbrains.cidr.xcode.auto_generated.BuildMessages
import org.jetbrains.annotations.NonNls

/**
 * Wrapper for Xcode log section info
 */
class AppCodeBuildLogSection private constructor(
  @NlsSafe val title: String,
  @NonNls val identifier: String,
  val rawType: Long,
  @NonNls val signature: String?,
  @NonNls val xcodeDomainTypeIdentifier: String?
) {

  companion object {
    fun create(
      appcodeBuildLogSection: BuildMessages.BuildLogSection
    ): AppCodeBuildLogSection? {
      // The root section gets no wrapper, so callers receive null, just as they do for corrupted
      // input.
      if (appcodeBuildLogSection.isBuildLogRoot) {
        return null
      }

      val title = appcodeBuildLogSection.title
      val identifier = appcodeBuildLogSection.getIdentifier()
      // An empty identifier is also treated as corrupt, and it is logged as an error instead of
      // being thrown.
      if (identifier.isNullOrEmpty()) {
        XCLog.LOG.error("Build log section is corrupted")
        return null
      }

      val rawType = appcodeBuildLogSection.type
      val signature = appcodeBuildLogSection.signature
      val xcodeDomainTypeIdentifier = appcodeBuildLogSection.xcodeDomainTypeIdentifier

      return AppCodeBuildLogSection(title, identifier, rawType, signature, xcodeDomainTypeIdentifier)
    }
  }
}

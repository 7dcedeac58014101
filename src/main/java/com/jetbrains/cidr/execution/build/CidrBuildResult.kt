package com.jetbrains.cidr.execution.build

import com.intellij.build.events.BuildEventsNls
import com.intellij.openapi.ui.MessageType

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/** Models and stores the result of a build. */
data class CidrBuildResult
@JvmOverloads
constructor(
  /** `true` if the build succeeded */
  val succeeded: Boolean,
  /** `true` if the build was stopped before it could complete */
  val canceled: Boolean,
  /** Time the build started. */
  val started: Long,
  /** Time the build took to execute. */
  val duration: Long = 0,
  /** Number of compilation errors */
  val errors: Int = 0,
  /** Number of compilation warnings */
  val warnings: Int = 0,
  /** A message describing the build result */
  @BuildEventsNls.Message val message: String = ""
) {

  // A canceled build that did not succeed is reported as an error.
  val messageType: MessageType
    get() = if (succeeded) MessageType.INFO else MessageType.ERROR

  /** @param that A build to merge this build with. */
  fun merge(that: CidrBuildResult): CidrBuildResult =
    if (started < that.started) merge(this, that) else merge(that, this)

  fun withMessage(@BuildEventsNls.Message message: String) = copy(message = message)

  companion object {

    // The earlier-started result goes first, so the merge keeps the earliest start and the later
    // build's message. Starts 100 and 200 with durations 5 and 7 give start 100, duration 12. With
    // equal starts, the receiver's message wins.
    @JvmStatic
    fun merge(first: CidrBuildResult, second: CidrBuildResult) =
      CidrBuildResult(
        first.succeeded && second.succeeded,
        first.canceled || second.canceled,
        first.started,
        first.duration + second.duration,
        first.errors + second.errors,
        first.warnings + second.warnings,

        // The second build's message represents the merged result.
        second.message
      )
  }
}

package com.jetbrains.cidr.execution.build.log

import com.jetbrains.cidr.execution.build.BuildMessage

/**
 * An interface for listening xcodebuild log events.
 */
interface XcodeBuildLogEventsListener {
  /**
   * Called when a new message is appended to an existing section.
   *
   * @param buildMessage The appended message.
   * @param parentMessage The message of the section it is appended to.
   */
  fun onMessageAppend(buildMessage: BuildMessage, parentMessage: BuildMessage)

  /**
   * Called when a new section is appended to an existing section or to the root.
   * The parent section message could be null (in case of root).
   */
  fun onSectionAppend(section: AppCodeBuildLogSection, sectionMessage: BuildMessage, parentSectionMessage: BuildMessage?)

  /**
   * Called when a section is closed.
   *
   * @param sectionMessage The section message to close.
   */
  fun onSectionClose(sectionMessage: BuildMessage)

  /**
   * Called on a build progress update.
   *
   * @param percentComplete The current percentage complete.
   * @param buildOperationTitle The build operation title.
   */
  fun onProgressUpdate(percentComplete: Double, buildOperationTitle: String?)
}

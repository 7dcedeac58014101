/*
 * Relays the build-log events of one build, picked out by its build id, into a message view and a
 * progress indicator. The constructor subscribes to the project message bus. When the matching
 * build finishes, it disconnects, appends a summary message typed by the result and unfolds
 * warnings unless the result is an error. Section appends set progress text from a table of
 * signature prefixes. Once the build service has reported progress, a volatile flag makes those
 * section updates leave the main text alone and change only the secondary text. The overridden
 * callbacks are synchronized on this instance, so message-view calls from them run one at a time.
 */
package com.jetbrains.cidr.execution.build.log

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.MessageType.ERROR
import com.intellij.openapi.ui.MessageType.WARNING
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.build.BuildMessage
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildId
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.build.MessageViewAdapter
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

/**
 * Listens to several build events and performs several util operations (such as updating progress indicator) by given events.
 */
internal class XcodeBuildLogEventsListenerImpl(
  project: Project,
  cidrBuildId: CidrBuildId,
  private val myMessageView: MessageViewAdapter,
  private val myProgressIndicator: ProgressIndicator)
  : XcodeBuildLogEventsListener {

  /**
   * Written by the synchronized callback thread and read inside runnables run through invokeLater,
   * so it needs volatile visibility. It is never reset to false once set.
   */
  @Volatile
  private var hasReceivedBuildProgressUpdateFromBuildService = false

  init {
    // The connection stays subscribed until the afterFinished handler below sees this listener's
    // build id and disconnects it.
    val connection = project.messageBus.connect()
    connection.subscribe(
      CidrBuildListener.TOPIC,
      object : CidrBuildListener {
        override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
          // Finish events for other builds arrive on the same topic; they are skipped and the
          // connection stays open.
          if (cidrBuildId != buildEvent.buildId) return

          // Disconnecting first means the summary message and unfolding happen once for this build
          // id.
          connection.disconnect()
          val messageType = result.messageType
          addStatisticsMessage(messageType, result.message)
          // Warnings are unfolded for WARNING, info and any other non-ERROR result; after a failed
          // build they stay folded.
          if (messageType != ERROR) myMessageView.unfoldAllWarnings()
        }
      })
  }

  private fun addStatisticsMessage(messageType: MessageType, message: String) {
    // Build message categories: 4 - error, 5 - warning, 3 - info
    val buildMessageType = when (messageType) {
      ERROR -> 4
      WARNING -> 5
      else -> 3
    }
    // The summary is added with a null parent, unlike the section and child messages that pass
    // one.
    myMessageView.addMessage(BuildMessage(buildMessageType, message), null, false)
  }

  /**
   * All four overridden callbacks share this instance's lock, so concurrent event threads add
   * messages one after another.
   */
  @Synchronized
  override fun onMessageAppend(buildMessage: BuildMessage, parentMessage: BuildMessage) {
    myMessageView.addMessage(buildMessage, parentMessage, false)
  }

  @Synchronized
  override fun onSectionAppend(section: AppCodeBuildLogSection, sectionMessage: BuildMessage, parentSectionMessage: BuildMessage?) {
    // Only a runnable is queued here; the indicator text changes later on the UI thread, after the
    // message below has already been added.
    updateProgressIndicatorText(section)
    myMessageView.addMessage(sectionMessage, parentSectionMessage, false)
  }

  @Synchronized
  override fun onSectionClose(sectionMessage: BuildMessage) {
    myMessageView.closeSection(sectionMessage)
  }

  @Synchronized
  override fun onProgressUpdate(percentComplete: Double, @NlsContexts.ProgressText buildOperationTitle: String?) {
    // The flag is set before the runnable is queued, so any section runnable that runs after this
    // call skips the prefix-based text.
    hasReceivedBuildProgressUpdateFromBuildService = true
    ApplicationManager.getApplication().invokeLater {
      myProgressIndicator.isIndeterminate = false
      // The build service reports percentages from 0 to 100, for example 42.5 becomes a fraction
      // of 0.425.
      myProgressIndicator.fraction = percentComplete / 100
      myProgressIndicator.text = buildOperationTitle
    }
  }

  private fun updateProgressIndicatorText(section: AppCodeBuildLogSection) {
    ApplicationManager.getApplication().invokeLater {
      if (!hasReceivedBuildProgressUpdateFromBuildService) {
        // The first prefix in list order wins. A section whose signature is null matches nothing,
        // so the text is set to null.
        myProgressIndicator.text = BUILD_PHASE_PREFIXES_WITH_DESCRIPTIONS.firstOrNull { section.signature?.startsWith(it.prefix) ?: false }?.description
      }
      // Secondary text tracks the section title even after the build service has taken over the
      // main text.
      myProgressIndicator.text2 = section.title
    }
  }

  companion object {
    /**
     * Order matters because matching uses startsWith: "AnalyzeShallow" sits before "Analyze", so a
     * signature starting with "AnalyzeShallow" gets its own description instead of the generic
     * analyze one. The descriptions are resolved from the bundle once, when the companion is
     * initialized.
     */
    private val BUILD_PHASE_PREFIXES_WITH_DESCRIPTIONS = listOf(
      // BuildTarget
      Phase("Build target", AppCodeBundle.message("build.phase.build.build")),

      // Check dependencies
      Phase("Check dependencies", AppCodeBundle.message("build.phase.checkDependencies")),

      // CreateBuildDirectory
      Phase("Write auxiliary files", AppCodeBundle.message("build.phase.writeAuxFiles")),
      Phase("WriteAuxiliaryFile", AppCodeBundle.message("build.phase.writeAuxFiles")),
      Phase("Create product structure", AppCodeBundle.message("build.phase.createProductStructure")),
      Phase("CreateBuildDirectory", AppCodeBundle.message("build.phase.createProductStructure")),
      Phase("MkDir", AppCodeBundle.message("build.phase.createProductStructure")),

      // Preprocess
      Phase("Preprocess", AppCodeBundle.message("build.phase.processInfoPlistFiles")),
      Phase("ProcessInfoPlistFile", AppCodeBundle.message("build.phase.processInfoPlistFiles")),

      // Build system information
      Phase("Prepare build", AppCodeBundle.message("build.phase.prepare.build")),
      Phase("Build system information", AppCodeBundle.message("build.phase.prepare.build")),

      // PrecompileHeaders
      Phase("ProcessPCH", AppCodeBundle.message("build.phase.processPCH")),
      Phase("ProcessPCH++", AppCodeBundle.message("build.phase.processPCH")),

      // ClangLex
      Phase("Lex", AppCodeBundle.message("build.phase.lex")),

      // CompileC
      Phase("CompileC", AppCodeBundle.message("build.phase.compile")),

      // Swift
      Phase("CompileSwiftSources", AppCodeBundle.message("build.phase.compile")),
      Phase("CompileSwift", AppCodeBundle.message("build.phase.compile")),
      Phase("SwiftCodeGeneration", AppCodeBundle.message("build.phase.swiftCodeGen")),
      Phase("MergeSwiftModule", AppCodeBundle.message("build.phase.mergeSwiftModule")),

      // Analyze Shallow
      Phase("AnalyzeShallow", AppCodeBundle.message("build.phase.analyzeShallow")),

      // SharedLD
      Phase("Ld", AppCodeBundle.message("build.phase.link")),

      // Libtool
      Phase("Libtool", AppCodeBundle.message("build.phase.libtool")),

      // Dsymutil
      Phase("GenerateDSYMFile", AppCodeBundle.message("build.phase.generateDebugSymbols")),

      // Analyze
      Phase("Analyze", AppCodeBundle.message("build.phase.analyze")),

      // Copy file
      Phase("PBXCp", AppCodeBundle.message("build.phase.copyPBX")),
      Phase("CopyPlistFile", AppCodeBundle.message("build.phase.copyPlistFile")),
      Phase("CopyTiffFile", AppCodeBundle.message("build.phase.copyTiffFile")),
      Phase("CopyPNGFile", AppCodeBundle.message("build.phase.copyPNGFile")),
      Phase("CpHeader", AppCodeBundle.message("build.phase.copyHeader")),
      Phase("CpResource", AppCodeBundle.message("build.phase.copyResource")),
      Phase("CopyStringsFile", AppCodeBundle.message("build.phase.copyStringsFile")),
      Phase("Ditto", AppCodeBundle.message("build.phase.copy")),
      Phase("CopySwiftLibs", AppCodeBundle.message("build.phase.copySwiftLib")),

      // Compile Interface Builder
      Phase("CompileStoryboard", AppCodeBundle.message("build.phase.compileStoryboards")),
      Phase("DataModelCompile", AppCodeBundle.message("build.phase.compileDataModels")),
      Phase("DataModelVersionCompile", AppCodeBundle.message("build.phase.compileDataModels")),
      Phase("CompileXIB", AppCodeBundle.message("build.phase.compileUIResources")),
      Phase("CompileAssetCatalog", AppCodeBundle.message("build.phase.compileAssets")),
      Phase("StripNIB", AppCodeBundle.message("build.phase.stripNIB")),
      Phase("LinkStoryboards", AppCodeBundle.message("build.phase.linkStoryboards")),

      // PhaseScriptExecution
      Phase("PhaseScriptExecution", AppCodeBundle.message("build.phase.executeScript")),

      // CreateUniversalBinary
      Phase("CreateUniversalBinary", AppCodeBundle.message("build.phase.createUniversalBinary")),

      // ProcessProductPackaging
      Phase("ProcessProductPackaging", AppCodeBundle.message("build.phase.processProductPackaging")),

      // CodeSign
      Phase("CodeSign", AppCodeBundle.message("build.phase.signing")),

      // PBXSymLink
      Phase("SymLink", AppCodeBundle.message("build.phase.createSymLinks")),

      // PBXTouch
      Phase("Touch", AppCodeBundle.message("build.phase.touch")),
    )

    /**
     * Each prefix is compared with startsWith against a section signature. Several prefixes map to
     * the same description, for example "Write auxiliary files" and "WriteAuxiliaryFile".
     */
    private class Phase(@Suppress("PropertyName") @NonNls val prefix: String, @Nls val description: String)
  }
}

/*
 * Turns a build process's text output into build-view events and progress-indicator updates. Each
 * stdout line is classified by an ordered chain of regexes. Step lines (compiling, merging,
 * linking, copying resources) finish the current step and open a new start event. Diagnostics
 * become error or warning message events, and later unmatched lines are appended to the latest
 * one. The current step event, its "[n/m]" progress and one pending message event are shared
 * state, flushed to the BuildViewManager by lastEventFinished and lastMessageEventFinished. When
 * the process terminates, the open step is finished as success or failure according to the exit
 * code.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.build.BuildViewManager
import com.intellij.build.FilePosition
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.BuildEventsNls
import com.intellij.build.events.Failure
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FileMessageEventImpl
import com.intellij.build.events.impl.FinishEventImpl
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.StartEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import java.io.File
import java.util.UUID
import kotlin.text.Regex
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.Contract
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly

/**
 * Attached as a process listener; all events are reported under buildTaskId, which is also the
 * parent of any event that has no open step.
 */
class SwiftPackageManagerBuildListener(
    val project: Project,
    val indicator: ProgressIndicator,
    private val viewManager: BuildViewManager,
    private val buildTaskId: Any
) : ProcessAdapter() {
    /**
     * Parser state: decides how the next unrecognised line is treated (appended, dropped or
     * reported) and which indicator text a step gets.
     */
    private var state: State = State.START
    private var lastEvent: BuildEvent? = null
    private var lastProgress: Progress? = null
    private var lastMessageEvent: MessageEventImpl? = null
    /**
     * Becomes true once any line fell through to the catch-all branch of onTextAvailable, so tests
     * can detect unparsed output.
     */
    @get:TestOnly
    var processedUnknownEvents = false
        private set

    private fun updateIndicatorText(@NlsContexts.ProgressDetails message: String) {
        val newText = when (state) {
            // Module name is the second token of the message, e.g. "Compiling Foo a.swift" split
            // on ' ' gives "Foo", and "Compiling Swift Module 'Foo' (2 sources)" split on '\''
            // gives "Foo"; without a second token only a generic text is shown.
            State.COMPILING, State.COMPILING_SWIFT_OLD -> {
                val separator = if (state == State.COMPILING_SWIFT_OLD) '\'' else ' '
                val moduleName = message.split(separator).getOrNull(1)
                if (moduleName != null) {
                    SwiftPackageManagerBundle.message("build.compiling.module", moduleName)
                } else {
                    SwiftPackageManagerBundle.message("build.compiling")
                }
            }
            State.LINKING -> SwiftPackageManagerBundle.message("build.linking")
            State.COPYING_RESOURCES -> SwiftPackageManagerBundle.message("build.copying.resources")
            else -> null
        }
        // A step with a "[3/10]" prefix switches the indicator to determinate at 0.3; steps
        // without a prefix leave the fraction as it was.
        lastProgress?.let {
            indicator.isIndeterminate = false
            indicator.fraction = it.fraction
        }
        if (newText != null) {
            indicator.text = newText
        }
        // The secondary text always shows the full step message, even when no primary text was
        // chosen.
        indicator.text2 = message
    }

    /**
     * Opens a new step: strips the progress prefix, records the start event and its progress as
     * the current step and updates the indicator; the caller must finish the previous step first
     * and send the returned event.
     */
    internal fun newEvent(text: String): BuildEvent {
        val id = UUID.randomUUID()
        val (message, progress) = splitProgressAndMessage(text)
        val event = StartEventImpl(
            id,
            buildTaskId,
            System.currentTimeMillis(),
            message
        )
        lastEvent = event
        lastProgress = progress
        updateIndicatorText(message)
        return event
    }

    private fun newMessageEvent(
        isError: Boolean,
        @BuildEventsNls.Title title: String,
        @BuildEventsNls.Message text: String,
        filePosition: FilePosition? = null
    ): MessageEventImpl {
        // Diagnostics nest under the open step so they appear beneath it in the build view.
        val parentId = lastEvent?.id ?: buildTaskId
        val kind = if (isError) MessageEvent.Kind.ERROR else MessageEvent.Kind.WARNING
        // Group is chosen from state as it is at call time; all callers in onTextAvailable assign
        // state before calling.
        val group = if (state == State.LINKING) {
            SwiftPackageManagerBundle.message("build.messages.linker")
        } else {
            SwiftPackageManagerBundle.message("build.messages.compiler")
        }
        val event = if (filePosition == null) MessageEventImpl(parentId, kind, group, title, text) else
            FileMessageEventImpl(parentId, kind, group, title, text, filePosition)
        // Kept as pending so that following continuation lines can extend its description before
        // it is flushed.
        lastMessageEvent = event
        return event
    }

    /**
     * Sends the pending message event (again, if it was already sent) with whatever description it
     * has accumulated, then drops it.
     */
    private fun lastMessageEventFinished() {
        lastMessageEvent?.let { viewManager.onEvent(buildTaskId, it) }
        lastMessageEvent = null
    }

    /**
     * A null failures list finishes the step as success; any list, even empty, finishes it as
     * failure. Pending messages are flushed first so they precede the finish event.
     */
    private fun lastEventFinished(failures: List<Failure>? = null) {
        lastMessageEventFinished()
        lastEvent?.id?.also {
            viewManager.onEvent(
                buildTaskId,
                FinishEventImpl(
                    it,
                    buildTaskId,
                    System.currentTimeMillis(),
                    "" + (lastEvent?.message ?: ""),
                    if (failures == null) SuccessResultImpl() else FailureResultImpl(failures)
                )
            )
        }
        lastEvent = null
        lastProgress = null
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        super.onTextAvailable(event, outputType)
        // The very first chunk of output, of any type, is consumed and ignored.
        if (state == State.START) {
            state = State.FIRST_LINE
            return
        }
        if (outputType != ProcessOutputTypes.STDOUT) {
            return
        }
        val line = event.text.trimEnd()
        val newBuildEvent: BuildEvent

        // Local helper that closes the current step before switching state; its one-argument inner
        // call resolves to the member newEvent.
        fun newEvent(text: String, newState: State): BuildEvent {
            lastEventFinished()
            state = newState
            return newEvent(text)
        }

        when {
            // Order matters: the old Swift-module pattern is tested before the general compile
            // pattern, which would also match it.
            COMPILING_SWIFT_OLD_REGEX.matches(line) -> {
                newBuildEvent = newEvent(line, State.COMPILING_SWIFT_OLD)
            }
            COMPILING_REGEX.matches(line) -> {
                newBuildEvent = newEvent(line, State.COMPILING)
            }
            MERGING_REGEX.matches(line) || WRAPPING_AST_REGEX.matches(line) -> {
                newBuildEvent = newEvent(line, State.MERGING)
            }
            LINKING_REGEX.matches(line) -> {
                newBuildEvent = newEvent(line, State.LINKING)
            }
            COPYING_RESOURCES_REGEX.matches(line) -> {
                newBuildEvent = newEvent(line, State.COPYING_RESOURCES)
            }
            // File-positioned errors: title is the text after the third colon, and the position is
            // parsed from "path:line:col".
            ERROR_REGEX.matches(line) || FATAL_ERROR_REGEX.matches(line) -> {
                lastMessageEventFinished()
                if (line.startsWith(CLANG_NOT_FOUND_ERROR)) {
                    Notifications.Bus.notify(
                        Notification(
                            NotificationGroup.createIdWithTitle(
                                "Swift Package Manager",
                                SwiftPackageManagerBundle.message("swift.package.manager")
                            ),
                            SwiftPackageManagerBundle.message("clang.missing.title"),
                            SwiftPackageManagerBundle.message("clang.missing.message"),
                            NotificationType.ERROR
                        ),
                        project
                    )
                }
                state = State.ERROR
                newBuildEvent = newMessageEvent(true, shortenMessage(line), line, parseFilePosition(line))
            }
            // Warnings are sent at once here rather than at the common send below, and stay
            // pending for continuation lines.
            WARNING_REGEX.matches(line) -> {
                lastMessageEventFinished()
                state = State.WARNING
                return viewManager.onEvent(
                    buildTaskId,
                    newMessageEvent(false, shortenMessage(line), line, parseFilePosition(line))
                )
            }
            // Summary lines such as "2 errors generated.", termination notices and blank lines are
            // dropped without changing state.
            TERMINATED_REGEX.matches(line) || LINKER_TERMINATED_REGEX.matches(line) ||
                    ERRORS_INFO_REGEX.matches(line) || line.isBlank() -> {
                return
            }
            MODULE_ERROR_REGEX.matches(line) -> {
                lastMessageEventFinished()
                state = State.ERROR
                newBuildEvent = newMessageEvent(true, line, line)
            }
            MODULE_WARNING_REGEX.matches(line) -> {
                lastMessageEventFinished()
                state = State.WARNING
                newBuildEvent = newMessageEvent(false, line, line)
            }
            // The title is the header without its trailing colon; the symbol list that follows is
            // appended as continuation lines.
            LINKER_ERROR_REGEX.matches(line) -> {
                lastMessageEventFinished()
                state = State.ERROR
                newBuildEvent = newMessageEvent(true, line.trimEnd(':'), line)
            }
            // Any other line after a diagnostic is treated as part of it, e.g. a source excerpt or
            // caret line.
            state == State.ERROR || state == State.WARNING -> {
                val oldDescription = lastMessageEvent?.description ?: ""
                lastMessageEvent?.description = oldDescription + '\n' + line
                return
            }
            // Once a module-includes note or a test-name line is seen, all unrecognised lines are
            // dropped until a recognised line changes the state.
            IGNORED_NOTE_REGEX.matches(line) || IGNORED_TEST_NAME_REGEX.matches(line) -> {
                state = State.IGNORED
                return
            }
            state == State.IGNORED -> {
                return
            }
            else -> {
                // Unrecognised output is still shown, as a plain message under the open step.
                newBuildEvent = MessageEventImpl(lastEvent?.id ?: buildTaskId, MessageEvent.Kind.SIMPLE, null, line, null)
                    .also { processedUnknownEvents = true }
            }
        }

        viewManager.onEvent(buildTaskId, newBuildEvent)
    }

    override fun processTerminated(event: ProcessEvent) {
        super.processTerminated(event)
        // A non-zero exit code marks the last open step as failed with an empty failure list.
        if (event.exitCode == 0) {
            lastEventFinished()
        } else {
            lastEventFinished(listOf())
        }
    }

    private enum class State {
        START, FIRST_LINE, COMPILING, COPYING_RESOURCES, MERGING, LINKING, COMPILING_SWIFT_OLD, ERROR, WARNING, IGNORED
    }

    /**
     * Progress parsed from a "[current/total] " prefix; fraction is current divided by total, e.g.
     * 3/10 gives 0.3.
     */
    private data class Progress(val current: Int, val total: Int) {
        val fraction = current.toDouble() / total
    }

    /**
     * The prefix group is optional, so this pattern matches, possibly empty, at the start of every
     * line.
     */
    private val PROGRESS_REGEX = Regex("^(?:\\[(\\d+)/(\\d+)] )?")
    /**
     * Prepends the optional progress prefix so step patterns accept lines with or without "[n/m]
     * ".
     */
    private fun regexWithProgress(@Language("RegExp") @NonNls regex: String) =
        Regex(PROGRESS_REGEX.pattern + regex)
    private val COMPILING_SWIFT_OLD_REGEX = regexWithProgress("Compil(e|ing) Swift Module.*")
    private val COMPILING_REGEX = regexWithProgress("Compil(e|ing).*")
    private val MERGING_REGEX = regexWithProgress("Merging.*")
    private val WRAPPING_AST_REGEX = regexWithProgress("Wrapping AST for.*")
    private val LINKING_REGEX = regexWithProgress("Link(ing)?.*")
    private val COPYING_RESOURCES_REGEX = regexWithProgress("Copying?.*")
    /**
     * Requires "line:col: warning: ", unlike the module variant below, which accepts an optional
     * prefix without a position.
     */
    private val WARNING_REGEX = Regex("^.*?\\d+:\\d+: warning: .*\\s*")
    private val MODULE_WARNING_REGEX = Regex("^(.*?: )?warning: .*\\s*")
    private val ERROR_REGEX = Regex("^.*?\\d+:\\d+: error: .*\\s*")
    private val MODULE_ERROR_REGEX = Regex("^(.*?: )?error: .*\\s*")
    private val IGNORED_NOTE_REGEX = Regex("^<module\\-includes>.*\\s*")
    /**
     * Matches lines shaped like "Suite.Class/test".
     */
    private val IGNORED_TEST_NAME_REGEX = Regex("^.+\\..+/.+")
    private val FATAL_ERROR_REGEX = Regex("^.*?\\d+:\\d+: fatal error: .*\\s*")
    private val TERMINATED_REGEX = Regex("^error: terminated.*")
    private val ERRORS_INFO_REGEX = Regex("^\\d+ (error|warning).* generated.$")
    private val LINKER_ERROR_REGEX = Regex("^Undefined symbols for architecture.*")
    private val LINKER_TERMINATED_REGEX = Regex("^.*?\\d+: error: link command failed.*\\s*")
    @NonNls
    private val CLANG_NOT_FOUND_ERROR = "error: terminated(1): which clang output:"

    @Contract(pure = true)
    private fun shortenMessage(message: String): String {
        // Splits into at most four parts and keeps the last, e.g. "/a/b.swift:12:5: error: x"
        // gives " error: x".
        return message.split(':', limit = 4).lastOrNull() ?: message
    }

    private fun parseFilePosition(message: String): FilePosition? {
        // Destructuring needs at least three parts; callers pass only lines whose pattern contains
        // "digits:digits:", so two colons are present.
        val (path, line, character) = message.split(':')
        if (path.isBlank()) {
            return null
        }
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        val lineNumber = (line.toIntOrNull() ?: 1) - 1
        val characterNumber = (character.toIntOrNull() ?: 1) - 1
        return FilePosition(file, lineNumber, characterNumber)
    }

    private fun splitProgressAndMessage(rawMessage: String): Pair<String, Progress?> {
        val matcher = PROGRESS_REGEX.toPattern().matcher(rawMessage)
        // replaceFirst leaves the matcher on the prefix match, so the groups below read the
        // "[n/m]" numbers; without a prefix both are null and no Progress is returned.
        val message = matcher.replaceFirst("")
        val current = matcher.group(1)?.toIntOrNull()
        val total = matcher.group(2)?.toIntOrNull()
        return if (current != null && total != null) {
            message to Progress(current, total)
        } else {
            message to null
        }
    }
}

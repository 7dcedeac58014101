/*
 * Recognizes compiler diagnostics of the form path:line:column:kind: text for .cpp or .h files
 * that exist on disk, and turns each into a file message event. It reads the following lines from
 * the reader up to the caret marker line and joins them all into the event's detail text. parse
 * returns false on any mismatch, including a missing or empty follow-up line, and true only after
 * an event was sent.
 */
package com.jetbrains.cidr.cpp.gradle.execution.build.output

import com.intellij.build.FilePosition
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FileMessageEventImpl
import com.intellij.build.output.BuildOutputInstantReader
import com.intellij.build.output.BuildOutputParser

import java.io.File
import java.util.function.Consumer

class CppCompilerOutputParser : BuildOutputParser {

    override fun parse(line: String, reader: BuildOutputInstantReader, messageConsumer: Consumer<in BuildEvent>): Boolean {
        // For "C:\src\a.cpp:12:5: error: bad", the first colon is at index 1, so i moves to the
        // colon after the path. j, k and l then bound the line, the column and the kind.
        var i = line.indexOf(':')
        // skip the colon of a Windows drive letter
        if (i == 1) {
            i = line.indexOf(':', i + 1)
        }
        if (i < 0) {
            return false
        }
        val j = line.indexOf(':', i + 1)
        if (j < 0) {
            return false
        }
        val k = line.indexOf(':', j + 1)
        if (k < 0) {
            return false
        }
        val l = line.indexOf(':', k + 1)
        if (l < 0) {
            return false
        }
        // Both numbers must parse as integers; a negative column is rejected below, but the line
        // number gets no such check.
        val lineNumber = try {
            getLinePart(line, i + 1, j).toInt()
        } catch (e: NumberFormatException) {
            return false
        }
        val columnNumber = try {
            getLinePart(line, j + 1, k).toInt()
        } catch (e: NumberFormatException) {
            return false
        }
        if (columnNumber < 0) {
            return false
        }
        val filePath = getLinePart(line, 0, i)
        if (!filePath.endsWith(".cpp", true) && !filePath.endsWith(".h", true)) {
            return false
        }
        val file = File(filePath)
        if (!file.isFile) {
            return false
        }
        // Only note and error are accepted, so any other kind, such as warning, makes parse return
        // false.
        val kind = parseKind(getLinePart(line, k + 1, l)) ?: return false
        val text = line.substring(l + 1).trim(' ')
        val sb = mutableListOf(line)

        // collect the following lines up to the caret marker line
        do {
            // A line such as "    ^~~~" ends the loop, because leading spaces and trailing tildes
            // are stripped before comparing with "^".
            val message = reader.readLine() ?: return false
            if (message.isEmpty()) {
                return false
            }
            sb.add(message)
        } while (message.trimStart(' ').trimEnd('~') != "^")

        messageConsumer.accept(
                FileMessageEventImpl(
                        reader.parentEventId,
                        kind,
                        COMPILER_MESSAGES_GROUP,
                        text,
                        sb.joinToString("\n"),
                        FilePosition(file, lineNumber - 1, columnNumber - 1)))

        return true
    }

    private fun getLinePart(line: String, start: Int, end: Int) = line.substring(start, end).trim(' ')

    private fun parseKind(kind: String): MessageEvent.Kind? = when(kind) {
        "note" -> MessageEvent.Kind.INFO
        "error" -> MessageEvent.Kind.ERROR
        else -> null
    }

    companion object {

        private const val COMPILER_MESSAGES_GROUP = "Cpp compiler"
    }
}

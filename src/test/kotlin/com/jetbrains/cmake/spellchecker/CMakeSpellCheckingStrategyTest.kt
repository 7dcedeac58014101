package com.jetbrains.cmake.spellchecker

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.spellchecker.SpellCheckerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.concurrent.thread

class CMakeSpellCheckingStrategyTest {
  @Test
  fun switchLettersAndKnownPrefixesAreCutBeforeAWordIsReported(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val speller = SpellCheckerManager.getInstance(project)
    listOf("foo", "path").forEach { speller.acceptWordAsCorrect(it, project) }

    val text = "libfoo -lfoo rootpath libcxxfoo x-lbar xcbaz #foo"
    val reported = mutableListOf<String>()
    // Spell checking runs off the event dispatch thread.
    thread {
      CMakeSpellCheckingStrategy.PlainTextSplitterWithPrefixes(project).split(text, TextRange(0, text.length)) {
        reported += text.substring(it.startOffset, it.endOffset)
      }
    }.join()
    // "-l" counts as a switch only after a blank or a quote; what is left after the prefixes is reported.
    assertEquals(listOf("lbar", "baz"), reported)
  }
}

/*
 * Drives `CMakeSpellCheckingStrategy` in a headless application with an opened project. The
 * splitter tests first accept some words in the project's spell checker. They then split text on a
 * worker thread and collect each range the splitter passes to its consumer. The last test parses a
 * one-line file and keeps the leaves whose tokenizer is not the empty one.
 */
package com.jetbrains.cmake.spellchecker

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.spellchecker.SpellCheckerManager
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy
import com.jetbrains.cmake.psi.CMakeElementFactory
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
    // Words that reduce to `foo` or `path` after their prefixes are cut produce no report.
    listOf("foo", "path").forEach { speller.acceptWordAsCorrect(it, project) }

    // `libfoo`, `-lfoo`, `rootpath`, `libcxxfoo` and `#foo` report nothing. In `x-lbar` the `-l`
    // follows `x`, so `lbar` is kept whole, and `xcbaz` reports only its remainder `baz`.
    val text = "libfoo -lfoo rootpath libcxxfoo x-lbar xcbaz #foo"
    val reported = mutableListOf<String>()
    // Spell checking runs off the event dispatch thread.
    thread {
      // The consumer receives each reported range; it is mapped back to its substring here.
      CMakeSpellCheckingStrategy.PlainTextSplitterWithPrefixes(project).split(text, TextRange(0, text.length)) {
        reported += text.substring(it.startOffset, it.endOffset)
      }
    }.join()
    // "-l" counts as a switch only after a blank or a quote; what is left after the prefixes is reported.
    assertEquals(listOf("lbar", "baz"), reported)
  }

  @Test
  fun `prefixes are cut again from the first after each cut, and a word of prefixes alone is accepted`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    SpellCheckerManager.getInstance(project).acceptWordAsCorrect("foo", project)

    // `libasmfoo` loses `lib`, then `asm`, leaving the accepted `foo`; `libcxx` is made only of
    // prefixes.
    val text = "libasmfoo libcxx"
    val reported = mutableListOf<String>()
    thread {
      CMakeSpellCheckingStrategy.PlainTextSplitterWithPrefixes(project).split(text, TextRange(0, text.length)) {
        reported += text.substring(it.startOffset, it.endOffset)
      }
    }.join()
    assertEquals(emptyList<String>(), reported)
  }

  @Test
  fun `names, arguments and comments of a parsed file are checked, other tokens are not`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = CMakeElementFactory.createFile(project, "project(demo) # a note\n")
    fun leaves(element: PsiElement): List<PsiElement> =
      if (element.firstChild == null) listOf(element) else generateSequence(element.firstChild) { it.nextSibling }.flatMap(::leaves).toList()
    val strategy = CMakeSpellCheckingStrategy()
    // For `project(demo) # a note`, only the command name, the argument and the comment keep a
    // tokenizer; the parentheses, spaces and newline get `EMPTY_TOKENIZER`.
    assertEquals(listOf("project", "demo", "# a note"),
                 leaves(file).filter { strategy.getTokenizer(it) !== SpellcheckingStrategy.EMPTY_TOKENIZER }.map { it.text })
  }
}

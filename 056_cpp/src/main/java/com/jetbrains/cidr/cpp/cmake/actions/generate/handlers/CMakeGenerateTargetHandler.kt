/*
 * Inserts a new CMake command, whose name comes from the subclass's `command`, into a CMakeLists
 * file at a place derived from the caret, with a generated target name followed by the chosen
 * source files. `invoke` shows a dialog to pick sources, and only if it is confirmed does
 * `createTarget` run. `createTarget` commits documents, computes the offset and text in a read
 * action, then inserts, selects the target name and reformats in a write action, all inside one
 * named command. Subclasses supply only `command`.
 */
package com.jetbrains.cidr.cpp.cmake.actions.generate.handlers

import com.intellij.codeInsight.FileModificationService
import com.intellij.lang.LanguageCodeInsightActionHandler
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.source.PostprocessReformattingAspect
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.parentOfTypes
import com.intellij.psi.util.startOffset
import com.jetbrains.cidr.cpp.CMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.generateCMakeTargetName
import com.jetbrains.cidr.cpp.cmake.actions.generate.DefaultTargetDialog
import com.jetbrains.cidr.cpp.cmake.actions.generate.TargetDialog
import com.jetbrains.cidr.cpp.cmake.actions.generate.selectElement
import com.jetbrains.cmake.CMakeListsFileType
import com.jetbrains.cmake.completion.contributors.providers.CMakeStandardCommands
import com.jetbrains.cmake.psi.CMakeBlockCommandCall
import com.jetbrains.cmake.psi.CMakeBodyBlock
import com.jetbrains.cmake.psi.CMakeBreakCommandCall
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArgumentsMixin
import com.jetbrains.cmake.psi.CMakeCommandMixin
import com.jetbrains.cmake.psi.CMakeContinueCommandCall
import com.jetbrains.cmake.psi.CMakeElementFactory
import com.jetbrains.cmake.psi.CMakeElseCommandCall
import com.jetbrains.cmake.psi.CMakeElseIfCommandCall
import com.jetbrains.cmake.psi.CMakeEndBlockCommandCall
import com.jetbrains.cmake.psi.CMakeEndForeachCommandCall
import com.jetbrains.cmake.psi.CMakeEndFunctionCommandCall
import com.jetbrains.cmake.psi.CMakeEndIfCommandCall
import com.jetbrains.cmake.psi.CMakeEndMacroCommandCall
import com.jetbrains.cmake.psi.CMakeEndWhileCommandCall
import com.jetbrains.cmake.psi.CMakeFile
import com.jetbrains.cmake.psi.CMakeForeachCommandCall
import com.jetbrains.cmake.psi.CMakeFunctionCommandCall
import com.jetbrains.cmake.psi.CMakeIfCommand
import com.jetbrains.cmake.psi.CMakeIfCommandCall
import com.jetbrains.cmake.psi.CMakeLoopCommand
import com.jetbrains.cmake.psi.CMakeMacroCommandCall
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.CMakeWhileCommandCall
import java.io.File

abstract class CMakeGenerateTargetHandler : LanguageCodeInsightActionHandler {
  /**
   * Command whose `commandName` becomes the name of the generated call.
   */
  abstract val command: CMakeStandardCommands
  override fun isValidFor(editor: Editor, file: PsiFile): Boolean = file.isValid && file.fileType == CMakeListsFileType

  private fun createTargetDialog(project: Project): TargetDialog {
    val title = CMakeBundle.message("cmake.generate.target.editor.title")
    return DefaultTargetDialog(project, title)
  }

  /**
   * Returns the document offset for the new command, or -1 when the caret gives no usable spot; -1
   * makes `createTarget` abort. The caret's leaf is mapped to its nearest enclosing command,
   * routine, comment, body block or file, and each kind picks a boundary of that element.
   */
  private fun findInsertPosition(editor: Editor, file: PsiFile): Int {
    val caretOffset = editor.caretModel.currentCaret.offset
    if (caretOffset == file.endOffset) return file.endOffset
    // A missing leaf yields -1 rather than guessing a position.
    var currentElement: PsiElement = file.findElementAt(editor.caretModel.currentCaret.offset) ?: return -1
    // Inside unparsed text there is no structure to anchor to, so -1 is returned.
    if (currentElement is PsiErrorElement) return -1
    val targetElement = currentElement
                          .parentOfTypes(
                            CMakeCommand::class, CMakeRoutine::class, PsiComment::class, CMakeBodyBlock::class, CMakeFile::class,
                            withSelf = true
                          ) ?: return -1
    // For block openers, a caret exactly at their start inserts before them; otherwise the new
    // command goes at the start of the sibling body block, which is the first spot inside the
    // block. Closing, else and jump commands defer to their parent element instead.
    return when (targetElement) {
      // Block-opening commands: insert before the command or at the start of the block body
      is CMakeFunctionCommandCall, is CMakeMacroCommandCall, is CMakeBlockCommandCall, is CMakeWhileCommandCall,
      is CMakeForeachCommandCall, is CMakeIfCommandCall ->
        if (caretOffset == targetElement.startOffset) caretOffset
        else (targetElement as CMakeCommandMixin).parent.children.firstOrNull { it is CMakeBodyBlock }?.startOffset ?: -1

      is CMakeContinueCommandCall, is CMakeBreakCommandCall, is CMakeEndFunctionCommandCall, is CMakeEndMacroCommandCall,
      is CMakeEndBlockCommandCall, is CMakeEndWhileCommandCall, is CMakeEndForeachCommandCall, is CMakeEndIfCommandCall,
      is CMakeElseIfCommandCall, is CMakeElseCommandCall -> findInsertPosition(caretOffset, (targetElement as CMakeCommandMixin).parent)

      is CMakeLoopCommand, is CMakeRoutine, is CMakeIfCommand ->
        if (caretOffset == targetElement.startOffset) caretOffset else targetElement.children.firstOrNull { it is CMakeBodyBlock }?.startOffset ?: -1

      is PsiComment -> {
        // A comment inside an argument list sends the insertion past the whole list so the call's
        // syntax stays intact; otherwise it goes right after the comment.
        PsiTreeUtil.getParentOfType(targetElement, CMakeCommandArgumentsMixin::class.java, true)?.endOffset ?: targetElement.endOffset
      }

      is CMakeCommand -> findInsertPosition(caretOffset, targetElement)
      is CMakeBodyBlock -> currentElement.startOffset
      is CMakeFile -> currentElement.startOffset
      else -> -1
    }
  }

  /**
   * A caret exactly at the start inserts before the element, and any other caret inserts after it.
   * Example: with an element spanning 10..25, caret 10 gives 10 and caret 17 gives 25.
   */
  private fun findInsertPosition(offset: Int, element: PsiElement): Int = if (offset == element.startOffset) element.startOffset else element.endOffset
  /**
   * True when text other than blanks precedes `at` on the same line, so the command starts on its
   * own line. Example: "foo()  " with `at` at the end finds ')' and returns true, while "foo()\n"
   * finds the break and returns false.
   */
  private fun shouldInsertNewLineBefore(sequence: CharSequence, at: Int): Boolean {
    if (at == 0) return false
    // If only blanks precede `at`, this becomes -1, falls outside the indices and yields true.
    val prevNonSpace = StringUtil.skipWhitespaceBackward(sequence, at) - 1
    return prevNonSpace !in sequence.indices || !StringUtil.isLineBreak(sequence[prevNonSpace])
  }

  private fun shouldInsertNewLineAfter(sequence: CharSequence, at: Int): Boolean {
    // A command placed at the very end of the text gets no trailing newline.
    if (at == sequence.length) return false
    // If only blanks follow, the index reaches the length and a newline is added.
    val nextNonSpace = StringUtil.skipWhitespaceForward(sequence, at)
    return nextNonSpace >= sequence.length || !StringUtil.isLineBreak(sequence[nextNonSpace])
  }

  /**
   * Builds the inserted text: an optional leading newline, then the factory-built command trimmed
   * of surrounding whitespace, then an optional trailing newline. The generated target name comes
   * first among the arguments, followed by each source's path.
   */
  private fun createInsertedNode(file: PsiFile, at: Int, sources: List<PsiFile>): String {
    val sequence = file.text
    val builder = buildString {
      if (shouldInsertNewLineBefore(sequence, at)) append("\n")
      append(
        CMakeElementFactory.createCommand(
          file.project,
          command.commandName,
          listOf(generateCMakeTargetName(file.project)) + sources.map { getRelativePath(file.virtualFile, it.virtualFile) }
        ).text.trim()
      )
      if (shouldInsertNewLineAfter(sequence, at)) append("\n")
    }
    return builder
  }

  /**
   * Paths are made relative to the directory holding the base file; when no relative path exists,
   * the other file's own path is used, then canonicalized.
   */
  fun getRelativePath(baseFile: VirtualFile, otherFile: VirtualFile): String? {
    val baseDir = if (baseFile.isDirectory) baseFile else baseFile.parent
    return FileUtil.toCanonicalPath(
      FileUtil.getRelativePath(File(baseDir.path), File(otherFile.path)) ?: otherFile.path
    )
  }

  /**
   * Returns null when the dialog is cancelled, which makes `invoke` do nothing.
   */
  private fun selectSources(project: Project): List<PsiFile>? {
    val dialog = createTargetDialog(project)
    return if (dialog.showAndGet()) dialog.selectedSources else null
  }

  fun createTarget(project: Project, file: PsiFile, editor: Editor, sources: List<PsiFile>) {
    // Commits documents so the PSI offsets used below match the editor text.
    PsiDocumentManager.getInstance(project).commitAllDocuments()
    // Running inside a named command lets the whole insertion be undone as one step.
    CommandProcessor.getInstance().executeCommand(project, {
      val (content, insertPos) = ReadAction.compute<Pair<String, Int>, RuntimeException> {
        val insertPos = findInsertPosition(editor, file)
        if (insertPos == -1) {
          "" to insertPos
        }
        else createInsertedNode(file, insertPos, sources) to insertPos
      }
      if (insertPos == -1) return@executeCommand
      // Places the caret just after the first '(' in the content. Example: with content "\ncmd(t
      // a.cpp)", '(' is at index 4, so the caret lands at insertPos + 5, on the target name.
      val newCaretPosition = insertPos + content.indexOf('(') + 1
      // Aborts if the file cannot be prepared for writing.
      if (!FileModificationService.getInstance().preparePsiElementsForWrite(file)) return@executeCommand
      WriteAction.run<RuntimeException> {
        val doc = PsiDocumentManager.getInstance(project).getDocument(file) ?: return@run
        doc.insertString(insertPos, content)
        // Commits again so the lookup below sees the newly inserted command.
        PsiDocumentManager.getInstance(project).commitDocument(doc)
        editor.caretModel.moveToOffset(newCaretPosition)
        // Selects the first argument, the generated target name, of the command enclosing the new
        // caret; the `!!` operators throw if no command or argument list is found there.
        file.findElementAt(newCaretPosition)?.let {
          PsiTreeUtil.getParentOfType(it, CMakeCommand::class.java, true)
        }!!.cMakeArgumentList!![0].selectElement()

        // Only the inserted range is reformatted, and this step is skipped for injected fragments.
        if (!InjectedLanguageManager.getInstance(project).isInjectedFragment(file)) {
          PostprocessReformattingAspect.getInstance(project).assertDocumentChangeIsAllowed(file.viewProvider)
          CodeStyleManager.getInstance(project).reformatRange(file, insertPos, insertPos + content.length)
        }
      }
    }, CMakeBundle.message("cmake.generate.target.command.title"), null)
  }

  /**
   * False keeps the modal dialog out of a write action; `createTarget` opens its own write action
   * later.
   */
  override fun startInWriteAction() = false

  override fun invoke(project: Project, editor: Editor, psiFile: PsiFile) {
    val sources = selectSources(project)
    if (sources != null) {
      createTarget(project, psiFile, editor, sources)
    }
  }
}

/*
 * Inserts a new CMake command, whose name a subclass supplies, into a CMakeLists file at the
 * caret, using source files the user picks in a dialog. invoke shows the dialog, then createTarget
 * commits documents and, inside one undoable command, computes the insert offset and text under a
 * read action. It then inserts the text in a write action, moves the caret inside the parentheses,
 * selects the first argument and reformats the inserted range. The offset comes from walking up
 * the PSI tree from the caret, and -1 means there is no usable place, so nothing is inserted.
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
import com.intellij.openapi.util.text.StringUtil.isLineBreak
import com.intellij.openapi.util.text.StringUtil.skipWhitespaceBackward
import com.intellij.openapi.util.text.StringUtil.skipWhitespaceForward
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
import com.intellij.psi.util.parentOfType
import com.intellij.psi.util.parentOfTypes
import com.intellij.psi.util.startOffset
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.generateCMakeTargetName
import com.jetbrains.cidr.cpp.cmake.actions.generate.selectElement
import com.jetbrains.cidr.cpp.cmake.actions.generate.DefaultTargetDialog
import com.jetbrains.cidr.cpp.cmake.actions.generate.TargetDialog
import com.jetbrains.cmake.CMakeListsFileType
import com.jetbrains.cmake.completion.contributors.providers.CMakeStandardCommands
import com.jetbrains.cmake.psi.CMakeBlockCommandCall
import com.jetbrains.cmake.psi.CMakeBodyBlock
import com.jetbrains.cmake.psi.CMakeBreakCommandCall
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArgumentsMixin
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
   * Its commandName becomes the name of the generated call, and the call's arguments are the
   * target name followed by the source paths.
   */
  abstract val command: CMakeStandardCommands

  /**
   * The handler is offered only for valid files of the CMakeLists file type.
   */
  override fun isValidFor(editor: Editor, file: PsiFile): Boolean =
    file.isValid && file.fileType == CMakeListsFileType.INSTANCE

  private fun createTargetDialog(project: Project): TargetDialog {
    return DefaultTargetDialog(project, CLionCMakeBundle.message("cmake.generate.target.editor.title"))
  }

  /**
   * Returns an offset in the file, or -1 when the caret sits on a parse error or no element or
   * anchor is found. A caret exactly at the file end appends after everything.
   */
  private fun findInsertPosition(editor: Editor, file: PsiFile): Int {
    val insertAfterAllCommands = file.endOffset == editor.caretModel.currentCaret.offset
    if (insertAfterAllCommands) {
      return file.endOffset
    }
    val originalElement = file.findElementAt(editor.caretModel.currentCaret.offset) ?: return -1
    val element = if (originalElement is PsiErrorElement) return -1 else originalElement
    // withSelf = true lets the caret's own element be the anchor, so a comment token matches
    // PsiComment directly.
    val parentAnchor = element.parentOfTypes(
      CMakeCommand::class,
      CMakeRoutine::class,
      PsiComment::class,
      CMakeBodyBlock::class,
      CMakeFile::class, withSelf = true
    )

    return when (parentAnchor) {
      is CMakeFunctionCommandCall,
      is CMakeMacroCommandCall,
      is CMakeBlockCommandCall,
      is CMakeWhileCommandCall,
      is CMakeForeachCommandCall,
      is CMakeIfCommandCall,
      -> {
        // With the caret at the start of a block-opening call, text goes before the whole block.
        // Otherwise it goes at the start of the body block, a sibling of the opening call under
        // the same parent, so the target lands inside the block.
        if (editor.caretModel.currentCaret.offset == parentAnchor.startOffset) {
          editor.caretModel.currentCaret.offset
        }
        else {
          parentAnchor.parent.children.firstOrNull { it is CMakeBodyBlock }?.startOffset ?: -1
        }
      }
      is CMakeContinueCommandCall,
      is CMakeBreakCommandCall,
      -> {
        // The anchor's parent is the surrounding command, which is the start or end boundary that
        // findInsertPosition(Int, PsiElement) chooses from.
        findInsertPosition(editor.caretModel.currentCaret.offset, parentAnchor.parent)
      }
      is CMakeEndFunctionCommandCall,
      is CMakeEndMacroCommandCall,
      is CMakeEndBlockCommandCall,
      is CMakeEndWhileCommandCall,
      is CMakeEndForeachCommandCall,
      is CMakeEndIfCommandCall,
      -> {
        // Closing calls also defer to their parent, so the text goes before or after that parent
        // depending on whether the caret is at its start.
        findInsertPosition(editor.caretModel.currentCaret.offset, parentAnchor.parent)
      }

      is CMakeElseIfCommandCall,
      is CMakeElseCommandCall,
      -> {
        // else and elseif behave the same way, using their parent element.
        findInsertPosition(editor.caretModel.currentCaret.offset, parentAnchor.parent)
      }
      is CMakeLoopCommand,
      is CMakeRoutine,
      is CMakeIfCommand,
      -> {
        // Here the anchor is the whole construct, so its body block is searched among the anchor's
        // own children, not its parent's.
        if (editor.caretModel.currentCaret.offset == parentAnchor.startOffset) {
          editor.caretModel.currentCaret.offset
        }
        else {
          parentAnchor.children.firstOrNull { it is CMakeBodyBlock }?.startOffset ?: -1
        }
      }
      is PsiComment -> {
        // A comment inside a command's argument list puts the text after those arguments, never
        // inside the call; any other comment puts it after the comment.
        val arguments = PsiTreeUtil.getParentOfType(parentAnchor, CMakeCommandArgumentsMixin::class.java, true)
        arguments?.endOffset ?: parentAnchor.endOffset
      }
      is CMakeCommand -> findInsertPosition(editor.caretModel.currentCaret.offset, parentAnchor)
      is CMakeBodyBlock -> element.startOffset
      is CMakeFile -> element.startOffset
      else -> -1
    }
  }

  /**
   * Example: for an element spanning 10..25, a caret at 10 returns 10 and a caret at 12 returns
   * 25.
   */
  private fun findInsertPosition(offset: Int, element: PsiElement) = if (offset == element.startOffset)
    element.startOffset
  else element.endOffset

  /**
   * At offset 0 nothing is needed. Otherwise a newline is added unless the nearest character
   * before at that is not skipped as whitespace is a line break.
   */
  private fun shouldInsertNewLineBefore(sequence: CharSequence, at: Int): Boolean {
    if (at == 0) {
      return false
    }
    val prevNonSpace = skipWhitespaceBackward(sequence, at) - 1
    return !(0 <= prevNonSpace && prevNonSpace < sequence.length) || !isLineBreak(sequence[prevNonSpace])
  }

  /**
   * At the end of the text nothing is added. Otherwise a newline is added unless the first
   * character at or after at that is not skipped as whitespace is a line break.
   */
  private fun shouldInsertNewLineAfter(sequence: CharSequence, at: Int): Boolean {
    if (at == sequence.length) {
      return false
    }
    val nextNonSpace = skipWhitespaceForward(sequence, at)
    return nextNonSpace >= sequence.length || !isLineBreak(sequence[nextNonSpace])
  }

  /**
   * Builds the command text through CMakeElementFactory and trims it, then pads it with newlines
   * only where needed so the command ends up on its own line.
   */
  private fun createInsertedNode(file: PsiFile, at: Int, sources: List<PsiFile>): String {
    val sequence = file.text
    return StringBuilder().apply {
      if (shouldInsertNewLineBefore(sequence, at)) {
        append("\n")
      }
      append(CMakeElementFactory.createCommand(file.project, command.commandName,
                                               listOf(generateCMakeTargetName(file.project)) +
                                               sources.map {
                                                 getRelativePath(file.virtualFile, it.virtualFile)
                                               }).text.trim())
      if (shouldInsertNewLineAfter(sequence, at)) {
        append("\n")
      }
    }.toString()
  }

  /**
   * Paths are relative to the directory holding baseFile. When FileUtil cannot relate the two
   * paths, the absolute path of otherFile is used, and either result goes through
   * FileUtil.toCanonicalPath.
   */
  fun getRelativePath(baseFile: VirtualFile, otherFile: VirtualFile): String? {
    val basePath: VirtualFile = if (baseFile.isDirectory) baseFile else baseFile.parent
    val relativePath = FileUtil.getRelativePath(File(basePath.path), File(otherFile.path))
    return FileUtil.toCanonicalPath(relativePath ?: otherFile.path)
  }

  /**
   * Returns null when the dialog is cancelled, and invoke then does nothing.
   */
  private fun selectSources(project: Project): List<PsiFile>? {
    val dialog = createTargetDialog(project)
    if (dialog.showAndGet()) {
      return dialog.selectedSources
    }
    return null
  }

  fun createTarget(project: Project, file: PsiFile, editor: Editor, sources: List<PsiFile>) {
    // Committing first makes the PSI offsets read below match the editor document.
    PsiDocumentManager.getInstance(project).commitAllDocuments()
    CommandProcessor.getInstance().executeCommand(project, {
      // The pair holds the text and the offset. ("", -1) means no valid place, which skips the
      // whole write step.
      val insertInfo: Pair<String, Int> = ReadAction.compute<Pair<String, Int>, RuntimeException> {
        val insertLocation = findInsertPosition(editor, file)
        if (insertLocation == -1) {
          return@compute Pair("", insertLocation)
        }
        createInsertedNode(file, insertLocation, sources) to insertLocation
      }
      if (insertInfo.second != -1) {
        // The caret lands just past the first '(' of the inserted text. Example: offset 40 with
        // text "\ncmd(" puts '(' at index 4, giving 45.
        val newCaretPos = insertInfo.second + insertInfo.first.indexOf('(', 0) + 1
        // If the file cannot be made writable, nothing is inserted.
        if (FileModificationService.getInstance().preparePsiElementsForWrite(file)) {
          WriteAction.run<RuntimeException> {
            PsiDocumentManager.getInstance(project).getDocument(file)?.let { document ->
              document.insertString(insertInfo.second, insertInfo.first)
              // A second commit lets findElementAt below see the newly inserted command.
              PsiDocumentManager.getInstance(project).commitDocument(document)
              editor.caretModel.moveToOffset(newCaretPos)
              // The first argument is the generated target name, and selecting it lets the user
              // rename it at once. Both !! calls throw if the command or its arguments cannot be
              // found at the new caret.
              file.findElementAt(newCaretPos)?.parentOfType<CMakeCommand>()!!.run {
                val arguments = cMakeArgumentList!!
                selectElement(arguments[0])
              }
              // Injected fragments are not reformatted. For other files only the inserted range,
              // from the offset to offset plus text length, is reformatted.
              if (!InjectedLanguageManager.getInstance(project).isInjectedFragment(file)) {
                val aspect = PostprocessReformattingAspect.getInstance(project)
                aspect.assertDocumentChangeIsAllowed(file.viewProvider)
                val manager = CodeStyleManager.getInstance(project)
                manager.reformatRange(file, insertInfo.second, insertInfo.second + insertInfo.first.length)
              }
            }
          }
        }
      }
    }, CLionCMakeBundle.message("cmake.generate.target.command.title"), null)
  }

  /**
   * Sources are chosen before any change is made, so a cancelled dialog leaves the file untouched.
   */
  override fun invoke(project: Project, editor: Editor, file: PsiFile) {
    selectSources(project)?.let {
      createTarget(project, file, editor, it)
    }
  }

  /**
   * The dialog must run outside a write action, and createTarget opens its own write action later.
   */
  override fun startInWriteAction(): Boolean {
    return false
  }
}

/*
 * Builds the operator text from a context for the named struct-like element at the caret and
 * appends it to the invoking file in one write command, adding an include on the first line when
 * no stream header name occurs in that file. update and actionPerformed each rebuild that context
 * from the event.
 */
package com.jetbrains.cidr.lang.generate.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCStructLike

/**
 * Generate operator<<: appends to the file a stream output operator for the struct or class at the caret that writes
 * each of its named non-static fields as `name: value`, and includes <ostream> where the file has no stream header.
 */
class OCGenerateStreamOutputOperatorAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.PSI_FILE) is OCFile && createContext(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val context = createContext(e) ?: return
    val file = context.declarationFile ?: return
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return
    val text = operatorText(context, OCFileTypeHelpers.isHeaderFile(file))
    WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
      // Example: text ending in '}' gets "\n\n", a blank line before the operator; empty text or
      // text ending in '\n' gets one "\n".
      val atLineStart = document.textLength == 0 || document.charsSequence[document.textLength - 1] == '\n'
      document.insertString(document.textLength, (if (atLineStart) "\n" else "\n\n") + text)
      if (!context.hasRequiredIncludes) document.insertString(0, "#include <ostream>\n")
    }
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }

  private fun createContext(e: AnActionEvent): OCGenerateStreamOutputOperatorContext? {
    val struct = PsiTreeUtil.getParentOfType(e.getData(CommonDataKeys.PSI_ELEMENT), OCStructLike::class.java, false) ?: return null
    // Anonymous structs yield no context, since the operator's parameter type must be written by
    // name.
    val symbol = struct.symbol?.takeUnless { it.isUnnamed } ?: return null
    return OCGenerateStreamOutputOperatorContext(symbol, struct).apply {
      declarationFile = e.getData(CommonDataKeys.PSI_FILE) as? OCFile
      // A plain substring search, so a header name in a comment or string also counts as included.
      hasRequiredIncludes = declarationFile?.text?.let { text -> STREAM_HEADERS.any { it in text } } ?: false
    }
  }

  private fun operatorText(context: OCGenerateStreamOutputOperatorContext, inHeader: Boolean): String {
    val name = context.parent.name
    // Example: members x and y give << "x: " << obj.x << " y: " << obj.y, with a space only before
    // labels after the first.
    val output = context.memberCandidates.mapIndexed { i, field ->
      " << \"${if (i == 0) "" else " "}${field.name}: \" << obj.${field.name}"
    }.joinToString("")
    return buildString {
      // A header may be included by several source files, so an operator defined there must be
      // inline.
      if (inHeader) append("inline ")
      append("std::ostream& operator<<(std::ostream& os, const ").append(name).append("& obj) {\n")
      append("  return os").append(output).append(";\n")
      append("}\n")
    }
  }

  private companion object {
    /** Headers that declare std::ostream. */
    val STREAM_HEADERS = listOf("<ostream>", "<iostream>", "<sstream>", "<fstream>")
  }
}

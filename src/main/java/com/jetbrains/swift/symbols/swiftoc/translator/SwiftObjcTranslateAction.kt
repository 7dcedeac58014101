/*
 * Converts an Objective-C file open in the IDE into Swift, in place. The action picks the source
 * half of a header/source pair and translates it in a cancellable modal task under a read lock. It
 * then reformats the generated text and shortens references in a scratch Swift PSI file. Last, in
 * one named command, it overwrites the original document with that text, renames the file to a
 * free .swift name and saves it.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.ex.MessagesEx
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.codeStyle.CodeStyleManager
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.swift.SwiftLanguage
import com.jetbrains.swift.codeinsight.codestyle.SwiftReferenceAdjuster
import com.jetbrains.swift.psi.impl.SwiftCodeFragment

class SwiftObjcTranslateAction : AnAction(AppCodeBundle.messagePointer("action.translate.objc.to.swift.text")) {
  override fun actionPerformed(event: AnActionEvent) {
    // The non-null assertions here and on the configuration throw if the event has no project or
    // the file has no active resolve configuration.
    val project = event.getData(PlatformDataKeys.PROJECT)!!
    val givenFile = event.getData(CommonDataKeys.PSI_FILE) as? OCFile ?: return
    val filePair = OCFilePair(givenFile)
    // For a header that has an associated source file, the source is what gets translated and
    // overwritten, not the header.
    val ocFile = filePair.getWorkingFile()
    val configuration = OCInclusionContextUtil.getActiveConfiguration(ocFile)!!
    val context = OCInclusionContext.sourceParsingContext(configuration, CLanguageKind.OBJ_C, ocFile)
    lateinit var translated: SwiftCodeFragment
    // Stays true unless the task body runs to the end, so a cancelled or failed translation stops
    // the action before any file is touched.
    var cancelled = true

    // Translate under a modal progress
    ProgressManager.getInstance().run(object : Task.Modal(project, AppCodeBundle.message("swift.objc.converting"), true) {
      override fun run(indicator: ProgressIndicator) {
        // PSI and symbol access from the background task must happen inside a read action.
        translated = ApplicationManager.getApplication().runReadAction(Computable {
          SwiftObjcTranslator(ocFile, project, context, configuration).translate()
        })
        cancelled = false
      }
    })

    if (cancelled) return

    val swiftFile = PsiFileFactory.getInstance(project)
      .createFileFromText("converted.swift", SwiftLanguage, translated.text)
    val manager = CodeStyleManager.getInstance(project)
    val proc = CommandProcessor.getInstance()
    // Undo-transparent, so reformatting the scratch file adds no entry to the user's undo history.
    proc.runUndoTransparentAction {
      runWriteAction {
        manager.reformatText(swiftFile, 0, swiftFile.text.length)
        SwiftReferenceAdjuster.shortenReferences(swiftFile)
      }
    }
    val document = PsiDocumentManager.getInstance(project).getDocument(ocFile)
    if (document == null) {
      MessagesEx.error(swiftFile.project,
          AppCodeBundle.message("dialog.message.failed.to.save.conversion.result.couldn.t.find.document.for", swiftFile.name)
      ).showLater()
      return
    }
    proc.executeCommand(project, {
      runWriteAction {
        // The whole text of the Objective-C document is replaced, then the file is renamed, and
        // only then saved, all inside one command.
        document.replaceString(0, document.textLength, swiftFile.text)
        ocFile.virtualFile.rename(this, uniqueSwiftFileName(ocFile))
        if (!ocFile.isHeader) {
        }
        FileDocumentManager.getInstance().saveDocument(document)
      }
    }, AppCodeBundle.message("convert.objectivec.file.to.swift"), null)
  }

  /**
   * Tries the base name first, then appends 1, 2, 3 and so on until no sibling has that name; for
   * Foo.m next to an existing Foo.swift it returns Foo1.swift.
   */
  private fun uniqueSwiftFileName(ocFile: OCFile): String {
    val originalVF = ocFile.virtualFile
    val dir = originalVF.parent
    val baseName = ocFile.virtualFile.nameWithoutExtension
    var i = 0
    while (true) {
      var fileName = baseName + (if (i > 0) i.toString() else "") + ".swift"
      if (dir.findChild(fileName) == null) return fileName
      i++
    }
  }

  /**
   * Splits a file and its associated file into header and source by the isHeader flag; the
   * associated side may be null.
   */
  class OCFilePair(file: OCFile) {
    val header : OCFile?
    val source : OCFile?

    init {
      if (file.isHeader) {
        header = file
        source = file.associatedFile

      } else {
        header = file.associatedFile
        source = file
      }
    }

    /**
     * The assertion cannot fail, because whichever branch ran, the given file fills one of the two
     * slots.
     */
    fun getWorkingFile() : OCFile = source ?: header!!
  }
}

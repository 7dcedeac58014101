/*
 * On project startup, subscribes to editor color scheme changes for as long as the plugin's
 * coroutine scope lives. On each change it walks every open editor, clears the cached JSON object
 * stored on each clang-format config PSI file, and refreshes the documentation view when it shows
 * an element from such a file.
 */
package com.jetbrains.clangFormat.schema

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.documentation.QuickDocUtil
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils
import com.jetbrains.clangFormat.ClangFormatCoroutineScope
import com.jetbrains.jsonSchema.impl.JsonCachedValues

/**
 * Tracks color scheme changes and drops the cached JSON objects of open clang-format config files.
 */
internal class ClangFormatSchemaChangeTracker : ProjectActivity {
  override suspend fun execute(project: Project) {
    val cs = ClangFormatCoroutineScope.getInstanceAsync(project).coroutineScope
    // Tying the connection to this scope ends the subscription when the scope is cancelled, with
    // no explicit disconnect.
    val connection = project.messageBus.connect(cs)
    connection.subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
      val editors = FileEditorManager.getInstance(project).allEditors
      val fileDocumentManager = FileDocumentManager.getInstance()
      val psiDocumentManager = PsiDocumentManager.getInstance(project)
      val activeDocComponent = QuickDocUtil.getActiveDocComponent(project)
      // Read once per event; null when no documentation component is active, so the comparison
      // below never matches.
      val documentedFile = activeDocComponent?.element?.containingFile

      for (fileEditor in editors) {
        val file = fileEditor.file ?: continue
        if (ClangFormatFileUtils.isClangFormatConfig(file)) {
          val document = fileDocumentManager.getDocument(file) ?: continue
          // Only PSI that already exists is touched; files without it have no cached object to
          // clear.
          val cachedFile = psiDocumentManager.getCachedPsiFile(document) ?: continue

          JsonCachedValues.OBJECT_FOR_FILE_KEY.set(cachedFile, null)
          // refresh the documentation shown for this file
          if (documentedFile == cachedFile) {
            DocumentationManager.getInstance(project).updateToolwindowContext()
          }
        }
      }
    })
  }
}

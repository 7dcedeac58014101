/*
 * Lexes a source file with include preprocessing skipped and records every resolved include in
 * order, stopping at the include whose normalized path equals the given header name. The
 * resolve-path listener and the lexer loop share the isFinished flag: the listener sets it, and
 * the loop stops on it. If the header is never reached, an empty list is returned.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.SmartList
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.preprocessor.OCPreprocessingLexer
import com.jetbrains.cidr.lang.psi.OCFile

class OCMsvcPchHelperImpl : OCMsvcPchHelper {

  override fun collectPrecompiledIncludes(
    config: OCResolveConfiguration,
    lang: OCLanguageKind,
    file: VirtualFile,
    collectUntilHeaderName: String
  ): List<VirtualFile> {
    // PSI lookup and lexing need read access, so calling this without it fails here.
    ApplicationManager.getApplication().assertReadAccessAllowed()

    val project = config.project
    val psiFile = PsiManager.getInstance(project).findFile(file)
    if (psiFile is OCFile) {
      var isFinished = false
      val precompiledIncludes = SmartList<VirtualFile>()
      val inclusionContext: OCInclusionContext = OCInclusionContext.sourceParsingContext(config, lang, psiFile)
      // Unresolved includes are not recorded, and the match is added before the flag flips, so it
      // is the last element; for a.h, b.h, pch.h, c.h and name pch.h the result is a.h, b.h,
      // pch.h.
      inclusionContext.setResolvePathListener { path, _, resolvedInclude ->
        if (resolvedInclude != null && !isFinished) {
          precompiledIncludes.add(resolvedInclude)
          isFinished = collectUntilHeaderName == normalizeIncludeName(path.path)
        }
      }
      val lexer = OCPreprocessingLexer(
        inclusionContext, file, OCPreprocessingLexer.IncludePreprocessingMode.SKIP
      )
      lexer.start(psiFile.text)
      // Ends at the end of the token stream or once the listener reports the match.
      while (lexer.tokenType != null && !isFinished) {
        lexer.advance()
      }
      return if (isFinished) precompiledIncludes else emptyList()
    }
    return emptyList()
  }
}

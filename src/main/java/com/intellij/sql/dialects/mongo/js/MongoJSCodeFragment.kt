/*
 * Builds an in-memory MongoJS code fragment. create wraps the text in a LightVirtualFile, asks the
 * project's file manager for a view provider, and passes that provider to the private constructor.
 * The init block binds this PSI to the view provider and sets the fragment's node types. A forced
 * resolve scope can be stored and read back.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.database.script.MongoJSLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiCodeFragment
import com.intellij.psi.SingleRootFileViewProvider
import com.intellij.psi.TokenType
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.psi.impl.source.tree.injected.InjectedFileViewProvider
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.tree.IElementType
import com.intellij.testFramework.LightVirtualFile

class MongoJSCodeFragment private constructor(elementType: IElementType, viewProvider: FileViewProvider) : MongoJSFile(viewProvider), PsiCodeFragment {
  companion object {
    fun create(elementType: IElementType, project: Project, fileName: String, text: CharSequence, isPhysical: Boolean): MongoJSCodeFragment {
      val elementManager = PsiManagerEx.getInstanceEx(project)
      val fileManager = elementManager.fileManager
      // The text lives only in this light virtual file, and isPhysical is passed on to
      // createFileViewProvider unchanged.
      val virtualFile = LightVirtualFile(fileName, MongoJSLanguage, text)

      return MongoJSCodeFragment(elementType, fileManager.createFileViewProvider(virtualFile, isPhysical))
    }
  }

  /**
   * This stays null until forceResolveScope is called, and getForcedResolveScope returns whatever
   * value was last set, including null.
   */
  private var myScope: GlobalSearchScope? = null

  init {
    // Forcing the cached PSI makes these two provider kinds hand out this fragment instead of
    // building a new file from the text. Any other provider kind is left as it is.
    when (viewProvider) {
      is SingleRootFileViewProvider -> viewProvider.forceCachedPsi(this)
      is InjectedFileViewProvider -> viewProvider.forceCachedPsi(this)
    }

    // The root is typed CODE_FRAGMENT, while the content element type is built from the requested
    // elementType by MyElementType.
    init(TokenType.CODE_FRAGMENT, MyElementType(elementType))
  }

  override fun forceResolveScope(scope: GlobalSearchScope?) {
    myScope = scope
  }

  override fun getForcedResolveScope(): GlobalSearchScope? {
    return myScope
  }
}

/*
 * Wraps a PSI file as a navigation item that shows a fixed label with the file's name as its
 * location and the file's icon, and passes all navigation calls on to the file.
 */
package com.jetbrains.cidr.lang.generate.actions

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.PsiElementNavigationItem
import com.intellij.psi.PsiFile

import javax.swing.Icon

class OCFileNavigationItemForGenerationPopup(val file: PsiFile) : PsiElementNavigationItem {
  override fun navigate(requestFocus: Boolean) = file.navigate(requestFocus)

  override fun getPresentation(): ItemPresentation = object : ItemPresentation {
    // name resolves to this item's getName(), not the file's, so the label is the same whatever
    // file is wrapped.
    override fun getPresentableText(): String = name
    override fun getLocationString(): String = file.name
    override fun getIcon(open: Boolean): Icon? = file.getIcon(0)
  }

  override fun canNavigate(): Boolean = file.canNavigate()
  override fun canNavigateToSource(): Boolean = file.canNavigateToSource()
  override fun getName(): String = "Top Level Functions"

  override fun getTargetElement(): PsiFile = file
}

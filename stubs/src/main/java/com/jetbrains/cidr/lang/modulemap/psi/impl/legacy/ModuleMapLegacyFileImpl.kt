// Stand-in for the module map language's legacy PSI file (part of the C/C++ language engine): the module map a framework without a module map file is read with.
package com.jetbrains.cidr.lang.modulemap.psi.impl.legacy

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.search.PsiElementProcessor
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile

class ModuleMapLegacyFileImpl(private val frameworkName: String,
                              private val project: Project,
                              val inferSubmodules: Boolean = true) : PsiElementBase(), ModuleMapFile {
  override fun getProject(): Project = project
  override fun getName(): String = frameworkName
  override fun getVirtualFile(): VirtualFile? = null
  override fun getModificationStamp(): Long = 0
  override fun findElementAt(offset: Int): PsiElement? = null
  override fun isDirectory(): Boolean = false
  override fun processChildren(processor: PsiElementProcessor<PsiFileSystemItem>): Boolean = true
  override fun getParent(): com.intellij.psi.PsiDirectory? = null
  override fun getIcon(flags: Int): javax.swing.Icon? = null
}

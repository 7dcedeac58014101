package com.jetbrains.cmake.resolve.command

import com.intellij.openapi.project.Project
import com.intellij.psi.impl.FakePsiElement

/**
 * Stands for a command CMake provides (one with a documented signature), so that a call of it
 * resolves to something.
 */
class CMakeStandardCommandElement(val commandName: String, private val project: Project) : FakePsiElement() {
  override fun getProject(): Project = project

  override fun getName(): String = commandName

  override fun getPresentableText(): String = commandName
}

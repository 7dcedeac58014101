/*
 * Project helpers that report whether the compilation-database workspace is initialized and defer
 * a block until it is.
 */
@file:JvmName("CompDBWorkspaceInitializationUtil")

package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace

/**
 * False when the project has no CompDBWorkspace instance, because a null result never equals true.
 */
val Project.isCompDBWorkspaceInitialized: Boolean
  get() = CompDBWorkspace.getInstance(this)?.isInitialized == true

fun Project.runAfterCompDBInitialized(disposable: Disposable, block: () -> Unit) =
  CompDBWorkspaceInitializationWaiter(block, this).waitForInitialization(disposable)

package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.search.GlobalSearchScope

/**
 * The console of an external build tool run; it carries the run's settings (such as the
 * toolchain) as user data, for the filters of its output.
 */
open class CLionExternalToolConsoleView(
  project: Project,
  searchScope: GlobalSearchScope,
  viewer: Boolean,
  usePredefinedMessageFilter: Boolean,
) : ConsoleViewImpl(project, searchScope, viewer, usePredefinedMessageFilter), UserDataHolder by UserDataHolderBase()

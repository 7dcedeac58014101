package com.jetbrains.cidr.cpp.profiling

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.profiling.ui.MemoryProfileOutputPanel
import javax.swing.Icon

/**
 * The run console of a memory tool's run: prints go to the program's console, and the tool's
 * error view stands beside it under [title].
 */
class MemoryProfileConsoleViewWrapper(val title: String,
                                      val console: ConsoleView,
                                      val outputPanel: MemoryProfileOutputPanel,
                                      val project: Project,
                                      val icon: Icon) : ConsoleView by console

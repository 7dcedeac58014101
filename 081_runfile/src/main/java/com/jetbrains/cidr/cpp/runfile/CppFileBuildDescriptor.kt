/*
 * Sets up a C++ file build descriptor that sends console output through CidrPathConsoleFilter and
 * adds a restart action bound to the same progress object; the four trailing arguments pass
 * unchanged to DefaultBuildDescriptor.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.icons.AllIcons
import com.intellij.ide.IdeBundle
import com.intellij.openapi.project.guessProjectDir
import com.jetbrains.cidr.execution.CidrPathConsoleFilter
import org.jetbrains.annotations.Nls

internal class CppFileBuildDescriptor(progress: CppFileBuildProgressDescriptor,
                             superCallParam1: Any,
                             superCallParam2: @Nls(capitalization = Nls.Capitalization.Sentence) String,
                             superCallParam3: String,
                             superCallParam4: Long) :
  DefaultBuildDescriptor(superCallParam1, superCallParam2, superCallParam3, superCallParam4) {
    init {
      // If the project directory can't be guessed, the filter gets null as its base path.
      withExecutionFilter(CidrPathConsoleFilter(progress.project, progress.env, progress.project.guessProjectDir()?.toNioPath()))
      // The action is labelled from the action.stop bundle key and uses the Suspend icon.
      withRestartAction(CppFileBuildRestartAction(progress, IdeBundle.messagePointer("action.stop"), AllIcons.Actions.Suspend))
    }
  }

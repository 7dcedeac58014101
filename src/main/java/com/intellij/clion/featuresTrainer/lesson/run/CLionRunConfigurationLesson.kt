package com.intellij.clion.featuresTrainer.lesson.run

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonUtil
import training.dsl.checkToolWindowState

/**
 * Runs the project's sample with its run configuration, then opens the configuration for editing. Its id is the one
 * the course's tips are keyed by.
 */
class CLionRunConfigurationLesson : CLionLesson("java.run.configuration", CLionLessonsBundle.message("clion.run.configuration.lesson.name")) {
  override val sampleFilePath: String = "main.cpp"

  override val lessonContent: LessonContext.() -> Unit = {
    task("Run") {
      text(CLionLessonsBundle.message("clion.run.configuration.run", action(it)))
      checkToolWindowState("Run", true)
    }
    actionTask("editRunConfigurations") { CLionLessonsBundle.message("clion.run.configuration.edit", action(it)) }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.run.configuration.help.link") to LessonUtil.getHelpLink("run-debug-configuration.html")
  )
}

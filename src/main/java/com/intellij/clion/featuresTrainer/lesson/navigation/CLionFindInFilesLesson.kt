/*
 * Builds a C/C++ lesson with two steps: a project-wide search for a function name, then its
 * replacement with another name. It links to the help page on finding and replacing across the
 * project.
 */
package com.intellij.clion.featuresTrainer.lesson.navigation

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.parseLessonSample

/**
 * Searches the project's files for a text, then replaces it in all of them.
 */
class CLionFindInFilesLesson : CLionLesson("Find in files", CLionLessonsBundle.message("clion.find.in.files.lesson.name")) {
  /**
   * greet appears in its definition and in both calls, so the search and the replace each have
   * several places to hit.
   */
  private val sample: LessonSample = parseLessonSample("""
    #include <iostream>

    void greet(const char *name) {
        std::cout << "Hello, " << name << '\n';<caret>
    }

    int main() {
        greet("world");
        greet("lesson");
    }
    """.trimIndent())

  /**
   * Each step passes when its action is invoked. The text names greet as the term and welcome as
   * the replacement.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("FindInPath") { CLionLessonsBundle.message("clion.find.in.files.invoke", action(it), code("greet")) }
    actionTask("ReplaceInPath") { CLionLessonsBundle.message("clion.find.in.files.replace", action(it), code("greet"), code("welcome")) }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.find.in.files.help.link") to LessonUtil.getHelpLink("finding-and-replacing-text-in-project.html")
  )
}

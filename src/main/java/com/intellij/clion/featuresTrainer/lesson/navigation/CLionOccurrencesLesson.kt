/*
 * Builds a C/C++ lesson that opens Find on a preselected word and then steps to its next and
 * previous occurrence. It links to the help page on finding in a file.
 */
package com.intellij.clion.featuresTrainer.lesson.navigation

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.parseLessonSample

/**
 * Finds a word in the file and steps through its occurrences forwards and backwards.
 */
class CLionOccurrencesLesson : CLionLesson("Find occurrences", CLionLessonsBundle.message("clion.occurrences.lesson.name")) {
  /**
   * The select markers preselect the parameter name values. The name also appears in the loop
   * header and in values.empty(), so next and previous always have another hit to move to.
   */
  private val sample: LessonSample = parseLessonSample("""
    #include <vector>

    int total(const std::vector<int> &<select>values</select>) {
        int sum = 0;
        for (int value : values)
            sum += value;
        return values.empty() ? 0 : sum;
    }
    """.trimIndent())

  /**
   * Find must come first, because FindNext and FindPrevious step through the hits of the search it
   * opens.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("Find") { CLionLessonsBundle.message("clion.occurrences.find", action(it), code("values")) }
    actionTask("FindNext") { CLionLessonsBundle.message("clion.occurrences.next", action(it)) }
    actionTask("FindPrevious") { CLionLessonsBundle.message("clion.occurrences.previous", action(it)) }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.occurrences.help.link") to LessonUtil.getHelpLink("finding-and-replacing-text-in-file.html")
  )
}

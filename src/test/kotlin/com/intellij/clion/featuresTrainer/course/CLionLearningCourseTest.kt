/*
 * Loads the one registered learning course and checks its language support, module order and
 * lesson counts. It checks that every lesson belongs to its module and that each C/C++ lesson's
 * script yields tasks. It then spot-checks the code-editing module's sample file and lesson ids.
 */
package com.intellij.clion.featuresTrainer.course

import com.intellij.clion.featuresTrainer.lang.CppLangSupport
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.ExtensionPointName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import training.dsl.LessonContext
import training.learn.course.LearningCourseBase
import training.learn.lesson.general.MoveLesson

class CLionLearningCourseTest {
  @Test
  fun `the registered course builds every module with its lessons and the samples they load`() {
    startApplication(emptyList())
    // single() fails unless exactly one course is registered at this extension point.
    val course = ExtensionPointName.create<LearningCourseBase>("training.ift.learning.course").extensionList.single()
    assertTrue(course.langSupport is CppLangSupport)

    // associateBy keeps insertion order, so the keys and values below follow the course's module
    // order.
    val modules = course.modules().associateBy { it.id }
    assertEquals(listOf("cpp.Onboarding", "cpp.Essential", "cpp.CodeEditing", "cpp.Refactorings", "cpp.CodeAssistance",
                        "cpp.CodeCompletion", "cpp.CodeNavigation", "cpp.RunAndDebug"), modules.keys.toList())
    // Creating the lessons loads each module's samples from modules/cpp/...
    modules.values.forEach { module -> module.lessons.forEach { assertEquals(module, it.module) } }
    // The counts follow the ids above: Onboarding 1, Essential 4, CodeEditing 7, and so on through
    // RunAndDebug 2.
    assertEquals(listOf(1, 4, 7, 3, 3, 5, 4, 2), modules.values.map { it.lessons.size })
    // Each C/C++ lesson's script builds its tasks.
    modules.values.flatMap { it.lessons }.filterIsInstance<CLionLesson>().forEach {
      // Applying the lesson content to a new LessonContext collects its tasks; the lesson id
      // serves as the failure message.
      assertTrue(LessonContext().apply(it.lessonContent).tasks.isNotEmpty(), it.id)
    }

    val editing = modules.getValue("cpp.CodeEditing")
    assertEquals("BasicEditing.cpp", editing.sampleFilePath)
    assertTrue(editing.lessons.filterIsInstance<MoveLesson>().single().sample.text.contains("void printDebugMessage("))
    // Only these two ids are kept, so other lessons in the module do not affect the check, but the
    // order of the two is still asserted.
    assertEquals(listOf("Select", "Surround and unwrap"), editing.lessons.map { it.id }.filter { it == "Select" || it.startsWith("Surround") })
  }
}

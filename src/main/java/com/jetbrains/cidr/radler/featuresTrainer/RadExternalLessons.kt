/*
 * Supplies the Rad version of each CLion lesson. Every factory call builds a new lesson object,
 * and lesson samples are passed through when the slot takes one.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.course.CLionExternalLessons
import training.dsl.LessonSample
import training.learn.course.KLesson
import training.learn.lesson.general.assistance.QuickPopupsLesson

class RadExternalLessons : CLionExternalLessons {
  override fun createRenameLesson(ls: LessonSample): KLesson =
    RadRenameLesson(ls)

  override fun createChangeSignatureLesson(): KLesson =
    RadChangeSignatureLesson()

  override fun createExtractLesson(ls: LessonSample): KLesson =
    RadExtractLesson(ls)

  override fun createContextActionLesson(): KLesson =
    RadContextActionLesson()

  override fun createSelectLesson(): KLesson =
    RadSelectionLesson()

  override fun createSurroundAndUnwrapLesson(): KLesson =
    RadSurroundWithLesson()

  /**
   * This slot returns null, so no statement completion lesson is created here.
   */
  override fun createStatementCompletionLesson(): KLesson? = null

  /**
   * The shared quick popups lesson, as the classic lessons give it.
   */
  override fun createQuickPopupsLesson(ls: LessonSample): KLesson =
    QuickPopupsLesson(ls, "viewing-inline-documentation.html")
}

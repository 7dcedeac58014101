/*
 * Supplies the CLion implementation of the CLionExternalLessons factory: each method returns a new
 * lesson object, and the rename, extract and quick-popups methods pass the given LessonSample
 * straight through. Most methods build a CLion-specific lesson class. Quick popups instead reuses
 * the general QuickPopupsLesson and adds a documentation page name.
 */
package com.intellij.clion.featuresTrainer.course

import com.intellij.clion.featuresTrainer.lesson.completion.CLionStatementCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionContextActionLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionSelectLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionSurroundAndUnwrapLesson
import com.intellij.clion.featuresTrainer.lesson.refactorings.CLionChangeSignatureLesson
import com.intellij.clion.featuresTrainer.lesson.refactorings.CLionExtractLesson
import com.intellij.clion.featuresTrainer.lesson.refactorings.CLionRenameLesson
import training.dsl.LessonSample
import training.learn.course.KLesson
import training.learn.lesson.general.assistance.QuickPopupsLesson

@Suppress("unused")
internal class ClassicExternalLessons : CLionExternalLessons {
  override fun createRenameLesson(ls: LessonSample): KLesson {
    return CLionRenameLesson(ls)
  }

  /**
   * Unlike rename and extract, this lesson gets no LessonSample from the caller.
   */
  override fun createChangeSignatureLesson(): KLesson {
    return CLionChangeSignatureLesson()
  }

  override fun createExtractLesson(ls: LessonSample): KLesson {
    return CLionExtractLesson(ls)
  }

  override fun createContextActionLesson(): KLesson {
    return CLionContextActionLesson()
  }

  override fun createSelectLesson(): KLesson {
    return CLionSelectLesson()
  }

  override fun createSurroundAndUnwrapLesson(): KLesson {
    return CLionSurroundAndUnwrapLesson()
  }

  override fun createStatementCompletionLesson(): KLesson {
    return CLionStatementCompletionLesson()
  }

  override fun createQuickPopupsLesson(ls: LessonSample): KLesson {
    // The second argument is the file name of the help page the general quick-popups lesson refers
    // to for inline documentation.
    return QuickPopupsLesson(ls, "viewing-inline-documentation.html")
  }
}

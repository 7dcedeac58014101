/*
 * Runs the Change Signature lesson. It prepares the shared sample and opens the refactoring
 * through ChangeSignatureLessonUtils. Next, one task asks the learner to press the dialog's Move
 * down button, with its message naming dst and src. Finally, the refactoring is applied with the
 * bundled Next button text.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.clion.featuresTrainer.lesson.refactorings.CLionChangeSignatureLesson.ChangeSignatureLessonUtils
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.util.ui.UIUtil
import java.awt.Component
import javax.swing.JDialog
import training.dsl.LessonContext

class RadChangeSignatureLesson :
  CLionLesson("Refactorings.ChangeSignature", CLionLessonsBundle.message("clion.change.signature.lesson.name")) {

  /**
   * The sample is fetched once per lesson instance, and the same object is used by prepareSample
   * and callChangeSignature.
   */
  private val sample = ChangeSignatureLessonUtils.getSample()

  override val lessonContent: LessonContext.() -> Unit = {

    prepareSample(sample)

    with(ChangeSignatureLessonUtils) { callChangeSignature(sample) }

    task {
      text(CLionLessonsBundle.message("clion.rad.change.signature.move.parameter.down", code("dst"), code("src")))
      // The "Move down" button inside the Change Signature dialog
      triggerAndBorderHighlight().component { ui: ActionButton ->
        if (isInsideChangeSignatureDialog(ui))
          // The button is matched by the "Move down" text in its presentation, but only inside the
          // Change Signature dialog, so other Move down buttons are ignored.
          ui.presentation.text.contains("Move down")
        else false
      }
      // The task completes only when an action with exactly this ID string fires, so the string
      // must match what the button dispatches.
      trigger("com.jetbrains.rd.ui.bindable.views.ButtonViewControl\$tryGetRealAction\$action\$1")
    }

    val nextButtonText = CLionLessonsBundle.message("clion.change.signature.next.button")
    with(ChangeSignatureLessonUtils) { applyChangeSignatureRefactoring(nextButtonText) }
  }

  /**
   * Walks up to the nearest enclosing JDialog. The result is false when there is no dialog, the
   * title is null, or the title lacks the localized Change Signature title.
   */
  private fun isInsideChangeSignatureDialog(c: Component): Boolean {
    val parent = UIUtil.getParentOfType(JDialog::class.java, c)
    return parent?.getTitle()?.contains(CLionLessonsBundle.message("change.signature.dialog.title")) == true
  }
}

/*
 * Teaches the Change Signature refactoring in CLion using a small C++ program. The lesson loads
 * the sample and opens the dialog on bitwiseCopy. The learner moves a parameter down with the
 * dialog's Down button and presses the refactor button. Then they select a word inside print,
 * extract it as a new parameter, and name it. ChangeSignatureLessonUtils supplies the sample and
 * the two steps that open and apply the dialog. They are extensions on LessonContext, so they run
 * inside lessonContent in the order called.
 */
package com.intellij.clion.featuresTrainer.lesson.refactorings

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import com.intellij.clion.featuresTrainer.lesson.refactorings.CLionChangeSignatureLesson.ChangeSignatureLessonUtils.applyChangeSignatureRefactoring
import com.intellij.clion.featuresTrainer.lesson.refactorings.CLionChangeSignatureLesson.ChangeSignatureLessonUtils.callChangeSignature
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.ui.popup.Balloon
import training.dsl.LearningBalloonConfig
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModifiedOrMoved
import training.dsl.parseLessonSample
import training.dsl.proceedLink
import training.ui.LearningUiHighlightingManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.KeyStroke

class CLionChangeSignatureLesson
    : CLionLesson("Refactorings.ChangeSignature", CLionLessonsBundle.message("clion.change.signature.lesson.name")) {

  // Parsed once per lesson instance; the same object is used for setup and for restoring the
  // editor.
  private val sample: LessonSample = ChangeSignatureLessonUtils.getSample()

  override val helpLinks = mapOf(
    Pair(CLionLessonsBundle.message("clion.change.signature.help.link"),
         LessonUtil.getHelpLink("change-signature.html")))


  // Tasks run strictly in order, and each must complete before the next starts.
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    callChangeSignature(sample)

    actionTask("com.intellij.ui.CommonActionsPanel\$DownButton") {
      // The button is found by its action's template text, and the task finishes when that class's
      // action fires.
      triggerAndBorderHighlight().explicitComponentDetection(ActionButton::class.java, null) { button ->
        button.action.templateText == "Down"
      }
      // The last expression of an actionTask block is its task text; here it also shows the
      // Alt+Down shortcut.
      CLionLessonsBundle.message("clion.change.signature.move.parameter.down",
                                 code("dst"), code("src"),
                                 LessonUtil.rawKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK)))
    }

    val refactorButtonText = CLionLessonsBundle.message("clion.change.signature.refactor.button")
    applyChangeSignatureRefactoring(refactorButtonText)

    prepareRuntimeTask {
      caret(15, 22)
    }
    actionTask("EditorSelectWord") { selectWordActionId ->
      restoreIfModifiedOrMoved()
      text(CLionLessonsBundle.message("clion.change.signature.select.parameter.1"))
      text(CLionLessonsBundle.message("clion.change.signature.select.parameter.2", code("print")))
      CLionLessonsBundle.message("clion.change.signature.select.parameter.3", action(selectWordActionId))
    }

    actionTask("CIDR.Lang.IntroduceParameter") {
      CLionLessonsBundle.message("clion.change.signature.extract.parameter", action(it))
    }

    val newNameExample = "separator"
    task("NextTemplateVariable") { selectNameActionId ->
      text(CLionLessonsBundle.message("clion.change.signature.type.new.parameter.name", code(newNameExample)))
      text(CLionLessonsBundle.message("clion.change.signature.type.new.parameter.refactor", LessonUtil.rawEnter()))
      triggers(selectNameActionId)
      // Typing the name and firing NextTemplateVariable completes the inline template. The editor
      // is not awaited because the template is still active.
      test(waitEditorToBeReady = false) {
        type(newNameExample)
        actions(selectNameActionId)
      }
    }

    task {
      caret(30, 22)
      text(CLionLessonsBundle.message("clion.change.signature.conclusion", code("\", \""), code("print")))
    }
  }

  object ChangeSignatureLessonUtils {
    fun getSample(): LessonSample {
      // trimIndent removes the shared indentation, so caret() line and column numbers count from
      // the trimmed text. The <caret> marker puts the starting caret on the bitwiseCopy name.
      return parseLessonSample("""
        #include <iostream>
        #include <vector>
        #include <cstring>

        template <typename Range>
        void print(const Range& r)
        {
            auto iter = begin(r);
            const auto iterEnd = end(r);

            if (iter != iterEnd)
                std::cout << *iter;

            while (++iter != iterEnd)
                std::cout << ", " << *iter;

            std::cout << '\n';
        }

        template <typename Range>
        void <caret>bitwiseCopy(Range& dst, const Range& src)
        {
            const auto n = end(src) - begin(src);
            std::memmove(&dst[0], &src[0], n * sizeof(src[0]));
        }

        int main()
        {
            std::vector<int> v = {1, 1, 2, 3, 5, 8, 13};
            print(v);

            std::vector<int> w(v.size());
            bitwiseCopy(w, v);
            print(w);
        }
      """.trimIndent())
    }

    /**
     * The intro task waits for the proceed link; only then is the learner asked to invoke
     * ChangeSignature.
     */
    fun LessonContext.callChangeSignature(sample: LessonSample) {
      task {
        text(CLionLessonsBundle.message("clion.change.signature.lesson.intro"))
        proceedLink()
      }

      // If the editor is edited or the caret is moved away, it is restored to the sample, keeping
      // the caret on bitwiseCopy.
      actionTask("ChangeSignature") {id ->
        restoreIfModifiedOrMoved(sample)

        text(CLionLessonsBundle.message("clion.change.signature.open.dialog",
                                        code("bitwiseCopy")))
        CLionLessonsBundle.message("clion.change.signature.open.dialog.press", action(id))
      }
    }


    fun LessonContext.applyChangeSignatureRefactoring(refactorButtonText: String) {
      task {
        // Clears the highlight left on the Down button before the refactor button is highlighted.
        before {
          LearningUiHighlightingManager.clearHighlights()
        }
        // This task has no text and completes once a JButton with exactly the given label is
        // found.
        triggerAndBorderHighlight().explicitComponentDetection(JButton::class.java, null) { button -> button.text == refactorButtonText}
      }
      task {
        text(CLionLessonsBundle.message("clion.change.signature.click.refactor", strong(refactorButtonText)),
             LearningBalloonConfig(Balloon.Position.above, 300, true))

        // Passes once the component found by the previous task is gone or hidden, that is, when
        // the dialog has closed after Refactor was pressed.
        stateCheck {
          val ui = previous.ui
          (ui == null || !ui.isShowing)
        }
        // In automated runs the button is clicked by its label inside the IDE frame.
        test(waitEditorToBeReady = false) {
          ideFrame {
            button(refactorButtonText).click()
          }
        }
      }
    }
  }

}

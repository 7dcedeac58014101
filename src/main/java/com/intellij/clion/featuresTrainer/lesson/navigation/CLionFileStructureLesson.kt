/*
 * Builds a C/C++ lesson that opens the file structure popup and has the user reach one function by
 * typing a prefix of its name. The second step passes only once the caret stands on that
 * function's declaration line.
 */
package com.intellij.clion.featuresTrainer.lesson.navigation

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.parseLessonSample

/**
 * Opens the file structure popup and jumps to a function by typing part of its name.
 */
class CLionFileStructureLesson : CLionLesson("File structure", CLionLessonsBundle.message("clion.file.structure.lesson.name")) {
  /**
   * This is the function the jump step asks for. It must appear in the sample as "double "
   * followed by this name, because the stateCheck searches for that text.
   */
  private val target = "circleArea"

  /**
   * The caret starts in main, away from circleArea, so reaching the target takes the popup.
   */
  private val sample: LessonSample = parseLessonSample("""
    #include <cmath>

    double squareArea(double side) {
        return side * side;
    }

    double rectangleArea(double width, double height) {
        return width * height;
    }

    double circleArea(double radius) {
        return M_PI * radius * radius;
    }

    int main() {<caret>
        return squareArea(2) + rectangleArea(2, 3) + circleArea(1) > 0 ? 0 : 1;
    }
    """.trimIndent())

  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("FileStructurePopup") { CLionLessonsBundle.message("clion.file.structure.invoke", action(it)) }
    task {
      // The hint names the prefix to type, the full name it leads to and the Enter key that
      // confirms the jump.
      text(CLionLessonsBundle.message("clion.file.structure.jump", code("circ"), code(target), LessonUtil.rawEnter()))
      // Done once the caret stands on the line that declares the function.
      stateCheck {
        val line = editor.document.getLineNumber(editor.caretModel.offset)
        // sample.text is the parsed sample without its markers. The offset found here points to
        // the declaration's line only while the editor's text above it matches the sample.
        line == editor.document.getLineNumber(sample.text.indexOf("double $target"))
      }
    }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.file.structure.help.link") to LessonUtil.getHelpLink("viewing-structure-of-a-source-file.html")
  )
}

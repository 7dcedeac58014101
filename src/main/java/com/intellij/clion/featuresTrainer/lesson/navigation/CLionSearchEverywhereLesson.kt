/*
 * Builds a C/C++ lesson with four steps, each passed when its action runs. It uses Search
 * Everywhere, then its class and symbol searches on names from the sample, and then the action
 * search.
 */
package com.intellij.clion.featuresTrainer.lesson.navigation

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.parseLessonSample

/**
 * Finds a class, a symbol and an action by name through Search Everywhere and its Classes and Symbols tabs.
 */
class CLionSearchEverywhereLesson : CLionLesson("Search everywhere", CLionLessonsBundle.message("clion.search.everywhere.lesson.name")) {
  /**
   * The sample supplies a class name and a member function name that the Classes and Symbols steps
   * ask the user to find.
   */
  private val sample: LessonSample = parseLessonSample("""
    #include <string>

    class QuadraticEquation {
    public:
        QuadraticEquation(double a, double b, double c) : a(a), b(b), c(c) {}
        double discriminant() const { return b * b - 4 * a * c; }
    private:
        double a, b, c;
    };

    int main() {
        QuadraticEquation equation(1, -3, 2);
        return equation.discriminant() > 0 ? 0 : 1;<caret>
    }
    """.trimIndent())

  /**
   * Each step passes on its own action id, so the searches are not checked for what the user
   * actually types.
   */
  override val lessonContent: LessonContext.() -> Unit = {
    prepareSample(sample)

    actionTask("SearchEverywhere") { CLionLessonsBundle.message("clion.search.everywhere.invoke", action(it)) }
    actionTask("GotoClass") { CLionLessonsBundle.message("clion.search.everywhere.classes", action(it), code("QuadraticEquation")) }
    actionTask("GotoSymbol") { CLionLessonsBundle.message("clion.search.everywhere.symbols", action(it), code("discriminant")) }
    task("GotoAction") {
      // The step is built by hand rather than with actionTask. The text shows the shortcut for
      // GotoAction, and trigger completes the step when that action runs.
      text(CLionLessonsBundle.message("clion.search.everywhere.actions", action(it)))
      trigger(it)
    }
  }

  override val helpLinks: Map<String, String> get() = mapOf(
    CLionLessonsBundle.message("clion.search.everywhere.help.link") to LessonUtil.getHelpLink("searching-everywhere.html")
  )
}

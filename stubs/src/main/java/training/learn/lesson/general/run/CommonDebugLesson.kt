// Stand-in for the host platform's shared debugger lesson steps (run to cursor, stop, breakpoints, running the sample):
// the tasks are kept with their texts and triggers; breakpoints are the project's own.
package training.learn.lesson.general.run

import com.intellij.openapi.editor.LogicalPosition
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.TaskContext

object CommonDebugLesson {
  /** Puts the caret on [methodName]'s return line and asks for Run to Cursor. */
  fun runToCursorTask(context: LessonContext, sample: LessonSample, afterFixText: String, methodName: String) {
    context.caret(sample.getPosition(3))
    context.actionTask("RunToCursor") { "Press ${action(it)} to run to the return of ${code(methodName)}." }
  }

  /** Asks to stop the debug session; done when none runs. */
  fun stopTask(context: LessonContext) {
    context.task("Stop") {
      text("Press ${action(it)} to stop debugging.")
      stateCheck { XDebuggerManager.getInstance(project).currentSession == null }
    }
  }
}

/** Removes every breakpoint of the project before the lesson goes on. */
fun LessonContext.clearBreakpoints() {
  prepareRuntimeTask {
    val manager = XDebuggerManager.getInstance(project).breakpointManager
    manager.allBreakpoints.forEach { manager.removeBreakpoint(it) }
  }
}

/** A task done once a line breakpoint stands at the line [logicalPosition] gives (any line when [checkLine] is off). */
fun LessonContext.toggleBreakpointTask(sample: LessonSample?, logicalPosition: () -> LogicalPosition, checkLine: Boolean = true,
                                       breakpointXRange: (width: Int) -> IntRange = LessonUtil.breakpointXRange,
                                       textContent: TaskContext.() -> Unit) {
  task {
    textContent()
    stateCheck {
      XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.any {
        it is XLineBreakpoint<*> && (!checkLine || it.line == logicalPosition().line)
      }
    }
  }
}

/** Asks to run the sample with the action. */
fun LessonContext.runSample(actionId: String, text: String) {
  task(actionId) {
    text(text)
    trigger(it)
  }
}

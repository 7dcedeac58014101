// Stand-in for the host platform's features-trainer TaskRuntimeContext: the project and editor a lesson task runs in.
package training.dsl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

open class TaskRuntimeContext(val project: Project, val editor: Editor) {
  /** What the task before this one left (set by the runner; empty until then). */
  var previous: PreviousTaskInfo = PreviousTaskInfo()
}


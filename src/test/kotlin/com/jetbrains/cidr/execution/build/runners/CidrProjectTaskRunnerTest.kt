/*
 * Drives CidrProjectTaskRunner.run with a stub runner whose task runner expands "all", records
 * each task it starts and resolves at once. Expanded tasks run in order, a failing task stops the
 * ones after it, and a run with no task this runner accepts fails with nothing executed. run takes
 * a real Project, opened in a temporary directory after an application is started.
 */
package com.jetbrains.cidr.execution.build.runners

import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Collections

class CidrProjectTaskRunnerTest {
  /**
   * A task known only by its presentable name, which is all the stub runner looks at.
   */
  private class NamedTask(val name: String) : ProjectTask {
    override fun getPresentableName() = name
  }

  /** Runs tasks named "all" as "a", "b"; fails tasks named "bad". */
  private class Runner(private val executed: MutableList<String>) : CidrProjectTaskRunner() {
    /**
     * One CidrTaskRunner serves every task, since runnerForTask returns it whatever the task is.
     */
    private val taskRunner = object : CidrTaskRunner {
      override fun expandTask(task: ProjectTask): List<ProjectTask> =
        if (task.presentableName == "all") listOf(NamedTask("a"), NamedTask("b")) else listOf(task)

      // The name is recorded before resolving, so executed lists every task that was started; the
      // promise is already resolved, so each task finishes at once.
      override fun executeTask(project: Project, task: ProjectTask, sessionId: Any, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
        executed += task.presentableName
        return Promises.resolvedPromise(if (task.presentableName == "bad") TaskRunnerResults.FAILURE else TaskRunnerResults.SUCCESS)
      }
    }

    override fun getBuildSystemId() = "test"
    /**
     * Refusing "foreign" lets the last check pass a run with no acceptable task.
     */
    override fun canRun(projectTask: ProjectTask) = projectTask.presentableName != "foreign"
    override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner = taskRunner
  }

  @Test
  fun tasksRunInOrderUntilTheFirstFailure(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Synchronized so that adds from whatever thread run uses are seen by the test thread.
    val executed = Collections.synchronizedList(mutableListOf<String>())
    val runner = Runner(executed)
    // blockingGet waits up to 10,000 ms for the overall result of the run.
    fun run(vararg names: String) = runner.run(project, ProjectTaskContext(), *names.map(::NamedTask).toTypedArray()).blockingGet(10_000)

    // "all" expands to a and b, so the recorded order is a, b, c.
    assertEquals(TaskRunnerResults.SUCCESS, run("all", "c"))
    assertEquals(listOf("a", "b", "c"), executed)
    executed.clear()
    // "bad" resolves with FAILURE, so c is never started.
    assertEquals(TaskRunnerResults.FAILURE, run("bad", "c"))
    assertEquals(listOf("bad"), executed)
    executed.clear()
    // nothing this runner can run: a failure, and nothing runs
    assertEquals(TaskRunnerResults.FAILURE, run("foreign"))
    assertEquals(emptyList<String>(), executed)
  }
}

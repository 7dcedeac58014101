/*
 * Hands out the items of a fixed list to concurrent workers through one shared atomic index. Each
 * call to the item supplier claims the next index and returns null once the list is used up. Each
 * worker updates the progress fraction, throttled by CoolDownUpdater, before it delegates to
 * processTask.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Consumer
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier

abstract class CollectionTaskProvider<Task>(private val indicator: ProgressIndicator, private val collection: List<Task>) :
  OCWorkerActivity.AdditionalTaskProvider<Task> {
  private val index = AtomicInteger()
  private val myCoolDownUpdater = CoolDownUpdater()

  override fun getItemProvider() = Supplier {
    val taskIdx = index.getAndIncrement()
    return@Supplier if (taskIdx < collection.size) collection[taskIdx] else null
  }

  override fun getWorker() = Consumer<Task> { task ->
    myCoolDownUpdater.updateNotTooFrequently {
      // The fraction is the number of claimed indices over the list size, for example 3 claims of
      // 10 items gives 0.3.
      indicator.fraction = index.toDouble() / collection.size
    }
    processTask(task, indicator)
  }

  abstract fun processTask(task: Task, indicator: ProgressIndicator)
}

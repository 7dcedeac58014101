package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The coroutines of one load of a Makefile project. They are cancelled when the task's cancellation disposable is
 * disposed, that is when the user cancels the load.
 */
class MakefileResolverScope(val state: MakefileResolverState, val cancellationDisposable: Disposable) : CoroutineScope {
  // The stages run make and wait for it, so they run on the IO threads.
  override val coroutineContext: CoroutineContext = Job() + Dispatchers.IO + CoroutineName("Makefile resolver")

  init {
    Disposer.register(cancellationDisposable, Disposable { coroutineContext.cancel() })
  }
}

/**
 * Starts [block] at once; what it sends to its channel is read from the returned channel, which is closed when the
 * block ends (with the block's exception, if it fails).
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> CoroutineScope.produceChannel(
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend ProducerScope<T>.(SendChannel<T>) -> Unit,
): ReceiveChannel<T> = produce(context) { block(channel) }

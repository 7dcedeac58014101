// Stand-in for the host platform's AppUIExecutor coroutine bridge: the context in which coroutines run as the executor's tasks (the event thread).
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

fun AppUIExecutor.coroutineDispatchingContext(): CoroutineContext = Dispatchers.EDT

/** The dispatcher that runs coroutines as the executor's tasks. */
fun coroutineDispatchingContext(executor: AppUIExecutor): kotlin.coroutines.ContinuationInterceptor =
  executor.coroutineDispatchingContext()[kotlin.coroutines.ContinuationInterceptor]!!

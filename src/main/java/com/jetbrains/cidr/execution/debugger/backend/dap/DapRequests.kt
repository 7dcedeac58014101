package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.eclipse.lsp4j.debug.Message
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private const val POLL_INTERVAL_MS = 100L

/**
 * Waits for the adapter's answer to a request. An error answer becomes a [DebuggerCommandException] carrying the
 * adapter's message; an adapter process that ends before answering gives an [ExecutionException].
 */
@Throws(ExecutionException::class, DebuggerCommandException::class)
internal fun <T> CompletableFuture<T>.getWithErrorHandlingBlocking(processHandler: BaseProcessHandler<*>): T {
  while (true) {
    try {
      return get(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }
    catch (_: TimeoutException) {
      if (processHandler.isProcessTerminated && !isDone) {
        throw ExecutionException(CidrDapBundle.message("error.dap.server.terminated"))
      }
    }
    catch (e: Exception) {
      throw prepareDebuggerDriverException(e) ?: e
    }
  }
}

/**
 * Like [getWithErrorHandlingBlocking], but every failure of the request is an [ExecutionException].
 */
@Throws(ExecutionException::class)
internal fun <T> getOrThrowIntellijExecutionException(future: CompletableFuture<T>, processHandler: BaseProcessHandler<*>): T {
  try {
    return future.getWithErrorHandlingBlocking(processHandler)
  }
  catch (e: DebuggerCommandException) {
    throw ExecutionException(e.message, e)
  }
}

/**
 * The exception a driver command reports for [e]: the adapter's error answer as a [DebuggerCommandException], a
 * driver exception found among the causes as it is; null when [e] is none of these.
 */
internal fun prepareDebuggerDriverException(e: Exception): Exception? {
  var cause: Throwable? = e
  while (cause is CompletionException || cause is java.util.concurrent.ExecutionException) {
    cause = cause.cause
  }
  return when (cause) {
    is ResponseErrorException -> DebuggerCommandException(cause.responseError.getFormattedMessage() ?: CidrDapBundle.message("error.request.failed"), cause)
    is DebuggerCommandException -> cause
    is ExecutionException -> cause
    is CancellationException -> if (cause !== e) cause else null
    else -> null
  }
}

/**
 * Lines the adapter reports are 1-based (the driver asks for linesStartAt1); the debugger frames count from 0.
 */
internal fun Int.fromDapLine(): Int = this - 1

/**
 * The adapter's error text: the `format` of the error message it attached to the response, with its `{name}`
 * variables filled in; the plain message when it attached none. The protocol layer hands the response body over as a map.
 */
internal fun ResponseError.getFormattedMessage(): String? {
  val (format, variables) = when (val data = if (data is Map<*, *>) Gson().toJsonTree(data) else data) {
    is Message -> (data.format ?: return message) to data.variables.orEmpty()
    is JsonObject -> {
      val error = data.get("error")?.takeIf { it.isJsonObject }?.asJsonObject ?: data
      val format = error.get("format")?.takeIf { it.isJsonPrimitive }?.asString ?: return message
      val variables = error.get("variables")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
        ?.associate { (name, value) -> name to (if (value.isJsonPrimitive) value.asString else value.toString()) }
      format to variables.orEmpty()
    }
    else -> return message
  }
  return Regex("\\{([^{}]+)}").replace(format) { match -> variables[match.groupValues[1]] ?: match.value }
}

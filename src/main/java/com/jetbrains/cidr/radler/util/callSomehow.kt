package com.jetbrains.cidr.radler.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rdclient.util.idea.callSynchronously

private val LOG = Logger.getInstance("#com.jetbrains.cidr.radler.util.callSomehow")

/**
 * Asks the backend in the way the current thread allows: on the dispatch thread synchronously over
 * the protocol, elsewhere waiting with cancellation. A call that fails gives null; a cancellation
 * goes on to the caller.
 */
fun <TReq, TRes> IRdCall<TReq, TRes>.callSomehow(request: TReq, protocol: IProtocol): TRes? {
  return try {
    if (application.isDispatchThread) callSynchronously(request, protocol) else callWithCancellation(request)
  }
  catch (e: ProcessCanceledException) {
    throw e
  }
  catch (e: Exception) {
    LOG.warn("Backend call failed: $request", e)
    null
  }
}

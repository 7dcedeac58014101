package com.jetbrains.cidr.execution.debugger.backend.dap

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

internal suspend fun DapDriver.launchAttachSequenceInner(sendLaunchOrAttach: () -> CompletableFuture<*>): Any? {
  // Sent before waiting on serverInitialized, so the server's initializing event and this response
  // may arrive in either order.
  val launchAttachRequest = sendLaunchOrAttach()

  // This is a trick to check which of the two happened first: the initializing event or the
  // launch/attach response.
  CompletableFuture.anyOf(serverInitialized, launchAttachRequest).await()
  if (!serverInitialized.isDone) {
    // It is highly unlikely that initializing event comes after launch/attach response, but let's
    // still try to issue configuration requests. Some implementations send `initializing` event
    // much later.
    serverInitialized.await()
    configure()
  }
  else {
    // Normal case when initializing event received. We just wait in case if error occurs.
    configure()
    return launchAttachRequest.await() // At this point error is possible
  }

  // Reached only when initializing came late; the response had already completed, but its value is
  // not returned.
  return Unit
}

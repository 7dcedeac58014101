package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope

/** Sends the stderr and stdout text of the process to the specified channel */
internal class ProcessOutputProducer(private val process: Process): suspend (ProducerScope<String>) -> Unit {
  /**
   * Each stream is read in its own coroutine so a blocked read on one cannot stall the other;
   * output order between them is not kept.
   */
  override suspend fun invoke(channel: ProducerScope<String>) {
    with(channel) {
      launch {
        sendText(process.errorReader())
      }
      launch {
        sendText(process.inputReader())
      }
    }
  }
}

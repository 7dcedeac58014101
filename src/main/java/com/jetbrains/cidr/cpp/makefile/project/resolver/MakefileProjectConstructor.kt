package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileConstructorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Second stage of the resolver: turns the analysis messages into the project's modules and their resolve
 * configurations.
 */
interface MakefileProjectConstructor : CoroutineScope {
  suspend fun construct(input: ReceiveChannel<MakefileAnalysisMessage>, output: SendChannel<MakefileConstructorMessage>)
}

package com.jetbrains.cidr.execution

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * The debugger's application-wide coroutines: work that may outlive the dialog that starts it, cancelled when the
 * application closes.
 */
@Service(Service.Level.APP)
class CidrDebuggerAppService(val coroutineScope: CoroutineScope)

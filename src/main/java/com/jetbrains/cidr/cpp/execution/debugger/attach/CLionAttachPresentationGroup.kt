package com.jetbrains.cidr.cpp.execution.debugger.attach

import com.intellij.xdebugger.attach.XAttachProcessPresentationGroup
import com.jetbrains.cidr.cpp.CLionExecutionBundle

/** The attach list's group of native processes, each shown by its executable and ordered by id. */
object CLionAttachPresentationGroup : XAttachProcessPresentationGroup(0, CLionExecutionBundle.message("attach.native.group"))

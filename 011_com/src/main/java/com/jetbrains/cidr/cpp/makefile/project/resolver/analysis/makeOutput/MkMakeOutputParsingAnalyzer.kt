package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.tool.MakeType

/**
 * GNU Make switches for a dry run that prints directory changes and keeps going after errors.
 */
internal val DEFAULT_OUTPUT_ANALYZER_OPTIONS: MakeSwitchBuilder =
  MakeSwitchBuilder.getInstance(MakeType.GNU).withJustPrint().withPrintDirectory().withKeepGoing()

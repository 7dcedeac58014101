package com.jetbrains.cidr.system

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.io.BaseOutputReader

/**
 * How long reading the environment of a toolchain's environment file may take, in milliseconds.
 */
val readEnvironmentFileTimeoutMs: Int
  get() = Registry.intValue("cidr.toolchains.environment.file.timeout.ms", 60_000)

/**
 * How a process handler built with these parameters reads the output: a short-lived process is
 * read blocking (it ends soon), others by the handler's own options.
 */
fun readerOptions(parameters: CidrProcessBuilder.Parameters, defaultOptions: BaseOutputReader.Options): BaseOutputReader.Options =
  if (parameters.isShortLived) BaseOutputReader.Options.BLOCKING else defaultOptions

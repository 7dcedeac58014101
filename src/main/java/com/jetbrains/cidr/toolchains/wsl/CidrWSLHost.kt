package com.jetbrains.cidr.toolchains.wsl

import com.jetbrains.cidr.system.HostMachine

/**
 * The host the tools of a WSL toolchain run on: a distribution of the Windows Subsystem for Linux,
 * whose files the local machine sees directly (so nothing is uploaded to it).
 */
abstract class CidrWSLHost : HostMachine

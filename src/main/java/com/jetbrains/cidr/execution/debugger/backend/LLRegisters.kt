package com.jetbrains.cidr.execution.debugger.backend

/**
 * Well-known register sets of x86/x86-64 targets; a driver keeps only the registers its engine reports.
 */
val x86: List<LLRegisterSet> = listOf(
  LLRegisterSet("General Purpose Registers", listOf(
    "rax", "rbx", "rcx", "rdx", "rdi", "rsi", "rbp", "rsp",
    "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15", "rip", "eflags",
    "eax", "ebx", "ecx", "edx", "edi", "esi", "ebp", "esp", "eip")),
  LLRegisterSet("Segment Registers", listOf("cs", "ss", "ds", "es", "fs", "gs", "fs_base", "gs_base")),
  LLRegisterSet("Floating Point Registers", listOf(
    "st0", "st1", "st2", "st3", "st4", "st5", "st6", "st7",
    "fctrl", "fstat", "ftag", "fiseg", "fioff", "foseg", "fooff", "fop", "mxcsr")),
  LLRegisterSet("Vector Registers", (0..15).map { "xmm$it" } + (0..15).map { "ymm$it" })
)

/**
 * Well-known register sets of AArch64 targets.
 */
val aarch64: List<LLRegisterSet> = listOf(
  LLRegisterSet("General Purpose Registers", (0..30).map { "x$it" } + listOf("sp", "pc", "cpsr")),
  LLRegisterSet("Floating Point Registers", (0..31).map { "v$it" } + listOf("fpsr", "fpcr"))
)

package com.jetbrains.cidr.execution.debugger.backend.cuda

import com.jetbrains.cidr.execution.debugger.backend.LLThread

/**
 * A CUDA device thread that cuda-gdb stopped in, known by its focus: kernel, grid, block and thread indices, device,
 * streaming multiprocessor, warp and lane. It has no gdb thread id; requests for it run in the focus gdb has, so its
 * id is -1, the driver's "thread in focus".
 */
class CudaLLThread(
  val kernel: Int,
  val grid: Int,
  val blockIdx: String,
  val threadIdx: String,
  val device: Int,
  val sm: Int,
  val warp: Int,
  val lane: Int,
) : LLThread(-1, LLThread.STOPPED, null, "CUDA kernel $kernel block $blockIdx thread $threadIdx")

// Stand-in for the host profiler's XLocalAttachProfiler: a profiler that attaches to a running local process.
package com.intellij.profiler.api

interface XLocalAttachProfiler

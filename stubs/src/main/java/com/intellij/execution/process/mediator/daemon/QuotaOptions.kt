// Stand-in for the host platform's QuotaOptions: how long an elevation daemon's authorization lasts.
package com.intellij.execution.process.mediator.daemon

data class QuotaOptions(val timeLimitMs: Long = UNLIMITED_TIME_LIMIT_MS, val isRefreshable: Boolean = false) {
  companion object {
    const val UNLIMITED_TIME_LIMIT_MS: Long = -1L
  }
}

// Stand-in for the host platform's ClientId: the remote-development client a call runs for; there are no
// clients here, so there is no current one.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    @JvmStatic
    val currentOrNull: ClientId?
      get() = null
  }
}

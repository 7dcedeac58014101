/*
 * Tests how CredentialsDeployable turns a RemoteCredentialsHolder into deployment credentials and
 * a server configuration. The secret it hands over depends on the auth type. The server it builds
 * uses SFTP with a non-anonymous login on the holder's host and port, and its text form does not
 * reveal the password.
 */
package com.jetbrains.cidr.system.remote

import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentialsHolder
import com.jetbrains.plugins.webDeployment.config.AccessType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CredentialsDeployableTest {
  /**
   * Sets both a password and a passphrase so that each auth type shows which one createCredentials
   * picks: PASSWORD gives the password, KEY_PAIR gives the passphrase, and OPEN_SSH gives neither.
   */
  private fun credentials(authType: AuthType) = RemoteCredentialsHolder("host", 2222, "me").apply {
    setAuthType(authType)
    setPassword("pw")
    setPassphrase("phrase")
  }

  @Test
  fun `the secret follows the auth type`() {
    assertEquals("pw", CredentialsDeployable.createCredentials(credentials(AuthType.PASSWORD)).passwordAsString)
    assertEquals("phrase", CredentialsDeployable.createCredentials(credentials(AuthType.KEY_PAIR)).passwordAsString)
    assertNull(CredentialsDeployable.createCredentials(credentials(AuthType.OPEN_SSH)).passwordAsString)
  }

  @Test
  fun `the server is configured for SFTP with a login, and toString masks the secret`() {
    val deployable = CredentialsDeployable(credentials(AuthType.PASSWORD))
    val transfer = deployable.server.fileTransferConfig
    assertEquals(AccessType.SFTP, transfer.accessType)
    assertEquals("host", transfer.host)
    // The port 2222 is read back through literalPort, so it is compared as the string "2222".
    assertEquals("2222", transfer.literalPort)
    assertFalse(transfer.isAnonymous)
    assertFalse(deployable.toString().contains("pw"))
  }
}

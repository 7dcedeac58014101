/*
 * Checks that loadSnapshot hands back a deferred result that waits until storeSnapshot runs for
 * the same file. A store completes every waiting request of that file. The request for the stored
 * timestamp gets Success, and the others get IrrelevantTimestamp carrying both the requested and
 * the stored timestamp.
 */
package com.jetbrains.cidr.lang.dfa.stateProvider

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OCDfaSnapshotProviderImplTest {
  @Test
  fun theNextStoreAnswersEveryWaitingRequest() = runBlocking {
    val provider = OCDfaSnapshotProviderImpl()
    val file = fileWithUserData()
    val stale = provider.loadSnapshot(file, 5)
    val matching = provider.loadSnapshot(file, 7)
    // Nothing is stored yet, so the request waits.
    assertFalse(stale.isCompleted)

    provider.storeSnapshot(OCDfaSnapshot.Fail("timeout"), 7, file)

    val irrelevant = stale.await() as TimestampedValue.IrrelevantTimestamp
    assertEquals(5L, irrelevant.requestedTimestamp)
    assertEquals(7L, irrelevant.storedTimestamp)
    val success = matching.await() as TimestampedValue.Success
    assertEquals("timeout", (success.data as OCDfaSnapshot.Fail).msg)
    // After the store, a request for timestamp 7 completes at once, while one for 8 waits.
    assertTrue(provider.loadSnapshot(file, 7).isCompleted)
    assertFalse(provider.loadSnapshot(file, 8).isCompleted)
  }

  @Test
  fun aStoreForOneFileLeavesAnotherFilesRequestWaiting() = runBlocking {
    val provider = OCDfaSnapshotProviderImpl()
    val other = fileWithUserData()
    val waiting = provider.loadSnapshot(other, 7)

    // Each fileWithUserData call makes its own user data map, so this store goes to a different
    // file.
    provider.storeSnapshot(OCDfaSnapshot.Fail("timeout"), 7, fileWithUserData())

    assertFalse(waiting.isCompleted)
  }
}

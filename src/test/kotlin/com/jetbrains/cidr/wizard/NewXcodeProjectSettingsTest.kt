/*
 * Checks how NewXcodeProjectSettings saves and restores its state. Values go in through
 * lastUsedFolder and data, state is taken from one instance and loaded into another, and the test
 * compares what comes back.
 */
package com.jetbrains.cidr.wizard

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NewXcodeProjectSettingsTest {
  @Test
  fun stateRoundTripKeepsFolderAndBooleansButStringifiesOtherValues() {
    val settings = NewXcodeProjectSettings()
    settings.lastUsedFolder = "/tmp/projects"
    settings.data = mapOf("useTests" to true, "language" to "Swift", "count" to 3)

    val loaded = NewXcodeProjectSettings()
    // state is taken from one instance and loaded into a second, so only what survives the stored
    // form reaches loaded.
    loaded.loadState(settings.state!!)

    assertEquals("/tmp/projects", loaded.lastUsedFolder)
    // The Int 3 comes back as the String "3", while Boolean and String values keep their types.
    assertEquals(mapOf("useTests" to true, "language" to "Swift", "count" to "3"), loaded.data)
  }

  @Test
  fun blankFolderIsDroppedAndLoadingResetsEarlierData() {
    val settings = NewXcodeProjectSettings()
    settings.lastUsedFolder = "   "
    // A folder made only of spaces is stored as null.
    assertNull(settings.lastUsedFolder)

    val loaded = NewXcodeProjectSettings()
    loaded.data = mapOf("stale" to "value")
    loaded.lastUsedFolder = "/old"
    // Loading replaces the earlier state instead of merging with it: both the stale data entry and
    // the /old folder are gone afterwards.
    loaded.loadState(settings.state!!)
    assertNull(loaded.lastUsedFolder)
    assertEquals(emptyMap<String, Any>(), loaded.data)
  }
}

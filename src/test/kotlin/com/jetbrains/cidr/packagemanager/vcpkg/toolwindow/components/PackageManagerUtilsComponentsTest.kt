package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The package search field: the query goes out trimmed, once typing has paused. */
class PackageManagerUtilsComponentsTest {
  @Test
  fun quickEditsGiveOneTrimmedQuery() {
    val queries = CopyOnWriteArrayList<String>()
    val done = CountDownLatch(1)
    val field = PackageManagerUtilsComponents.queryWithDelay {
      queries += it
      done.countDown()
    }
    field.text = "zl"
    field.text = "  zlib "
    assertEquals(true, done.await(30, TimeUnit.SECONDS))
    Thread.sleep(400)
    assertEquals(listOf("zlib"), queries)
  }
}

/*
 * Checks the order in which ClangdRequestsPlanner sends requests, using a fake server. The
 * TextDocumentService proxy records the name of each method called on it, and the Misc requests
 * made by request() record their own name, so sent shows the order in which requests reached the
 * server. A promise whose ClangRequest is still an uncompleted future holds back only later
 * requests that touch the same file property it writes. Each test completes that future later and
 * checks that the requests it held back follow it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.*
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry
import org.eclipse.lsp4j.services.TextDocumentService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class ClangdRequestsPlannerTest {
  private val sent = Collections.synchronizedList(mutableListOf<String>())
  /**
   * Every call on the document service appends its method name and returns null; this is how the
   * save request's didSave gets recorded.
   */
  private val documents = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TextDocumentService::class.java)) { _, m, _ -> sent += m.name; null }
  private val server = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangServer::class.java)) { _, m, _ ->
    if (m.name == "getTextDocumentService") documents else null
  } as ClangServer
  private val accessor = object : ClangServerAccessor {
    override fun isRunningSynchronously() = true
    override fun shutDown(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
    override fun stop(): CompletableFuture<Int> = CompletableFuture.completedFuture(0)
    override fun getCapabilities() = null
    // post runs each request on the fake server at once, so a request is recorded the moment the
    // planner sends it.
    override fun post(request: ClangRequest): CompletableFuture<*> = CompletableFuture.completedFuture(request.send(server))
  }

  /**
   * Builds a Misc request whose only action is to record name when it is sent.
   */
  private fun request(name: String) = ClangRequest.newRequest(ClangRequestType.Misc).action { sent += name }.create()

  @Test
  fun aRequestWaitsOnlyForThePendingOneWritingWhatItReads() {
    val planner = ClangdRequestsPlanner(accessor, 0)
    val pendingReparse = CompletableFuture<ClangRequest>()
    // The reparse writes a.cpp's Ast, but its request is a future that stays uncompleted until
    // later in the test.
    planner.send(ClangRequestPromiseImpl.Builder(ClangRequestType.Reparse, pendingReparse)
                   .addWriteAccessedProperties("file:///a.cpp", ClangProperty.Ast).create())
    planner.send(ClangRequestPromiseImpl.Builder(request("dump a")).addReadAccessedProperties("file:///a.cpp", ClangProperty.Ast).create())
    planner.send(ClangRequestPromiseImpl.Builder(request("dump b")).addReadAccessedProperties("file:///b.cpp", ClangProperty.Ast).create())

    // The loop polls for up to five seconds for dump b, which reads only b.cpp and so can go ahead
    // of the stuck reparse. dump a reads a.cpp's Ast and must still be held back.
    val deadline = System.currentTimeMillis() + 5000
    while (!sent.contains("dump b") && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(listOf("dump b"), sent.toList())

    pendingReparse.complete(request("reparse a"))
    planner.waitUntilTasksFinished()
    // Once the reparse's request exists it is sent, and the dump of a that waited for it follows.
    assertEquals(listOf("dump b", "reparse a", "dump a"), sent.toList())
    planner.stop()
  }

  @Test
  fun tasksQueuedBeforeStopOrSentAfterItAreRejected() {
    val planner = ClangdRequestsPlanner(accessor, 0)
    // setImmediate(false) is passed so that the task is still waiting in the queue when stop()
    // runs.
    val queued = planner.send(ClangRequestPromiseImpl.Builder(request("queued")).setImmediate(false).create())
    planner.stop()
    val late = planner.send(ClangRequestPromiseImpl.Builder(request("late")).create())
    // Both promises resolve to false and neither action runs, so nothing is recorded.
    assertEquals(false, queued.get(10, TimeUnit.SECONDS))
    assertEquals(false, late.get(10, TimeUnit.SECONDS))
    assertEquals(emptyList<String>(), sent.toList())
  }

  @Test
  fun aSaveWaitsForThePendingContentWriteOfItsFile() {
    // The save takes only the registry and the URL converter from this context; any other method
    // throws, so the test fails if the save asks for more.
    val registry = ClangFilesRegistry(ClangUrlConverter())
    val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangDaemonContext::class.java)) { _, m, _ ->
      when (m.name) {
        "getFilesRegistry" -> registry
        "getUrlConverter" -> ClangUrlConverter()
        else -> throw UnsupportedOperationException(m.name)
      }
    } as ClangDaemonContext
    val planner = ClangdRequestsPlanner(accessor, 0)
    val pendingOpen = CompletableFuture<ClangRequest>()
    // The open writes a.cpp's Content, and its request stays pending until it is completed below.
    planner.send(ClangRequestPromiseImpl.Builder(ClangRequestType.Open, pendingOpen)
                   .addWriteAccessedProperties("file:///a.cpp", ClangProperty.Content).create())
    val save = planner.send(ClangSaveRequest.createPromise(context, "file:///a.cpp"))
    // queued after the save, so once it is sent the save has been either sent or held back
    planner.send(ClangRequestPromiseImpl.Builder(request("dump b")).create()).get(10, TimeUnit.SECONDS)
    // The save is held back behind the pending content write of the same file.
    assertEquals(false, save.isDone)

    pendingOpen.complete(request("open a"))
    planner.waitUntilTasksFinished()
    // dump b goes first, then the open, and then the save, which reaches the server as didSave.
    assertEquals(listOf("dump b", "open a", "didSave"), sent.toList())
    planner.stop()
  }
}

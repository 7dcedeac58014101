/*
 * Connects the IDE to a clangd process over LSP: bind wires a ServerConnection's streams into an
 * lsp4j Launcher and returns the guarded client and server proxies with the thread pool that
 * serves them. Every message in either direction passes through a ProxyMessageConsumer chain that
 * logs it first, and the outgoing chain also reports request ids to listeners. Each server call
 * passes the guard spy, then ClangServerEx, then the lock-checking ClangServerProtector, and
 * finally the lsp4j remote proxy. A SEVERE record from lsp4j's stream reader stops the connection,
 * and the stderr reader, the listener and later disposal share one executor.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClient;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client.ClangClientImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.lsp4j.jsonrpc.Endpoint;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer;
import org.eclipse.lsp4j.jsonrpc.messages.IdentifiableMessage;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangClientServerProviderImpl implements ClangClientServerProvider {
  private final static Logger LOG = Logger.getInstance(ClangClientServerProviderImpl.class.getName());

  @Override
  public @Nullable ClientServerEndpoints bind(@NotNull ClangDaemonContext context,
                                              @NotNull ServerConnection connection,
                                              @NotNull Consumer<String> errorsHandler,
                                              @NotNull Consumer<String> outgoingLogger,
                                              @NotNull Consumer<String> incomingLogger) {
    // One cached pool runs both the stderr reader and lsp4j's listening loop, and is the pool the
    // returned endpoints shut down on dispose.
    ExecutorService ioService = Executors.newCachedThreadPool();

    InputStream errorStream = connection.getErrorStream();
    if (errorStream != null) {
      // Runs before the stream check, so stderr is still drained and logged when the connection
      // has no usable input or output.
      ioService.execute(new ConnectionErrorsLogger(errorStream, errorsHandler));
    }

    InputStream inputStream = connection.getInputStream();
    OutputStream outputStream = connection.getOutputStream();
    if (inputStream == null || outputStream == null) {
      // Missing input or output is taken to mean the process is not running; the pool is shut down
      // so the stderr reader accepts no new work and null tells the caller nothing was bound.
      assert !connection.isActive();
      ioService.shutdown();
      return null;
    }

    ClangBlackList guard = context.getGuard();

    ClangClient client = guard.spyOn(new ClangClientImpl(context));

    ProxyMessageConsumer outgoing = new ProxyMessageConsumer();
    // The logger is added before lsp4j adds its own consumer, so each outgoing message is logged
    // before it is written to the stream.
    outgoing.addConsumer(message -> outgoingLogger.accept(message.toString()));

    ProxyMessageConsumer incoming = new ProxyMessageConsumer();
    incoming.addConsumer(message -> incomingLogger.accept(message.toString()));
    // lsp4j passes each chain through ConsumersProvider, which appends the real stream writer to
    // outgoing and the dispatcher to incoming.
    Launcher<ClangServer> launcher = Launcher.createLauncher(client, ClangServer.class,
                                                             inputStream, outputStream, ioService,
                                                             new ConsumersProvider(outgoing, incoming));

    ClangServer server = launcher.getRemoteProxy();
    RemoteEndpoint remoteEndpoint = launcher.getRemoteEndpoint();
    // Wrapped twice: the dynamic proxy checks IDE locks, then ClangServerEx adds request-id
    // listeners and the raw RemoteEndpoint before the guard spies on it.
    server = (ClangServer)Proxy.newProxyInstance(getClass().getClassLoader(),
                                                 new Class[]{ClangServer.class},
                                                 new ClangServerProtector(server));
    server = guard.spyOn(new ClangServerEx(server, remoteEndpoint, outgoing));

    java.util.logging.Logger lsp4jLogger = java.util.logging.Logger.getLogger(StreamMessageProducer.class.getName());
    // Stops the clangd connection when lsp4j's message producer logs a SEVERE record; records of
    // other levels are ignored.
    Handler myKillHandler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        if (record.getLevel() == Level.SEVERE) {
          connection.stop();
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() throws SecurityException {
      }
    };
    lsp4jLogger.addHandler(myKillHandler);
    try {
      // The handler is global to lsp4j's logger, so it must be removed when the context is
      // disposed or it would keep stopping connections bound later.
      Disposer.register(context, () -> lsp4jLogger.removeHandler(myKillHandler));
    }
    catch (IncorrectOperationException ex) {
      // Registration failed, so the handler is removed and the pool shut down here; listening
      // never started, so no thread reads the input.
      LOG.info(ex);
      lsp4jLogger.removeHandler(myKillHandler);
      ioService.shutdown();
      return null;
    }

    // Started last, so no message is read or dispatched until every consumer and the kill handler
    // are in place.
    launcher.startListening();

    return new DefaultClientServerEndpoints(ioService, server, client);
  }

  private static class DefaultClientServerEndpoints implements ClientServerEndpoints {
    @NotNull
    private final ExecutorService myIoService;
    @NotNull
    private final ClangServer myServer;
    @NotNull
    private final ClangClient myClient;

    DefaultClientServerEndpoints(@NotNull ExecutorService ioService, @NotNull ClangServer server, @NotNull ClangClient client) {
      myIoService = ioService;
      myServer = server;
      myClient = client;
    }

    @Override
    public @NotNull ClangServer getServer() {
      return myServer;
    }

    @Override
    public @NotNull ClangClient getClient() {
      return myClient;
    }

    @Override
    public void dispose() {
      // shutdown lets running tasks such as the listener and the stderr reader finish; it only
      // stops the pool taking new ones.
      myIoService.shutdown();
    }
  }

  private static class ConnectionErrorsLogger implements Runnable {
    @NotNull
    private final BufferedReader myErrorsReader;
    @NotNull
    private final Consumer<String> myErrorsHandler;

    ConnectionErrorsLogger(@NotNull InputStream errorStream, @NotNull Consumer<String> errorsHandler) {
      myErrorsReader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));
      myErrorsHandler = errorsHandler;
    }

    @Override
    public void run() {
      try {
        String line;
        while ((line = myErrorsReader.readLine()) != null) {
          myErrorsHandler.accept(line);
        }
      }
      catch (InterruptedIOException | ClosedChannelException ignored) {
      }
      catch (IOException ex) {
        LOG.info(ex);
      }
      catch (Throwable thr) {
        LOG.error(thr);
      }
    }
  }

  /**
   * Each apply call pops the next chain, so lsp4j must call it exactly twice, first for the
   * outgoing stream and then for the incoming one; a third call would throw EmptyStackException.
   */
  private static class ConsumersProvider implements Function<MessageConsumer, MessageConsumer> {
    private final Stack<ProxyMessageConsumer> myConsumers = new Stack<>();

    ConsumersProvider(@NotNull ProxyMessageConsumer outgoing, @NotNull ProxyMessageConsumer incoming) {
      // popped in reverse order: outgoing first, then incoming
      myConsumers.push(incoming);
      myConsumers.push(outgoing);
    }

    @Override
    public MessageConsumer apply(MessageConsumer consumer) {
      ProxyMessageConsumer proxy = myConsumers.pop();
      proxy.addConsumer(consumer);
      return proxy;
    }
  }

  /**
   * Fans each message out to its delegates in the order they were added; an exception from one
   * delegate stops the later ones.
   */
  private static class ProxyMessageConsumer implements MessageConsumer {
    @NotNull
    private final List<MessageConsumer> myDelegates = new ArrayList<>();

    public void addConsumer(@NotNull MessageConsumer consumer) {
      myDelegates.add(consumer);
    }

    @Override
    public void consume(Message message) {
      for (MessageConsumer consumer : myDelegates) {
        consumer.consume(message);
      }
    }
  }

  private static class ClangServerProtector implements InvocationHandler {
    @NotNull
    private final ClangServer myServer;

    private ClangServerProtector(@NotNull ClangServer server) {
      myServer = server;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // getDeclaredMethod looks only at the wrapped server's own class, not its superclasses, and
      // returns null when the method is not declared there.
      Method m = findMethod(myServer.getClass(), method);
      assert m != null;

      if (isProtectionOn(m)) {
        // Server calls do I/O, so with assertions on they fail when made while the IDE read or
        // write lock is held.
        assert !ApplicationManager.getApplication().isWriteAccessAllowed() : "I/O operation under write lock?";
        assert !ApplicationManager.getApplication().isReadAccessAllowed() : "I/O operation under read lock?";
      }

      // An exception thrown by the target method comes out wrapped in InvocationTargetException,
      // so it is unwrapped here and rethrown as is.
      try {
        return m.invoke(myServer, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }

    private static @Nullable Method findMethod(Class<?> clazz, Method method) {
      try {
        return clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
      }
      catch (NoSuchMethodException e) {
      }
      return null;
    }

    private static boolean isProtectionOn(@NotNull Method m) {
      // 'shutdown' and 'exit' are not checked for read/write locks
      return !m.getName().equals("shutdown") && !m.getName().equals("exit");
    }
  }

  private static class ClangServerEx extends ClangServerAdapter {
    @NotNull
    private final RemoteEndpoint myRemoteEndpoint;
    @NotNull
    private final CopyOnWriteArrayList<Consumer<String>> myRequestIdsConsumers = new CopyOnWriteArrayList<>();

    ClangServerEx(@NotNull ClangServer myServer,
                  @NotNull RemoteEndpoint remoteEndpoint,
                  @NotNull ProxyMessageConsumer outgoing) {
      super(myServer);
      myRemoteEndpoint = remoteEndpoint;

      // Added after lsp4j's writer, so listeners hear an id after the message has been written;
      // both requests and responses are IdentifiableMessage, so both report their id.
      outgoing.addConsumer(message -> {
        if (message instanceof IdentifiableMessage) {
          String id = ((IdentifiableMessage)message).getId();
          for (Consumer<String> consumer : myRequestIdsConsumers) {
            consumer.accept(id);
          }
        }
      });
    }

    @Override
    public @NotNull Endpoint getRemoteEndpoint() {
      return myRemoteEndpoint;
    }

    @Override
    public void attachRequestsListener(@NotNull Consumer<String> idConsumer) {
      myRequestIdsConsumers.add(idConsumer);
    }

    @Override
    public void detachRequestsListener(@NotNull Consumer<String> idConsumer) {
      myRequestIdsConsumers.remove(idConsumer);
    }
  }
}

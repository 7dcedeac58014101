/*
 * Connects the IDE to a running clangd-style process over its streams and returns the client, the
 * server proxy and the remote endpoint as one disposable bundle. bind starts a thread pool that
 * forwards stderr lines to a handler. If both stdin and stdout exist, it builds an lsp4j launcher
 * whose message consumers are wrapped for logging, and it wraps the remote proxy so that every
 * call checks the locks and rethrows the real exception. A global JUL handler stops the connection
 * on severe producer errors and is removed on context disposal. If either stream is missing, the
 * pool is shut down and null is returned.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default client-server pair provider.
 * The client side is started in listening mode; the server side is a proxy to the remote process.
 */
public final class ClangClientServerProviderImpl implements ClangClientServerProvider {
  private static final Logger LOG = Logger.getInstance(ClangClientServerProviderImpl.class.getName());

  /**
   * Returns null only when the input or output stream is missing. Otherwise the launcher is
   * already listening when the endpoints are returned.
   */
  @Nullable
  @Override
  public ClientServerEndpoints bind(@NotNull final ClangDaemonContext context,
                                    @NotNull final ServerConnection connection,
                                    @NotNull final Consumer<String> errorsHandler,
                                    @NotNull final Consumer<String> outgoingLogger,
                                    @NotNull final Consumer<String> incomingLogger) {
    // The pool runs the stderr reader and is also the launcher's executor, so disposing the
    // endpoints shuts down both.
    final ExecutorService ioService = Executors.newCachedThreadPool();
    final InputStream errorStream = connection.getErrorStream();
    // The stderr reader is started even when the main streams are missing. It reads on its own
    // thread until the stream ends.
    if (errorStream != null) {
      ioService.submit(new ConnectionErrorsLogger(errorStream, errorsHandler));
    }
    final InputStream inputStream = connection.getInputStream();
    final OutputStream outputStream = connection.getOutputStream();
    if (inputStream != null && outputStream != null) {
      final ClangBlackList blackList = context.getGuard();
      // The guard, when present, wraps the local client before the launcher receives it, so
      // incoming server calls pass through the spy.
      ClangClient client = new ClangClientImpl(context);

      if (blackList != null) {
        client = blackList.spyOn(client);
      }
      // The fourth argument alternates between the outgoing and incoming loggers. See
      // LoggingConsumersProvider.
      final Launcher<ClangServer> launcher = Launcher.createLauncher(client,
                                                                     ClangServer.class,
                                                                     inputStream,
                                                                     outputStream,
                                                                     ioService,
                                                                     new LoggingConsumersProvider(outgoingLogger, incomingLogger));
      ClangServer server = launcher.getRemoteProxy();
      // The lock-checking proxy is built around the raw lsp4j proxy, and the optional spy is added
      // outside it, so calls made through the spy still pass the lock checks.
      server = (ClangServer)Proxy.newProxyInstance(getClass().getClassLoader(),
                                                   new Class[]{ClangServer.class},
                                                   new ClangServerProtector(server));

      if (blackList != null) {
        server = blackList.spyOn(server);
      }

      // stop the connection as soon as the lsp4j message producer logs a severe error
      final java.util.logging.Logger lsp4jLogger = java.util.logging.Logger.getLogger(StreamMessageProducer.class.getName());
      // The handler receives every record of that shared logger. Only SEVERE records stop the
      // connection, and the others are dropped.
      final Handler myKillHandler = new Handler() {
        @Override
        public void publish(final LogRecord record) {
          if (record.getLevel() == Level.SEVERE) {
            connection.stop();
          }
        }

        @Override
        public void flush() {
          // nothing to flush
        }

        @Override
        public void close() throws SecurityException {
          // no resources to close
        }
      };
      // The handler is attached to a global JUL logger, so it must be removed when the context is
      // disposed or it would keep stopping this connection later; it is added only once that
      // removal is registered, which fails for a context already disposed.
      Disposer.register(context, () -> lsp4jLogger.removeHandler(myKillHandler));
      lsp4jLogger.addHandler(myKillHandler);

      // Listening starts only after the kill handler is attached, so a severe error during startup
      // is already caught.
      launcher.startListening();
      // The returned endpoints hold the wrapped server and the possibly spied client, not the raw
      // lsp4j objects.
      return new DefaultClientServerEndpoints(ioService, server, client, launcher.getRemoteEndpoint());
    }
    else {
      // Missing streams are expected only for a connection that is not active.
      assert !connection.isActive();
      // no connection has been established
      ioService.shutdown();
      return null;
    }
  }

  /**
   * Holds the bound endpoints. Its disposal only shuts down the shared pool.
   */
  private static class DefaultClientServerEndpoints implements ClientServerEndpoints {
    @NotNull
    private final ExecutorService myIoService;
    @NotNull
    private final ClangServer myServer;
    @NotNull
    private final ClangClient myClient;

    /**
     * Nullable, although bind always passes the launcher's endpoint.
     */
    @Nullable
    private final org.eclipse.lsp4j.jsonrpc.Endpoint myRemoteEndpoint;

    DefaultClientServerEndpoints(@NotNull final ExecutorService ioService,
                                 @NotNull final ClangServer server,
                                 @NotNull final ClangClient client,
                                 @Nullable final org.eclipse.lsp4j.jsonrpc.Endpoint remoteEndpoint) {
      myIoService = ioService;
      myServer = server;
      myClient = client;
      myRemoteEndpoint = remoteEndpoint;
    }

    @Override
    public @Nullable org.eclipse.lsp4j.jsonrpc.Endpoint getRemoteEndpoint() {
      return myRemoteEndpoint;
    }

    @NotNull
    @Override
    public ClangServer getServer() {
      return myServer;
    }

    @NotNull
    @Override
    public ClangClient getClient() {
      return myClient;
    }

    @Override
    public void dispose() {
      // shutdown accepts no new tasks but does not interrupt the running stream readers. They end
      // when their streams close.
      myIoService.shutdown();
    }
  }

  /**
   * Forwards each stderr line of the server process to the handler, decoded as UTF-8.
   */
  private static class ConnectionErrorsLogger implements Runnable {
    @NotNull
    private final BufferedReader myErrorsReader;
    @NotNull
    private final Consumer<String> myErrorsHandler;

    ConnectionErrorsLogger(@NotNull final InputStream errorStream, @NotNull final Consumer<String> errorsHandler) {
      myErrorsReader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));
      myErrorsHandler = errorsHandler;
    }

    @Override
    public void run() {
      try {
        String line;
        // readLine returns null at end of stream, which ends the loop when the process closes
        // stderr.
        while ((line = myErrorsReader.readLine()) != null) {
          myErrorsHandler.accept(line);
        }
      }
      catch (InterruptedIOException | ClosedChannelException ignored) {
      }
      catch (IOException ex) {
        // Any other I/O failure ends the reader and is logged only at info level.
        LOG.info(ex);
      }
      catch (Throwable thr) {
        // Anything else, such as an exception from the handler, ends the reader and is logged as
        // an error.
        LOG.error(thr);
      }
    }
  }

  /**
   * Wraps each consumer that lsp4j hands in with a logger, picking the logger by call order.
   */
  private static class LoggingConsumersProvider implements Function<MessageConsumer, MessageConsumer> {
    /**
     * Counts calls to apply. Its value modulo two selects the logger.
     */
    private int counter = 0;
    private final Consumer<String>[] myConsumers;

    LoggingConsumersProvider(@NotNull final Consumer<String> outgoing, @NotNull final Consumer<String> incoming) {
      myConsumers = new Consumer[]{outgoing, incoming};
    }

    @Override
    public MessageConsumer apply(final MessageConsumer consumer) {
      // The index runs 0, 1, 0, 1, and so on, so the first wrapped consumer logs to outgoing and
      // the second to incoming.
      return new LoggingMessageConsumer(myConsumers[counter++ % myConsumers.length], consumer);
    }
  }

  /**
   * Logs a message's string form, then passes the same message on unchanged.
   */
  private static class LoggingMessageConsumer implements MessageConsumer {
    @NotNull
    private final Consumer<String> myConsumer;
    @NotNull
    private final MessageConsumer myDelegate;

    LoggingMessageConsumer(@NotNull final Consumer<String> consumer, @NotNull final MessageConsumer delegate) {
      myConsumer = consumer;
      myDelegate = delegate;
    }

    @Override
    public void consume(final Message message) {
      // Logging comes first, so a message is logged even if the delegate then throws.
      myConsumer.accept(message.toString());
      myDelegate.consume(message);
    }
  }

  /**
   * Sits behind the ClangServer proxy and forwards every call to the lsp4j proxy after checking
   * that no read or write lock is held, since server calls do I/O.
   */
  private static class ClangServerProtector implements InvocationHandler {
    @NotNull
    private final ClangServer myServer;

    private ClangServerProtector(@NotNull final ClangServer server) {
      myServer = server;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      // The method is looked up on the target's runtime class by name and parameter types, because
      // the interface Method passed in belongs to the outer proxy.
      final Method m = findMethod(myServer.getClass(), method);
      assert m != null;
      // These checks run only when assertions are enabled. Without them, calls go straight
      // through.
      assert !ApplicationManager.getApplication().isWriteAccessAllowed() : "I/O operation under write lock?";
      assert !ApplicationManager.getApplication().isReadAccessAllowed() : "I/O operation under read lock?";
      // An exception thrown by the target method comes out wrapped in InvocationTargetException,
      // so it is unwrapped here and rethrown as is.
      try {
        return m.invoke(myServer, args);
      }
      catch (InvocationTargetException e) {
        // Rethrows the target's own exception so callers see the same type that a direct call
        // would throw.
        throw e.getCause();
      }
    }

    @Nullable
    private static Method findMethod(final Class<?> clazz, final Method method) {
      try {
        // getDeclaredMethod finds only methods declared on that exact class, not inherited ones. A
        // miss returns null.
        return clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
      }
      catch (NoSuchMethodException ignored) {
        return null;
      }
    }
  }
}

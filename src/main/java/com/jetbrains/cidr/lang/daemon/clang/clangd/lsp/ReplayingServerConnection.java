package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceClientServerHistory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceClientServerMessage;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace.TraceClientServerMessageKind;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReplayingServerConnection implements ServerConnection {
  @NotNull private final CompletableFuture<Integer> myStopFuture;
  @NotNull private final List<TraceClientServerMessage> myMessages;
  @NotNull private final Deque<TraceClientServerMessage> myIncomingMessages;
  @NotNull private final Consumer<Pair<JsonObject, JsonObject>> myDiffHandler;
  @Nullable private HeaderParser myHeaderParser;
  @Nullable private MessageParser myMessageParser;

  /**
   * Index of the next recorded request the client is expected to send; read() checks it without
   * taking the lock that gotoNextMessage holds.
   */
  private volatile int myCurMessage;

  public ReplayingServerConnection(@NotNull File csTraceFile, @NotNull Consumer<Pair<JsonObject, JsonObject>> diffHandler) throws IOException {
    this(new FileReader(csTraceFile), diffHandler);
  }

  public ReplayingServerConnection(@NotNull Reader traceReader, @NotNull Consumer<Pair<JsonObject, JsonObject>> diffHandler) throws IOException {
    myStopFuture = new CompletableFuture<>();
    myIncomingMessages = new ConcurrentLinkedDeque<>();

    myHeaderParser = new HeaderParser();
    myMessageParser = null;
    myCurMessage = -1;

    TraceClientServerHistory history = new TraceClientServerHistory(traceReader);
    myMessages = history.getMessages();
    myDiffHandler = diffHandler;
    // Starting from -1, this lands on index 0 and queues any leading responses, leaving the index
    // on the first request or at the end.
    gotoNextMessage();
  }

  private synchronized void gotoNextMessage() {
    myCurMessage++;
    TraceClientServerMessage message;
    // Example: with [Request, Response, Response, Request] and the index on 0, the index becomes
    // 1, entries 1 and 2 are queued, and it stops at 3.
    while (myCurMessage < myMessages.size() && (message = myMessages.get(myCurMessage)).getKind() == TraceClientServerMessageKind.Response) {
      myIncomingMessages.addLast(message);
      myCurMessage++;
    }
  }

  private synchronized void gotoEndOfMessages() {
    myCurMessage = myMessages.size();
  }

  private void onNextMessage(@NotNull String message) {
    // Requests written after the trace is exhausted, or after stop, are not compared.
    if (myCurMessage < myMessages.size()) {
      TraceClientServerMessage msg = myMessages.get(myCurMessage);
      assert msg.getKind() == TraceClientServerMessageKind.Request;
      Gson gson = new GsonBuilder().create();
      JsonObject golden = gson.fromJson(msg.getMessage(), JsonObject.class);
      JsonObject incoming = gson.fromJson(message, JsonObject.class);
      validateMessage(golden, incoming);
      gotoNextMessage();
    }
  }

  /**
   * initialize and clionModeOn match whatever their params are; clionDidOpen and clionReparse
   * match when their params have the same key structure; anything else must be equal JSON, and the
   * golden message must have a method.
   */
  private void validateMessage(@NotNull JsonObject golden, @NotNull JsonObject incoming) {
    String goldenMethod = golden.get("method").getAsString();
    String incomingMethod = incoming.has("method") ? incoming.get("method").getAsString() : "";
    if (goldenMethod.equals("initialize") && incomingMethod.equals("initialize")) return;
    if (goldenMethod.equals("clionModeOn") && incomingMethod.equals("clionModeOn")) return;
    if (goldenMethod.equals("clionDidOpen") && incomingMethod.equals("clionDidOpen")) {
      JsonObject goldenParams = golden.get("params").getAsJsonObject();
      JsonObject incomingParams = incoming.get("params").getAsJsonObject();
      if (goldenParams != null && incomingParams != null) {
        if (validateLight(goldenParams, incomingParams)) return;
      }
    }
    if (goldenMethod.equals("clionReparse") && incomingMethod.equals("clionReparse")) {
      JsonObject goldenParams = golden.get("params").getAsJsonObject();
      JsonObject incomingParams = incoming.get("params").getAsJsonObject();
      if (goldenParams != null && incomingParams != null) {
        if (validateLight(goldenParams, incomingParams)) return;
      }
    }
    // Also reached when a light check fails, so full equality then decides.
    if (!golden.equals(incoming)) {
      myDiffHandler.accept(Pair.create(golden, incoming));
    }
  }

  /**
   * Structural check: same key count, every golden key present, nested objects compared
   * recursively; non-object values only need to exist. {"a":1,"b":{"c":"x"}} matches
   * {"a":2,"b":{"c":"y"}}, while {"a":1} does not match {"a":{}}.
   */
  private boolean validateLight(@NotNull JsonObject golden, @NotNull JsonObject incoming) {
    if (golden.size() != incoming.size()) return false;
    for (Map.Entry<String, JsonElement> entry : golden.entrySet()) {
      JsonElement goldenElement = entry.getValue();
      JsonElement incomingElement = incoming.get(entry.getKey());
      if (incomingElement == null) return false;
      if (goldenElement.isJsonObject() != incomingElement.isJsonObject()) return false;
      if (goldenElement.isJsonObject()) {
        if (!validateLight(goldenElement.getAsJsonObject(), incomingElement.getAsJsonObject())) return false;
      }
    }
    return true;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public @Nullable InputStream getInputStream() {
    return new InputStream() {
      private volatile String toSend = null;
      private volatile int offset = 0;

      @Override
      public synchronized int read() throws IOException {
        if (toSend == null) {
          // Busy-waits until a write queues a response, and reports end of stream once the index
          // has reached the end with nothing queued.
          while (myIncomingMessages.isEmpty()) {
            if (myCurMessage >= myMessages.size()) {
              return -1;
            }
            try {
              Thread.sleep(0);
            }
            catch (InterruptedException e) {
              // Restores the interrupt flag and ends the stream.
              Thread.currentThread().interrupt();
              return -1;
            }
          }
          TraceClientServerMessage inMessage = myIncomingMessages.pollFirst();
          assert inMessage.getKind() == TraceClientServerMessageKind.Response;
          assert inMessage.getMessage().length() > 0;

          String messageBody;
          // Any response containing this text is rewritten, which requires
          // result.capabilities.experimental to be present.
          if (inMessage.getMessage().contains("clionDaemon")) {
            // Overwrite the recorded daemon version in the server capabilities
            Gson gson = new GsonBuilder().create();
            JsonObject answer = gson.fromJson(inMessage.getMessage(), JsonObject.class);
            JsonObject initRes = answer.get("result").getAsJsonObject();
            JsonObject capabilities = initRes.get("capabilities").getAsJsonObject();
            JsonObject experimental = capabilities.get("experimental").getAsJsonObject();
            experimental.addProperty("clionDaemon", 39);
            messageBody = gson.toJson(answer);
          }
          else {
            // Trimmed so that the header length matches exactly the bytes sent.
            messageBody = inMessage.getMessage().trim();
          }
          // The length counts UTF-8 bytes. The body is held one byte per char, so read() returns
          // each char as a single byte value.
          byte[] bodyBytes = messageBody.getBytes(StandardCharsets.UTF_8);
          // Example: body {} becomes "Content-Length: 2\r\n\r\n{}".
          toSend = "Content-Length: " + bodyBytes.length + "\r\n\r\n" + new String(bodyBytes, StandardCharsets.ISO_8859_1);
        }

        // One char per call; after the last one toSend is cleared, so the next call takes the next
        // queued response.
        int b = toSend.charAt(offset++);
        if (offset >= toSend.length()) {
          toSend = null;
          offset = 0;
        }
        return b;
      }
    };
  }

  @Override
  public @Nullable OutputStream getOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        // Bytes go to the header parser until it yields a header, then to a body parser for
        // contentLength bytes; a new header parser then takes over and the finished body is
        // compared.
        if (myHeaderParser != null) {
          Header header = myHeaderParser.onWrite(b);
          if (header != null) {
            myHeaderParser = null;
            myMessageParser = new MessageParser(header.contentType, header.contentLength);
          }
        }
        else if (myMessageParser != null) {
          String message = myMessageParser.onWrite(b);
          if (message != null) {
            myMessageParser = null;
            myHeaderParser = new HeaderParser();
            onNextMessage(message);
          }
        }
      }
    };
  }

  @Override
  public @Nullable InputStream getErrorStream() {
    return null;
  }

  @Override
  public @NotNull CompletableFuture<Integer> getStopFuture() {
    return myStopFuture;
  }

  @Override
  public void stop() {
    // After this, reads return -1 once the queued responses are drained.
    gotoEndOfMessages();
    myStopFuture.complete(0);
  }

  private static class Header {
    /**
     * contentType always stays UTF-8, because HeaderParser sets only the length.
     */
    public int contentLength = -1;
    public String contentType = StandardCharsets.UTF_8.name();
  }

  private static class HeaderParser {
    @NotNull private final StringBuilder myHeaderLineBuilder;

    private HeaderParser() {
      myHeaderLineBuilder = new StringBuilder();
    }

    @Nullable
    public Header onWrite(int b) {
      // Returns on the first '\r'; the rest of the header's line breaks are skipped by
      // MessageParser.
      if (b == '\r') {
        String headerLine = myHeaderLineBuilder.toString().trim();
        if (headerLine.startsWith("Content-Length")) {
          Header header = new Header();
          // Takes the text two chars past the colon, so "Content-Length: 42" gives 42.
          header.contentLength = Integer.parseInt(headerLine.substring(headerLine.indexOf(':') + 2));
          return header;
        }
        else {
          throw new AssertionError("Unexpected header: " + headerLine);
        }
      }
      else {
        myHeaderLineBuilder.append((char)b);
        return null;
      }
    }
  }

  private static class MessageParser {
    @NotNull private final String myContentType;
    private final int myContentLength;
    private final byte[] myBuffer;
    private boolean inAfterHeaderLineBreaks;
    private int myOffset;

    MessageParser(@NotNull String contentType, int contentLength) {
      inAfterHeaderLineBreaks = true;
      myOffset = 0;
      myContentType = contentType;
      myContentLength = contentLength;
      myBuffer = new byte[contentLength];
    }

    @Nullable
    public String onWrite(int b) throws UnsupportedEncodingException {
      // Skips the CR and LF bytes that are left over from the header.
      if (inAfterHeaderLineBreaks) {
        if (b == '\r' || b == '\n') {
          return null;
        }
        inAfterHeaderLineBreaks = false;
      }
      myBuffer[myOffset++] = ((byte)b);
      // Decodes once exactly contentLength bytes have arrived, so the length counts bytes, not
      // chars.
      if (myOffset == myContentLength) {
        return new String(myBuffer, myContentType);
      }
      return null;
    }
  }
}

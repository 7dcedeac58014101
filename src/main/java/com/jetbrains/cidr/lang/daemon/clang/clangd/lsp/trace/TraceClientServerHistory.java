package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The client/server traffic of a traced session, in the order it passed. It is printed one message
 * a line, "Request: " or "Response: " and the message, and read back from that text; other lines
 * (titles, other sections of a dump) are skipped.
 */
public class TraceClientServerHistory implements Consumer<TraceClientServerMessage> {
  private final @NotNull List<TraceClientServerMessage> myMessages = Collections.synchronizedList(new ArrayList<>());

  public TraceClientServerHistory() {
  }

  public TraceClientServerHistory(@NotNull Reader traceReader) throws IOException {
    BufferedReader reader = new BufferedReader(traceReader);
    String line;
    while ((line = reader.readLine()) != null) {
      String trimmed = line.trim();
      for (TraceClientServerMessageKind kind : TraceClientServerMessageKind.values()) {
        String prefix = kind + ": ";
        if (trimmed.startsWith(prefix)) {
          myMessages.add(new TraceClientServerMessage(kind, trimmed.substring(prefix.length())));
          break;
        }
      }
    }
  }

  @Override
  public void accept(@NotNull TraceClientServerMessage message) {
    myMessages.add(message);
  }

  public @NotNull List<TraceClientServerMessage> getMessages() {
    return myMessages;
  }

  public void print(@NotNull PrintWriter writer, int idt) {
    String indent = " ".repeat(idt);
    writer.println(indent + "CLIENT-SERVER HISTORY, tracked " + myMessages.size() + " messages");
    synchronized (myMessages) {
      for (TraceClientServerMessage message : myMessages) {
        // A JSON message holds line breaks only between its tokens, so they print as spaces and
        // each message stays on its own line.
        writer.println(indent + "  " + message.getKind() + ": " + message.getMessage().replace('\r', ' ').replace('\n', ' '));
      }
    }
  }
}

/*
 * Builds replaying connections from an in-memory trace, each reading it through its own
 * StringReader. It keeps only the first request mismatch reported by any of them, as
 * pretty-printed (expected, actual) JSON strings, for getDiffMessages.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnectionProvider;

import java.io.IOException;
import java.io.StringReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReplayingServerConnectionProvider implements ServerConnectionProvider {
  @NotNull private final String myTraceContent;
  @Nullable private Pair<String, String> myDiffMessages;

  public ReplayingServerConnectionProvider(@NotNull String trace) {
    myTraceContent = trace;
  }

  @Override
  public @Nullable ServerConnection create() {
    try {
      return new ReplayingServerConnection(new StringReader(myTraceContent), diffObjects -> {
        // Later mismatches are ignored, so the earliest divergence is kept.
        if (myDiffMessages == null) {
          Gson gson = new GsonBuilder().setPrettyPrinting().create();
          myDiffMessages = Pair.create(gson.toJson(diffObjects.first), gson.toJson(diffObjects.second));
        }
      });
    }
    catch (IOException ex) {
      // Rethrown unchecked because create declares no checked exceptions.
      throw new RuntimeException(ex);
    }
  }

  @Nullable
  public Pair<String, String> getDiffMessages() {
    return myDiffMessages;
  }
}

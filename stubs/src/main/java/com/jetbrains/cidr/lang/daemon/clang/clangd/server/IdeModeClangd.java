// Stand-in for the product's own clangd build (its IDE mode): stubs/home/bin/clang/linux/x64/clangd runs it, and it hands the work on to the machine's clangd.
package com.jetbrains.cidr.lang.daemon.clang.clangd.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Speaks the IDE-mode protocol on stdin/stdout and the standard one to a clangd child process: it reports the
 * protocol version the IDE checks in the initialize result, takes the mode-on request, keeps the text of the
 * documents the IDE opens and sends them with their compile command when the IDE asks for a reparse (the IDE's URLs as
 * URIs clangd reads), turns the definition and server-state requests into standard ones and clangd's diagnostics into the
 * IDE's (compiler and tidy ones); any other message passes as it is, its document's URL as clangd's URI.
 */
public final class IdeModeClangd {
  /** The IDE-mode protocol version this server speaks. */
  static final int DAEMON_VERSION = 38;

  private final Process myClangd;
  private final OutputStream myToIde = System.out;
  private final OutputStream myToClangd;
  /** Converters of clangd's answers to requests forwarded in another form, by request id. */
  private final Map<JsonElement, Function<JsonElement, JsonElement>> myAnswerConverters = new ConcurrentHashMap<>();
  /** Answers awaited by this server's own requests to clangd. */
  private final Map<JsonElement, CompletableFuture<JsonElement>> myOwnRequests = new ConcurrentHashMap<>();
  private final AtomicInteger myNextId = new AtomicInteger();
  /** The documents the IDE opened: their text, and whether clangd has them open. */
  private final Map<String, String> myTexts = new ConcurrentHashMap<>();
  private final Map<String, Integer> myOpenedInClangd = new ConcurrentHashMap<>();
  private volatile boolean myIdeMode;

  private IdeModeClangd(Process clangd) throws IOException {
    myClangd = clangd;
    myToClangd = clangd.getOutputStream();
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    // asked for its version (a settings page shows it), it answers with the machine's clangd's and ends
    if (List.of(args).contains("--version")) System.exit(new ProcessBuilder("clangd", "--version").inheritIO().start().waitFor());
    List<String> command = new ArrayList<>(List.of("clangd", "--log=error"));
    for (String arg : args) {
      // The build's own flags (mode, debounce, mirror files, trace) have no clangd counterpart but the index one.
      if (arg.equals("-index=false")) command.add("--background-index=false");
    }
    Process clangd = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    IdeModeClangd server = new IdeModeClangd(clangd);
    Thread fromClangd = new Thread(() -> server.pump(clangd.getInputStream(), server::fromClangd), "from clangd");
    fromClangd.setDaemon(true);
    fromClangd.start();
    server.pump(System.in, server::fromIde);
    clangd.destroy();
  }

  private void pump(InputStream input, java.util.function.Consumer<JsonObject> handler) {
    try {
      JsonObject message;
      while ((message = read(input)) != null) handler.accept(message);
    }
    catch (IOException e) {
      System.err.println("IdeModeClangd: " + e);
    }
  }

  private void fromIde(JsonObject message) {
    String method = message.has("method") ? message.get("method").getAsString() : null;
    JsonObject params = message.has("params") && message.get("params").isJsonObject() ? message.getAsJsonObject("params") : null;
    JsonElement id = message.get("id");
    if (method == null) {
      send(myToClangd, message);
      return;
    }
    switch (method) {
      case "initialize" -> {
        myAnswerConverters.put(id, result -> {
          JsonObject capabilities = result.getAsJsonObject().getAsJsonObject("capabilities");
          if (!capabilities.has("experimental") || !capabilities.get("experimental").isJsonObject()) {
            capabilities.add("experimental", new JsonObject());
          }
          capabilities.getAsJsonObject("experimental").addProperty("clionDaemon", DAEMON_VERSION);
          return result;
        });
        send(myToClangd, message);
      }
      case "clionModeOn" -> {
        myIdeMode = params.get("enabled").getAsBoolean();
        answer(id, new JsonPrimitive(myIdeMode));
      }
      case "clionDidOpen" -> myTexts.put(uri(params), params.getAsJsonObject("textDocument").get("text").getAsString());
      case "clionDidChange" -> {
        JsonArray changes = params.getAsJsonArray("contentChanges");
        // The IDE sends each change as the whole text.
        myTexts.put(uri(params), changes.get(changes.size() - 1).getAsJsonObject().get("text").getAsString());
      }
      case "clionDidClose", "clionDidDelete" -> {
        String uri = uri(params);
        myTexts.remove(uri);
        if (myOpenedInClangd.remove(uri) != null) notifyClangd("textDocument/didClose", document(clangdUri(uri)));
      }
      case "clionReparse" -> reparse(params);
      case "clionDefinition" -> definition(id, toClangd(params));
      case "clionRequestServerState" -> serverState().thenAccept(state -> answer(id, new JsonPrimitive(state)));
      case "clionDumpServerState" -> serverState().thenAccept(System.err::print);
      case "clionCancelParse" -> { } // clangd parses a document to its end once it has it
      default -> {
        if (params != null) toClangd(params);
        send(myToClangd, message);
      }
    }
  }

  private void fromClangd(JsonObject message) {
    JsonElement id = message.get("id");
    if (!message.has("method") && id != null) {
      CompletableFuture<JsonElement> own = myOwnRequests.remove(id);
      if (own != null) {
        own.complete(message.has("result") ? message.get("result") : JsonNull.INSTANCE);
        return;
      }
      Function<JsonElement, JsonElement> converter = myAnswerConverters.remove(id);
      if (converter != null && message.has("result") && !message.get("result").isJsonNull()) {
        message.add("result", converter.apply(message.get("result")));
      }
    }
    else if (myIdeMode && "textDocument/publishDiagnostics".equals(message.get("method").getAsString())) {
      JsonObject params = message.getAsJsonObject("params");
      // clang-tidy's findings go in their own message; the build's own checks (clion-*) are not in the machine's clang-tidy
      JsonArray compiler = new JsonArray();
      JsonArray tidy = new JsonArray();
      for (JsonElement diagnostic : params.getAsJsonArray("diagnostics")) {
        JsonElement source = diagnostic.getAsJsonObject().get("source");
        (source != null && source.getAsString().equals("clang-tidy") ? tidy : compiler).add(diagnostic);
      }
      params.add("diagnostics", compiler);
      params.add("highlightings", new JsonArray());
      message.addProperty("method", "clionPublishDiagnostics");
      send(myToIde, message);
      notifyIde("clionPublishTidyDiagnostics", params, tidy);
      notifyIde("clionPublishOurTidyDiagnostics", params, new JsonArray());
      return;
    }
    send(myToIde, message);
  }

  /** Gives clangd the document's compile command and its latest text under the version the IDE reparses. */
  private void reparse(JsonObject params) {
    JsonObject document = params.getAsJsonObject("textDocument");
    String uri = document.get("uri").getAsString();
    String text = myTexts.get(uri);
    if (text == null) return;
    JsonObject compileCommand = params.getAsJsonObject("compilationCommand");
    if (compileCommand.has("commandLine") && compileCommand.get("commandLine").isJsonArray()) {
      JsonObject entry = new JsonObject();
      entry.add("workingDirectory", compileCommand.get("directory"));
      JsonArray commandLine = new JsonArray();
      for (JsonElement arg : compileCommand.getAsJsonArray("commandLine")) {
        // The build's own driver option has no counterpart in the machine's clang, and the compiler's predefined macros (the
        // -imacros file the IDE sends as text) are gcc's: clang predefines its own, the user's -D/-U stay on the command.
        if (!arg.getAsString().equals("-ccc-no-implicit-pch-or-pth") && !isSentAsText(arg.getAsString())) commandLine.add(arg);
      }
      entry.add("compilationCommand", commandLine);
      JsonObject changes = new JsonObject();
      changes.add(path(uri), entry);
      JsonObject settings = new JsonObject();
      settings.add("compilationDatabaseChanges", changes);
      JsonObject configuration = new JsonObject();
      configuration.add("settings", settings);
      notifyClangd("workspace/didChangeConfiguration", configuration);
    }
    int version = document.get("version").getAsInt();
    JsonObject item = new JsonObject();
    item.addProperty("uri", clangdUri(uri));
    item.addProperty("version", version);
    JsonObject change = new JsonObject();
    if (myOpenedInClangd.put(uri, version) == null) {
      item.addProperty("languageId", "cpp");
      item.addProperty("text", text);
      change.add("textDocument", item);
      notifyClangd("textDocument/didOpen", change);
    }
    else {
      JsonObject content = new JsonObject();
      content.addProperty("text", text);
      JsonArray contentChanges = new JsonArray();
      contentChanges.add(content);
      change.add("textDocument", item);
      change.add("contentChanges", contentChanges);
      notifyClangd("textDocument/didChange", change);
    }
  }

  /** An -imacros argument naming a file the IDE sent only as text: the macros it collected from the compiler. */
  private boolean isSentAsText(String arg) {
    if (!arg.startsWith("-imacros") || Files.exists(Path.of(arg.substring(8)))) return false;
    return myTexts.keySet().stream().anyMatch(uri -> Path.of(path(uri)).equals(Path.of(arg.substring(8))));
  }

  /** The declarations of the symbol at the position, as symbol informations named after clangd's symbol info. */
  private void definition(JsonElement id, JsonObject position) {
    request("textDocument/symbolInfo", position).thenCombine(request("textDocument/declaration", position), (symbols, locations) -> {
      JsonArray infos = new JsonArray();
      if (locations.isJsonArray() && symbols.isJsonArray() && !symbols.getAsJsonArray().isEmpty()) {
        JsonObject symbol = symbols.getAsJsonArray().get(0).getAsJsonObject();
        boolean macro = symbol.has("usr") && symbol.get("usr").getAsString().contains("@macro@");
        for (JsonElement location : locations.getAsJsonArray()) {
          JsonObject info = new JsonObject();
          info.add("name", symbol.get("name"));
          info.addProperty("kind", macro ? 2 /* Module, the kind the IDE takes for macros */ : 12 /* Function */);
          info.add("location", location);
          infos.add(info);
        }
      }
      return infos;
    }).thenAccept(infos -> answer(id, infos));
  }

  /** clangd's process, the documents it has open with their versions, and the memory it reports. */
  private CompletableFuture<String> serverState() {
    return request("$/memoryUsage", null).thenApply(memory -> {
      StringBuilder state = new StringBuilder("clangd pid " + myClangd.pid() + ", IDE mode " + (myIdeMode ? "on" : "off") + "\n");
      myOpenedInClangd.forEach((uri, version) -> state.append("open ").append(uri).append(" [").append(version).append("]\n"));
      if (memory.isJsonObject() && memory.getAsJsonObject().has("_total")) {
        state.append("memory ").append(memory.getAsJsonObject().get("_total")).append(" bytes\n");
      }
      return state.toString();
    });
  }

  private CompletableFuture<JsonElement> request(String method, JsonObject params) {
    JsonPrimitive id = new JsonPrimitive("ide-mode-" + myNextId.incrementAndGet());
    CompletableFuture<JsonElement> result = new CompletableFuture<>();
    myOwnRequests.put(id, result);
    JsonObject message = new JsonObject();
    message.add("id", id);
    message.addProperty("method", method);
    if (params != null) message.add("params", params);
    send(myToClangd, message);
    return result;
  }

  private void notifyClangd(String method, JsonObject params) {
    JsonObject message = new JsonObject();
    message.addProperty("method", method);
    message.add("params", params);
    send(myToClangd, message);
  }

  /** Tidy diagnostics of the document and version that clangd's diagnostics are of. */
  private void notifyIde(String method, JsonObject diagnosticsParams, JsonArray diagnostics) {
    JsonObject params = new JsonObject();
    params.add("uri", diagnosticsParams.get("uri"));
    params.add("version", diagnosticsParams.get("version"));
    params.add("diagnostics", diagnostics);
    JsonObject message = new JsonObject();
    message.addProperty("method", method);
    message.add("params", params);
    send(myToIde, message);
  }

  private void answer(JsonElement id, JsonElement result) {
    JsonObject message = new JsonObject();
    message.add("id", id);
    message.add("result", result);
    send(myToIde, message);
  }

  private static JsonObject document(String uri) {
    JsonObject document = new JsonObject();
    JsonObject identifier = new JsonObject();
    identifier.addProperty("uri", uri);
    document.add("textDocument", identifier);
    return document;
  }

  private static String uri(JsonObject params) {
    return params.getAsJsonObject("textDocument").get("uri").getAsString();
  }

  /** The path of the IDE's URL of a document: the IDE's file:// URLs hold the path as it is, not percent-encoded. */
  private static String path(String url) {
    return url.substring("file://".length());
  }

  /**
   * The URI clangd reads for the IDE's URL of a document: its path percent-encoded as clangd encodes its own (clangd's
   * diagnostics come back under that URI, which the IDE decodes to the document's URL).
   */
  private static String clangdUri(String url) {
    StringBuilder uri = new StringBuilder("file://");
    for (byte b : path(url).getBytes(StandardCharsets.UTF_8)) {
      char c = (char)(b & 0xff);
      if (c < 128 && (Character.isLetterOrDigit(c) || "-._~/".indexOf(c) >= 0)) uri.append(c);
      else uri.append('%').append(String.format("%02X", (int)c));
    }
    return uri.toString();
  }

  /** The params of a request passed on to clangd, their document's URL turned into the URI clangd reads. */
  private static JsonObject toClangd(JsonObject params) {
    JsonElement document = params.get("textDocument");
    if (document != null && document.isJsonObject() && document.getAsJsonObject().has("uri")) {
      document.getAsJsonObject().addProperty("uri", clangdUri(uri(params)));
    }
    return params;
  }

  private static void send(OutputStream output, JsonObject message) {
    message.addProperty("jsonrpc", "2.0");
    byte[] content = message.toString().getBytes(StandardCharsets.UTF_8);
    synchronized (output) {
      try {
        output.write(("Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(content);
        output.flush();
      }
      catch (IOException e) {
        System.err.println("IdeModeClangd: " + e);
      }
    }
  }

  /** The next message of a Content-Length framed stream; null at its end. */
  private static JsonObject read(InputStream input) throws IOException {
    int length = -1;
    StringBuilder line = new StringBuilder();
    while (true) {
      int c = input.read();
      if (c < 0) return null;
      if (c != '\n') {
        if (c != '\r') line.append((char)c);
        continue;
      }
      if (line.length() == 0) break;
      if (line.toString().startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
      line.setLength(0);
    }
    return JsonParser.parseString(new String(input.readNBytes(length), StandardCharsets.UTF_8)).getAsJsonObject();
  }
}

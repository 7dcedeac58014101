package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.util.NotNullProducer;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Debugger driver that talks to GDB through GDB/MI commands such as -var-evaluate-expression.
 */
public class GDBDriver extends DebuggerDriver {

  /**
   * Fills in an LLValue's loaded data on demand; either implementation may issue GDB commands and
   * so may throw.
   */
  private interface LLValueLoader {
    void loadValue(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException;
  }

  private class FrameValueLoader implements LLValueLoader {
    @NotNull private final String myFvKey;
    private final long myThreadId;
    private final int myFrameIndex;

    FrameValueLoader(@NotNull String fvKey, long threadId, int frameIndex) {
      myFvKey = fvKey;
      myThreadId = threadId;
      myFrameIndex = frameIndex;
    }

    @Override
    public void loadValue(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
      String name = value.getName();

      // Creates a fresh variable object from the value's name in the given thread and frame. The
      // reply must carry "name", which becomes the id; a missing "value" is read as "".
      GDBResponse.Record varObj = doCreateVar(name, myThreadId, myFrameIndex);
      String id = varObj.getResultList().getRequiredString("name");
      String v = varObj.getResultList().getString("value", "");

      LLValueLoadedData data = doReadLoadedData(varObj.getResultList(), id, myFvKey, v);
      doUpdateLoadedData(value, data);
    }
  }

  private class CreatedValueLoader implements LLValueLoader {
    @NotNull private final LLValueLoadedData partialLoadedData;

    CreatedValueLoader(@NotNull LLValueLoadedData partialLoadedData) {
      this.partialLoadedData = partialLoadedData;
    }

    @Override
    public void loadValue(@NotNull LLValue value) throws ExecutionException, DebuggerCommandException {
      String id = partialLoadedData.id;

      // Reuses the variable object id that was already created and only re-evaluates its text.
      // Children count and dynamic flags are taken from the earlier partial data.
      GDBTuple varObj = sendRequestAndWaitForDone("-var-evaluate-expression %s", stringify(id)).getResultList();
      String val = varObj.getRequiredString("value");
      // A missing display hint is passed on as "", which is neither a map nor carries a
      // description.
      String displayHint = varObj.getString("displayhint", "");

      doUpdateLoadedData(value, new LLValueLoadedData(
        id, partialLoadedData.fvKey, partialLoadedData.childrenCount, partialLoadedData.isDynamic, partialLoadedData.hasDynamicChildren,
        val, displayHint));
    }
  }

  private static class ResultResponse implements Response {
    @NotNull private final GDBResponse.Record myRecord;
    @NotNull private final String myOutput;
    private final int myReceivedSignalCount;

    ResultResponse(@NotNull GDBResponse.Record record, @NotNull String output, int receivedSignalCount) {
      myRecord = record;
      myOutput = output;
      myReceivedSignalCount = receivedSignalCount;
    }

    @Override
    @NotNull
    public GDBResponse.Record getRecord() {
      return myRecord;
    }

    @Override
    @NotNull
    public String getOutput() {
      return myOutput;
    }

    @Override
    public int getReceivedSignalCount() {
      return myReceivedSignalCount;
    }
  }

  protected interface Response {
    /**
     * Placeholder response: only getOutput works and returns ""; reading the record or the signal
     * count throws UnsupportedOperationException.
     */
    Response NULL = new Response() {
      @Override
      @NotNull
      public GDBResponse.Record getRecord() {
        throw new UnsupportedOperationException();
      }

      @Override
      @NotNull
      public String getOutput() {
        return "";
      }

      @Override
      public int getReceivedSignalCount() {
        throw new UnsupportedOperationException();
      }
    };

    @NotNull
    GDBResponse.Record getRecord() throws ExecutionException;

    @NotNull
    default GDBTuple getResultList() throws ExecutionException {
      return getRecord().getResultList();
    }

    @NotNull
    @NlsSafe
    String getOutput() throws ExecutionException;

    /**
     * No-op for normal responses; only ErrorResponse throws here.
     */
    default void checkError() throws ExecutionException {
    }

    @NotNull
    default GDBCommandException createGDBError() throws ExecutionException {
      String error = getGDBErrorMessage();
      if (error == null) {
        // A result list without "msg" still yields an exception, carrying a generic text.
        error = "Unknown GDB error";
      }
      return new GDBCommandException(this, error);
    }

    @Nullable
    default String getGDBErrorMessage() throws ExecutionException {
      return getRecord().getResultList().getString("msg");
    }

    int getReceivedSignalCount() throws ExecutionException;
  }

  private static class ErrorResponse implements Response {

    /**
     * Each call produces a new exception, so every accessor throws a fresh instance rather than
     * rethrowing a shared one.
     */
    @NotNull private final NotNullProducer<ExecutionException> myErrorSupplier;

    ErrorResponse(@Nullable Throwable cause) {
      this(() -> new ExecutionException(cause));
    }

    ErrorResponse(@NlsContexts.DialogMessage @Nullable String message, @Nullable Throwable cause) {
      this(() -> new ExecutionException(message, cause));
    }

    ErrorResponse(@NotNull NotNullProducer<ExecutionException> errorSupplier) {
      myErrorSupplier = errorSupplier;
    }

    @NotNull
    public ExecutionException getError() {
      return myErrorSupplier.produce();
    }

    @Override
    @NotNull
    public GDBResponse.Record getRecord() throws ExecutionException {
      throw getError();
    }

    @Override
    @NotNull
    public String getOutput() throws ExecutionException {
      throw getError();
    }

    @Override
    public void checkError() throws ExecutionException {
      throw getError();
    }

    @Override
    public int getReceivedSignalCount() throws ExecutionException {
      throw getError();
    }
  }

  private static class MapElement {
    @NotNull
    private final LLValue myKey;
    @NotNull
    private final LLValue myValue;

    MapElement(@NotNull LLValue key, @NotNull LLValue value) {
      myKey = key;
      myValue = value;
    }

    @NotNull
    public LLValue getKey() {
      return myKey;
    }

    @NotNull
    public LLValue getValue() {
      return myValue;
    }
  }

  protected static class LLValueLoadedData {
    @NotNull public final String id;
    @Nullable public final String fvKey;
    @Nullable public final Integer childrenCount;
    public final boolean isDynamic;
    public final boolean isMap;
    public final boolean isRegister;
    public final boolean hasDynamicChildren;

    @NotNull public final LLValueData data;

    public LLValueLoadedData(@NotNull String id,
                             @Nullable String fvKey,
                             @Nullable Integer childrenCount,
                             boolean isDynamic,
                             boolean hasDynamicChildren,
                             @NotNull String value,
                             @Nullable String displayHint) {
      // This overload always leaves isRegister false.
      this(id, fvKey, childrenCount, isDynamic, hasDynamicChildren, value, displayHint, false);
    }

    public LLValueLoadedData(@NotNull String id,
                             @Nullable String fvKey,
                             @Nullable Integer childrenCount,
                             boolean isDynamic,
                             boolean hasDynamicChildren,
                             @NotNull String value,
                             @Nullable String displayHint,
                             boolean isRegister) {
      this.id = id;
      this.fvKey = fvKey;
      this.childrenCount = childrenCount;
      this.isDynamic = isDynamic;
      this.hasDynamicChildren = hasDynamicChildren;
      // Only the hint text before the first '=' is compared. Both "map" and "map=abc" mark a map,
      // while "mapx" or a null hint do not.
      this.isMap = displayHint != null && "map".equals(displayHint.split("=", 2)[0]);
      this.isRegister = isRegister;

      // A collapsed "{...}" value is replaced by the description carried in the display hint
      String descriptionFromDisplayHint = extractDescriptionFromDisplayHint(displayHint);
      if (descriptionFromDisplayHint != null && value.equals("{...}")) {
        value = descriptionFromDisplayHint;
      }

      // Runs after the display-hint substitution, so a description taken from the hint is split
      // like any other value.
      Pair<String, String> valueAndDescription = getDescriptionFromValue(value);
      value = valueAndDescription.first;
      String description = valueAndDescription.second;

      // Descriptions of 256 characters or more are flagged as having a longer form; 255 characters
      // are not.
      boolean hasLongerDescription = description != null && description.length() >= 256;
      // A null or zero children count still allows children when either dynamic flag is set.
      boolean mayHaveChildren = (childrenCount != null && childrenCount > 0) || hasDynamicChildren || isDynamic;

      data = new LLValueData(value, description, hasLongerDescription, mayHaveChildren, isDynamic);
    }

    public boolean mayHaveChildren() {
      return data.mayHaveChildren();
    }

    @Nullable
    private static String extractDescriptionFromDisplayHint(@Nullable String displayHint) {
      if (displayHint != null) {
        int eqIndex = displayHint.indexOf('=');
        if (eqIndex != -1) {
          // Returns everything after the first '=', so "map=a=b" gives "a=b". A hint with no '='
          // gives null and leaves the value unchanged.
          return displayHint.substring(eqIndex + 1);
        }
      }
      return null;
    }
  }

  /**
   * Keeps the response that failed so callers can inspect it after catching.
   */
  private static class GDBCommandException extends DebuggerCommandException {
    @NotNull
    private final Response myResponse;

    GDBCommandException(@NotNull Response response, @NotNull String error) {
      super(error);
      myResponse = response;
    }

    @NotNull
    public Response getResponse() {
      return myResponse;
    }
  }

  @SuppressWarnings("UnusedReturnValue")
  public interface Bridge {
    @NotNull
    <T> CompletableFuture<T> executeAsyncCommand(@NotNull Command<T> command);

    @NotNull
    <T> T executeCommand(@NotNull Command<T> command) throws ExecutionException, DebuggerCommandException;

    @NotNull
    String sendSilentRequestAndGetOutput(@PrintFormat @NonNls @NotNull String command, Object @NotNull ... args)
      throws ExecutionException, GDBCommandException;

    @NotNull
    LLFrame doReadFrame(int level, @NotNull GDBTuple frame) throws ExecutionException, DebuggerCommandException;

    @NotNull
    DebuggerDriver.ResultList<LLFrame> doGetFrames(long threadId, int from, int count, boolean untilFirstLineWithCode)
      throws ExecutionException, DebuggerCommandException;

    @NotNull
    List<LLValue> doGetFrameVariables(final long threadId, final int frameIndex) throws ExecutionException, DebuggerCommandException;

    @NotNull
    LLValueData doEvaluateAndLoad(long threadId, int frameIndex, final String expression, @Nullable String origin)
      throws ExecutionException, DebuggerCommandException;

    @Nullable
    StopPlace getStopPlace();

    @NotNull
    LLValueData doLoadVariableData(@NotNull LLValue var) throws ExecutionException, DebuggerCommandException;

    @NotNull
    ResultList<LLValue> doGetVariableChildren(@NotNull LLValue var, int offset, int count) throws ExecutionException, DebuggerCommandException;

    @NotNull
    LLValue doEvaluate(final long threadId, final int frameIndex, final String expression, final @Nullable DebuggerLanguage language)
      throws ExecutionException, DebuggerCommandException;

    @Nullable
    LLValue doReadReturnValue(@NotNull GDBTuple tuple, long threadId, int frameIndex)
      throws ExecutionException, DebuggerCommandException;
  }

  public interface Command<T> {
    @Nullable
    T call() throws ExecutionException, DebuggerCommandException;

    /**
     * Commands use the driver-wide timeout unless they override this.
     */
    default long getTimeout() {
      return GDBDriver.getTimeoutMs();
    }
  }
}

package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLModule;
import com.jetbrains.cidr.execution.debugger.backend.LLRegisterSet;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.LLValueData;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import com.jetbrains.cidr.execution.debugger.memory.AddressSpace;
import com.jetbrains.cidr.execution.debugger.memory.AddressSpaceKt;
import com.jetbrains.cidr.execution.debugger.memory.MutableAddressSpace;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GDBDriver extends DebuggerDriver {

  /**
   * Adds no members to Command; only its type sets these commands apart.
   */
  public interface SuspendedCommand<T> extends Command<T> {}

  /**
   * Forwards stop-place, thread, frame, variable and evaluation requests through a bridge.
   */
  public interface ThreadFrameInfoDriverDelegate {
    @NotNull
    default CompletableFuture<DebuggerDriver.StopPlace> doReadStopPlaceAsync(@NotNull GDBDriver.Bridge bridge, @NotNull GDBDriver driver, @NotNull GDBTuple stopTuple) {
      // Failures are logged; the future then completes with a null result
      return driver.executeAsyncCommand(() -> driver.doReadStopPlace(stopTuple)).handle((result, throwable) -> {
        if (throwable != null) CidrDebuggerLog.LOG.error(throwable);
        return result;
      });
    }

    @NotNull
    default List<LLThread> getThreads(@NotNull GDBDriver.Bridge bridge, @NotNull GDBDriver driver) throws ExecutionException, DebuggerCommandException {
      // The cast makes the lambda a SuspendedCommand instead of a plain Command; getFrames below
      // passes an uncast lambda, so keep each cast when editing these.
      return bridge.executeCommand((SuspendedCommand<List<LLThread>>)driver::doGetThreads);
    }

    @NotNull
    default ResultList<LLFrame> getFrames(@NotNull GDBDriver.Bridge bridge, @NotNull LLThread thread, int from, int count, boolean untilFirstLineWithCode) throws ExecutionException, DebuggerCommandException {
      return bridge.executeCommand(() -> bridge.doGetFrames(thread.getId(), from, count, untilFirstLineWithCode));
    }

    @NotNull
    default List<LLValue> getVariables(@NotNull GDBDriver.Bridge bridge, @NotNull LLThread thread, @NotNull LLFrame frame) throws ExecutionException, DebuggerCommandException {
      return bridge.executeCommand((SuspendedCommand<List<LLValue>>)() -> bridge.doGetFrameVariables(thread.getId(), frame.getIndex()));
    }

    @NotNull
    default ResultList<LLValue> getVariableChildren(@NotNull GDBDriver.Bridge bridge, @NotNull LLValue value, int from, int count) throws ExecutionException, DebuggerCommandException {
      return bridge.executeCommand((SuspendedCommand<ResultList<LLValue>>)() -> bridge.doGetVariableChildren(value, from, count));
    }

    @NotNull
    default LLValueData getData(@NotNull GDBDriver.Bridge bridge, @NotNull LLValue var) throws ExecutionException, DebuggerCommandException {
      return bridge.executeCommand((SuspendedCommand<LLValueData>)() -> doLoadVariableStatic(var).data);
    }

    @NotNull
    default LLValue evaluate(@NotNull GDBDriver.Bridge bridge, @NotNull LLThread thread, @NotNull LLFrame frame, @NotNull String expression, @Nullable DebuggerLanguage language) throws ExecutionException, DebuggerCommandException {
      // The expression goes to EvaluationCommand as well as to doEvaluate, so the command object
      // carries the text being evaluated.
      return bridge.executeCommand(new EvaluationCommand<LLValue>(expression) {
        @Override
        public LLValue call() throws ExecutionException, DebuggerCommandException {
          return bridge.doEvaluate(thread.getId(), frame.getIndex(), expression, language);
        }
      });
    }
  }

  /**
   * Maps one address range to the module loaded there.
   */
  private static class ModuleRegion implements AddressSpace.Region {
    @NotNull
    private final AddressRange myRange;
    @NotNull
    private final LLModule myModule;

    private ModuleRegion(@NotNull AddressRange range, @NotNull LLModule module) {
      myRange = range;
      myModule = module;
    }

    @Override
    @NotNull
    public AddressRange getRange() {
      return myRange;
    }

    @NotNull
    public LLModule getModule() {
      return myModule;
    }

    /**
     * equals and hashCode both use range and module; keep the two in step when adding fields.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ModuleRegion that = (ModuleRegion)o;
      return myRange.equals(that.myRange) &&
             myModule.equals(that.myModule);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myRange, myModule);
    }
  }

  private static class ModuleMap {
    @NotNull
    private final MutableAddressSpace<ModuleRegion> myAddressSpace = AddressSpaceKt.mutableAddressSpace();

    /**
     * All three methods lock this map, so every access to the mutable address space goes through
     * one monitor; new methods that touch it must be synchronized too.
     */
    public synchronized void addModule(@NotNull AddressRange range, @NotNull LLModule module) throws ExecutionException {
      myAddressSpace.reallocate(new ModuleRegion(range, module));
    }

    public synchronized void removeModule(@NotNull LLModule module) {
      // Drops every region whose module equals the given one, so a module added over several
      // ranges loses all of them; an unknown module leaves the map unchanged.
      myAddressSpace.filterRegions().forEach(it -> {
        if (it.getModule().equals(module)) {
          myAddressSpace.unallocate(it);
        }
      });
    }

    @Nullable
    public synchronized LLModule findModuleByAddress(@NotNull Address address) {
      // Returns null when no region covers the address, so callers must handle an unmapped
      // address.
      ModuleRegion region = myAddressSpace.getRegion(address);
      return region != null ? region.getModule() : null;
    }
  }

  /**
   * Holds a target's architecture name and register lists; its fields are set only in the
   * constructor.
   */
  private static class GDBArchInfo {
    private final String myArchitecture;
    private final List<LLRegisterSet> myRegisterSets;
    private final List<String> myRegisterNames;

    private GDBArchInfo(@NotNull String architecture, @NotNull List<LLRegisterSet> registerSets, @NotNull List<String> registerNames) {
      myArchitecture = architecture;
      myRegisterSets = registerSets;
      myRegisterNames = registerNames;
    }

    @NotNull
    private String getArchitecture() {
      return myArchitecture;
    }

    @NotNull
    private List<LLRegisterSet> getRegisterSets() {
      // Read-only view over the list given to the constructor; the list is stored, not copied, so
      // later changes by its owner still show here.
      return Collections.unmodifiableList(myRegisterSets);
    }

    @NotNull
    private List<String> getRegisterNames() {
      return Collections.unmodifiableList(myRegisterNames);
    }
  }
}

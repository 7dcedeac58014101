package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.project.Project;
import com.intellij.ui.mac.foundation.ID;
import com.jetbrains.cidr.execution.simulator.location.AppCodeSessionSimulateLocationListener;
import com.jetbrains.cidr.execution.simulator.location.Location;
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioUtil;
import com.jetbrains.cidr.execution.simulator.location.LocationSimulator;
import com.jetbrains.cidr.execution.simulator.location.SimulatorLocationSimulator;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorSessionListener;
import com.jetbrains.cidr.execution.testing.xc.AppCodeXCTestDebugOperationCoordinatorDelegate;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an application in a simulator; keeps the UDIDs of the simulators that have a session running.
 * The session is started by the simulator service of Xcode, which this machine doesn't have: the
 * launch fails, the reason goes to the output and the handler ends with exit code 1.
 */
public class AppleSimpleSimulatorProcessHandler extends ProcessHandler {
  private static final Set<String> ourRunningSimulators = ConcurrentHashMap.newKeySet();

  /** Released once the session has ended, so that destroying or detaching may go on. */
  protected final Semaphore myProceedWithKillingSemaphore = new Semaphore(0);
  @NotNull private final String mySimulatorUDID;
  @NotNull private final String myApplication;
  private final List<ID> myListenerInfos = new CopyOnWriteArrayList<>();
  private final List<AppCodeXCTestDebugOperationCoordinatorDelegate> myCoordinatorDelegates = new CopyOnWriteArrayList<>();
  private final List<SimulatorSessionListener> mySessionListeners = new CopyOnWriteArrayList<>();
  private volatile @Nullable ExecutionException myLaunchError;

  public AppleSimpleSimulatorProcessHandler(@NotNull Project project,
                                            @NotNull AppCodeRunParameters parameters,
                                            boolean isDebug,
                                            boolean allowConcurrentSessions) throws ExecutionException {
    SimulatedBuildDestination.Simulator simulator = parameters.getDestination().getSimulator();
    if (simulator == null) throw new ExecutionException(parameters.getDestination() + " is no simulator");
    mySimulatorUDID = simulator.getUDID();
    myApplication = parameters.getInstaller().getExecutableFile().getName();
    // As on devices: the run's location scenario is played in the simulator while its session runs.
    List<Location> locationScenario = LocationScenarioUtil.INSTANCE.createFrom(parameters);
    SimulatorLocationSimulator locationSimulator =
      locationScenario == null ? null : LocationSimulator.getInstanceForSimulator(parameters.getDestination());
    if (locationSimulator != null) addListener(new AppCodeSessionSimulateLocationListener(locationScenario, locationSimulator));
  }

  public static boolean isRunning(@NotNull SimulatedBuildDestination.Simulator simulator) {
    return ourRunningSimulators.contains(simulator.getUDID());
  }

  @Override
  public void startNotify() {
    super.startNotify();
    ourRunningSimulators.add(mySimulatorUDID);
    ExecutionException error = new ExecutionException("Cannot launch " + myApplication + " in simulator " + mySimulatorUDID + ": no simulator service here");
    myLaunchError = error;
    notifyTextAvailable(error.getMessage() + "\n", ProcessOutputTypes.STDERR);
    endSession(1);
  }

  /** The process id of the application in the simulator, once the session has started. */
  public int getPID() throws ExecutionException {
    ExecutionException error = myLaunchError;
    throw error != null ? error : new ExecutionException("The session in simulator " + mySimulatorUDID + " has not started");
  }

  /** Native listener infos that are told the session's events. */
  public void addListenerInfo(@NotNull ID listenerInfo) {
    myListenerInfos.add(listenerInfo);
  }

  /** The coordinator of a UI test run, released when the session ends. */
  public void addCoordinatorDelegate(@NotNull AppCodeXCTestDebugOperationCoordinatorDelegate delegate) {
    myCoordinatorDelegates.add(delegate);
  }

  /** Told when the session in the simulator starts and ends. */
  public void addListener(@NotNull SimulatorSessionListener listener) {
    mySessionListeners.add(listener);
  }

  protected void beforeDestroyOrDetach() {
  }

  protected void afterDestroyOrDetach() {
  }

  private void endSession(int exitCode) {
    ourRunningSimulators.remove(mySimulatorUDID);
    for (AppCodeXCTestDebugOperationCoordinatorDelegate delegate : myCoordinatorDelegates) {
      delegate.release();
    }
    myCoordinatorDelegates.clear();
    for (SimulatorSessionListener listener : mySessionListeners) {
      listener.didEnd();
    }
    myProceedWithKillingSemaphore.release();
    if (!isProcessTerminated()) notifyProcessTerminated(exitCode);
  }

  private void destroyOrDetach() {
    // Without a session there is nothing to wait for.
    if (!isStartNotified()) myProceedWithKillingSemaphore.release();
    beforeDestroyOrDetach();
    endSession(0);
    afterDestroyOrDetach();
  }

  @Override
  protected void destroyProcessImpl() {
    destroyOrDetach();
  }

  @Override
  protected void detachProcessImpl() {
    destroyOrDetach();
  }

  @Override
  public boolean detachIsDefault() {
    return false;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return null;
  }
}

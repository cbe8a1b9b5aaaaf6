/*
 * Drives the agent as a state machine run on a timer. A single-thread scheduler fires
 * agentStateCheck at a fixed delay. Each tick hands controlLoop to a cached thread pool and waits
 * for it with a timeout. controlLoop dispatches on the current state to one job, which may set the
 * next state, for example INIT to REGISTERED to RUNNING, with other paths through UPDATE, FAULT,
 * WIPE, STOPPED and KILLED. The jobs share the running services, the state and the
 * reported-properties manager, and controlLoop, close and updateLoopTimer synchronize on the
 * instance so that they never overlap.
 */
package net.garsator.agent.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;

import net.garsator.agent.AgentControl;
import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.ConfigurationManager;
import net.garsator.agent.configuration.certificate.KeystoreFile;
import net.garsator.agent.report.ReportedPropertiesManager;
import net.garsator.agent.service.Service;
import net.garsator.agent.service.ServiceUtils;
import net.garsator.agent.storage.StorageManager;
import net.garsator.agent.update.UpdateManager;
import net.garsator.utils.LogUtils;
import net.garsator.utils.StaticUtils;

public class AgentControllerApp implements AgentControl {

    private static AgentControl instance = null;
    private static final Logger logger = Logger.getLogger(AgentControllerApp.class.getName());

    /**
     * The first call builds the instance, and the constructor already schedules the timer, so this
     * call also starts the control loop.
     */
    public static AgentControl getAgent() {
	if (instance == null) {
	    instance = new AgentControllerApp();
	}
	return instance;
    }

    /**
     * Closes the agent: its services stop, their last reported values are sent, and its timer and
     * executor shut down. The next getAgent() builds a new instance with a fresh 15 s timer.
     */
    public static void resetSingleTon() throws Exception {
	if (instance != null) {
	    instance.close();
	}
	instance = null;
	logger.warning("static AgentController cleaned -> [" + instance + "]");
    }

    /**
     * Runs on the timer thread. The job is submitted to the executor so the timer can stop waiting
     * once the timeout passes. On timeout the job is not cancelled and keeps running, and because
     * controlLoop is synchronized, the next tick's job waits for it. With a fixed delay, the next
     * tick is counted from the moment this run returns, including any time spent waiting for the
     * timeout.
     */
    private final Runnable agentStateCheck = new Runnable() {
	@Override
	public void run() {
	    loopCounter++;
	    Thread.currentThread().setName("agent-timer-" + loopCounter);
	    Future<?> callFuture = executor.submit(new Runnable() {
		@Override
		public void run() {
		    Thread.currentThread().setName("agent-ctrl-" + loopCounter);
		    controlLoop();
		}
	    });
	    logger.fine("start control loop " + loopCounter + ", actual state " + getState());

	    try {
		callFuture.get(StaticFields.CONTROL_LOOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
	    } catch (TimeoutException e) {
		logger.warning("timeout running control loop " + loopCounter);
	    } catch (ExecutionException e) {
		// Exceptions thrown by the job arrive wrapped; the cause is logged, and the state is left
		// as the job set it.
		logException(e.getCause());
	    } catch (InterruptedException e) {
		Thread.currentThread().interrupt();
	    }
	    logger.fine("end control loop " + loopCounter + ", actual state " + getState());

	}
    };

    private final ConfigurationManager configurationManager = new ConfigurationManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * These two flags make the FAULT and KILLED stop actions run once per episode; runInitJob
     * clears both.
     */
    private boolean faultStopActionDone = false;
    /**
     * Cached checksum of the running jar. It stays null when there is no jar or reading it fails,
     * and is then computed again on the next call.
     */
    private String jarChecksum = null;
    private boolean killedProcedureFired = false;
    /**
     * Last-modified value of the configuration already applied in RUNNING. REGISTERED only moves
     * to RUNNING when that value is above 0, so the first RUNNING pass always sees a change from
     * this 0 and reconciles.
     */
    private long lastConfigurationSerial = 0L;
    private long loopCounter = 0;
    private ReportedPropertiesManager reportedPropertiesManager = null;

    private final List<Service> services = new ArrayList<>();

    private final long startingDate;
    private AgentState state = AgentState.INIT;
    private ScheduledExecutorService stateCheckTimer = null;
    private final StorageManager storageManager = new StorageManager();
    private final UpdateManager updateManager = new UpdateManager();

    /**
     * The initial delay and the period are both the first-check value, so the first job runs one
     * full delay after construction.
     */
    private AgentControllerApp() {
	startingDate = new Date().getTime();
	setState(AgentState.INIT);
	updateLoopTimer(StaticFields.FIRST_DELAY_BETWEEN_CHECK_PROCESS_SECONDS);
    }

    private String calcolateJarCheckSum() {
	File jar = UpdateManager.runningJar();
	try {
	    return jar == null ? null : StaticUtils.checksum(Files.readAllBytes(jar.toPath()));
	} catch (IOException e) {
	    logException(e);
	    return null;
	}
    }

    private void cancelTimerIfExists() {
	if (stateCheckTimer != null) {
	    stateCheckTimer.shutdownNow();
	    stateCheckTimer = null;
	}
    }

    /**
     * Stops and removes each running service whose configuration checksum is no longer among the
     * configured ones. An edited service gets a new checksum, so it is stopped here and its new
     * form is started by checkServiceToStart. Removal waits until after the loop so the list is
     * not modified while it is being iterated.
     */
    private void checkServicesToStop() {
	List<Service> toDelete = new ArrayList<>();
	for (Service runningService : services) {
	    boolean isConfiguredNow = false;
	    for (ConfigService configService : configurationManager.getConfigServices()) {
		if (runningService.getConfig().getConfigCheckSum().equals(configService.getConfigCheckSum())) {
		    isConfiguredNow = true;
		    break;
		}
	    }
	    if (!isConfiguredNow) {
		runningService.stop();
		toDelete.add(runningService);
	    }
	}
	services.removeAll(toDelete);
    }

    /**
     * Starts a service for each configured checksum that has no running match. The new service is
     * added inside the loop, so a second configuration with the same checksum finds it and no
     * duplicate starts. A ConfigurationException is logged and that service skipped; in RUNNING it
     * is only tried again once the configuration's last-modified value changes.
     */
    private void checkServiceToStart() {
	for (ConfigService configService : configurationManager.getConfigServices()) {
	    boolean isActiveNow = false;
	    for (Service runningService : services) {
		if (runningService.getConfig().getConfigCheckSum().equals(configService.getConfigCheckSum())) {
		    isActiveNow = true;
		    break;
		}
	    }
	    if (!isActiveNow) {
		try {
		    services.add(ServiceUtils.createFromConfig(configService, storageManager));
		} catch (ConfigurationException e) {
		    logger.severe("configuration error " + e.getMessage());
		}
	    }
	}
    }

    /**
     * Synchronized with controlLoop, so a running job ends before the services stop.
     */
    @Override
    public synchronized void close() throws Exception {
	// The timer is cancelled first so no new ticks are scheduled. executor.shutdown accepts no new
	// jobs but does not interrupt one already submitted.
	cancelTimerIfExists();
	executor.shutdown();
	stopAllServices();
	if (reportedPropertiesManager != null) {
	    reportedPropertiesManager.close();
	}
    }

    /**
     * The new manager is installed in ServiceUtils before the old one is closed, so the static
     * reference moves straight from one open manager to the next.
     */
    private void configureReportedProperties() {
	ReportedPropertiesManager previous = reportedPropertiesManager;
	reportedPropertiesManager = new ReportedPropertiesManager(
		configurationManager.getRemoteReportedPropertiesEndpoints(),
		configurationManager.getReportedPropertiesMinDelayMs(),
		configurationManager.getReportedPropertiesMaxDelayMs(),
		configurationManager.getReportedPropertiesMessageSize(),
		startingDate, 0);
	ServiceUtils.setReportedPropertiesManager(reportedPropertiesManager);
	if (previous != null) {
	    previous.close();
	}
    }

    /**
     * Called once per tick. Each job does one step, and the next tick picks up whatever state that
     * job set.
     */
    private synchronized void controlLoop() {
	switch (getState()) {
	case FAULT:
	    runFaultJob();
	    break;
	case INIT:
	    runInitJob();
	    break;
	case KILLED:
	    runKilledJob();
	    break;
	case RUNNING:
	    runRunningJob();
	    break;
	case REGISTERED:
	    runRegisteredJob();
	    break;
	case UPDATE:
	    runUpdateJob();
	    break;
	case WIPE:
	    runWipeJob();
	    break;
	case STOPPED:
	    runStoppedJob();
	    break;
	default:
	    logger.severe("Agent without valid state");
	    setState(AgentState.FAULT);
	}
    }

    private String getActualJarCheckSum() {
	if (jarChecksum == null) {
	    jarChecksum = calcolateJarCheckSum();
	}
	return jarChecksum;
    }

    @Override
    public String getBaseDirectory() {
	return configurationManager.getLocalConfiguration().getDataDirectory();
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
	return configurationManager;
    }

    @Override
    public KeystoreFile getKeystoreFile() throws IOException {
	return storageManager.getKeystoreFile();
    }

    @Override
    public String getLocalConfiguration() {
	return configurationManager.getLocalConfiguration().toString();
    }

    @Override
    public Date getStartingDate() {
	return new Date(startingDate);
    }

    @Override
    public AgentState getState() {
	return state;
    }

    @Override
    public long getUptimeMs() {
	return new Date().getTime() - startingDate;
    }

    private void logException(Throwable exception) {
	logger.severe("error in state manager "
		+ LogUtils.stackTraceToString(exception, StaticFields.NUMBER_OF_LINE_STACKTRACE));
    }

    private void runFaultJob() {
	// KILL and RESTART only change the state, so their effect comes on the next tick. The FAULT
	// case stops services once, then stays in FAULT and polls the configuration on every tick. Any
	// other behaviour leaves the agent in FAULT with no action.
	switch (configurationManager.getFaultBehaviour()) {
	case KILL:
	    // ferma l'agent
	    logger.warning("fault behaviour is set to KILL");
	    setState(AgentState.KILLED);
	    break;
	case RESTART:
	    // riavvia l'agent
	    logger.warning("fault behaviour is set to RESTART");
	    setState(AgentState.INIT);
	    break;
	case FAULT:
	    // ferma i servizi
	    if (!faultStopActionDone) {
		stopAllServices();
		logger.warning("fault behaviour is set to STOP");
		faultStopActionDone = true;
	    }
	    configurationManager.checkConfig();
	    break;
	default:
	    break;
	}
    }

    private void runInitJob() {
	try {
	    storageManager.updateVolumes(null);
	    killedProcedureFired = false;
	    faultStopActionDone = false;
	    // Registration is attempted when no certificate is registered, or when refresh-every-run
	    // is on and this run has not registered yet. That branch leaves the state at INIT; a later
	    // tick reaches the else branch once the checks pass and moves to REGISTERED. An exception
	    // is logged and the job repeats on the next tick.
	    if (!configurationManager.isCertificateRegistered() || (configurationManager.isRefreshRegistrationEveryRun()
		    && !configurationManager.isRegisteredInThisRun())) {
		logger.fine("try registration");
		configurationManager.tryRegistration();
	    } else {
		setState(AgentState.REGISTERED);
	    }
	    logger.fine("init job completed");
	} catch (Exception ex) {
	    logException(ex);
	}
    }

    private void runKilledJob() {
	// Services are stopped only on the first KILLED tick. The timer keeps firing, and later ticks
	// only log.
	if (killedProcedureFired == false) {
	    stopAllServices();
	    logger.severe("agent killed, active for " + getUptimeMs() + " ms");
	    killedProcedureFired = true;
	}
	logger.fine("after kill job completed");
    }

    private void runRegisteredJob() {
	try {
	    // Stopping everything first leaves the list empty, so checkServiceToStart then starts
	    // every configured service.
	    stopAllServices();
	    configurationManager.checkConfig();
	    // aggiorna stato disco
	    storageManager.updateVolumes(configurationManager.getVolumes());
	    configureReportedProperties();
	    // starta i servizi
	    if (configurationManager.getConfigServices() != null) {
		// A service whose configuration is wrong is skipped, as in RUNNING.
		checkServiceToStart();
	    }
	    // Without a positive last-modified value the state stays REGISTERED, and this whole job,
	    // including stopping and restarting the services, runs again on the next tick.
	    if (configurationManager.getLastModified() > 0) {
		setState(AgentState.RUNNING);
	    } else {
		logger.info(
			"configuration last modified is 0\n" + configurationManager.getRemoteConfiguration());
	    }
	    logger.fine("after registered job completed");
	} catch (Exception ex) {
	    logException(ex);
	}
    }

    private void runRunningJob() {
	try {
	    configurationManager.checkConfig();
	    // After a return through INIT the serial keeps its old value, so an unchanged
	    // configuration is not reconciled again here; REGISTERED has already started its services.
	    if (lastConfigurationSerial != configurationManager.getLastModified()) {
		// aggiorna la configurazione di servizi stop
		checkServicesToStop();
		// aggiorna la configurazione di servizi start
		checkServiceToStart();
		// aggiorna la configurazione di reportedProperties
		configureReportedProperties();
		// aggiorna stato disco
		storageManager.updateVolumes(configurationManager.getVolumes());
		// aggiorna l'agent in checkupdate
		if (updateManager.checkUpdateNeed(configurationManager.getUpdateJavaJarUrl(),
			getActualJarCheckSum())) {
		    setState(AgentState.UPDATE);
		}
		// Recorded only after every step above succeeds, including when UPDATE was just chosen. An
		// exception leaves the old serial in place, so the next tick retries the whole
		// reconciliation.
		lastConfigurationSerial = configurationManager.getLastModified();
	    } else {
		logger.fine("configuration is not changed [a:" + lastConfigurationSerial + ",n:"
			+ configurationManager.getLastModified() + "]");
	    }
	    logger.fine("running job completed");
	} catch (Exception ex) {
	    logException(ex);
	    logger.severe(
		    "actual configuration is\n" + configurationManager.getRemoteConfiguration().toString());
	}
    }

    private void runStoppedJob() {
	try {
	    stopAllServices();
	    logger.fine("after stopped job completed");
	} catch (Exception ex) {
	    logException(ex);
	}
    }

    private void runUpdateJob() {
	try {
	    // If the download does not succeed, the state stays UPDATE and the download is tried again
	    // on the next tick. On success the state becomes KILLED, so the next tick stops all
	    // services.
	    if (updateManager.downloadNewVersion(configurationManager.getUpdateJavaJarUrl(),
		    configurationManager.getAgentRemoteConfigCheckSum())) {
		updateManager.scheduleUpdate(StaticFields.DELAY_FOR_UPDATE_PROCESS_SECONDS);
		logger.severe("scheduled agent update");
		setState(AgentState.KILLED);
	    }
	    logger.fine("update job completed");
	} catch (Exception ex) {
	    logException(ex);
	}
    }

    private void runWipeJob() {
	try {
	    // Services are stopped before the storage is wiped, and INIT then runs the registration
	    // checks again.
	    stopAllServices();
	    storageManager.wipeAll();
	    logger.warning("wipe storage completed");
	    setState(AgentState.INIT);
	    logger.fine("wipe job completed");
	} catch (Exception ex) {
	    logException(ex);
	}
    }

    @Override
    public void setState(AgentState state) {
	// Only a real change is logged; the assignment happens either way.
	if (!this.state.equals(state)) {
	    logger.info("switching from " + this.state + " to " + state);
	}
	this.state = state;
    }

    /**
     * Clearing after stopping lets checkServiceToStart see every configured service as not
     * running.
     */
    private void stopAllServices() {
	for (Service s : services) {
	    s.stop();
	}
	services.clear();
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("AgentController [");
	if (getState() != null) {
	    builder.append("getState()=");
	    builder.append(getState());
	}
	if (reportedPropertiesManager != null) {
	    builder.append("reported properties cache size=");
	    builder.append(reportedPropertiesManager.getSize());
	}
	builder.append("]");
	return builder.toString();
    }

    @Override
    public synchronized void updateLoopTimer(long delayInSeconds) {
	// A delay of zero or less is ignored and the current timer is kept. Otherwise the old
	// scheduler is shut down with shutdownNow, which interrupts a tick that is waiting on its job;
	// that tick restores the interrupt flag and ends.
	if (delayInSeconds > 0) {
	    cancelTimerIfExists();
	    stateCheckTimer = Executors.newSingleThreadScheduledExecutor();
	    stateCheckTimer.scheduleWithFixedDelay(agentStateCheck, delayInSeconds, delayInSeconds, TimeUnit.SECONDS);
	    logger.info("agent controller schedule set with delay of " + delayInSeconds + " seconds");
	}
    }
}

/*
 * Starts the agent from the command line: the first argument picks a command, and the flags
 * anywhere in the argument list set stack-trace printing, load a local configuration file and
 * change the log level. The flags are applied before the command runs. The "daemon" command polls
 * the agent state until it is KILLED, then closes the agent and logs its uptime. The
 * "print-local-conf" command prints the loaded configuration. Every other case prints help. Unless
 * disableSystemExit is set, each path ends the process: 10 for a configuration failure, 11 for a
 * log-level failure and 0 otherwise.
 */
package net.garsator.agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import net.garsator.agent.configuration.ConfigurationManager;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.utils.StaticUtils;

/*
 * App è il punto di partenza del programma
 */
public class GarsatorAgentApp {

	private static AgentControl agentDaemon;
	/**
	 * When true, every path that would call System.exit returns instead, including help, the
	 * daemon shutdown and the flag errors.
	 */
	public static boolean disableSystemExit = false;
	private static boolean isStackTrace = false;

	private static final Logger logger = Logger.getLogger(GarsatorAgentApp.class.getName());

	/**
	 * The value is the argument right after the flag, and "--configuration" wins over "-c" when
	 * both are present. If the flag is the last argument, reading position + 1 throws
	 * ArrayIndexOutOfBoundsException, which the catch below turns into exit code 10.
	 */
	private static void checkConfigurationPattern(final String[] args) {
		final List<String> argsList = getListFromArray(args);
		if (argsList.contains("-c") || argsList.contains("--configuration")) {
			int position = findIndex(args, "--configuration");
			if (position == -1) {
				position = findIndex(args, "-c");
			}
			try {
				final String configurationPattern = args[position + 1];
				ConfigurationManager.loadLocalConfiguration(configurationPattern);
			} catch (final Exception exConf) {
				final String errMsg = "problem opening configuration " + "[" + exConf.getMessage() + "]";
				logger.warning(errMsg);
				System.out.println(errMsg);
				if (isStackTrace) {
					exConf.printStackTrace();
				}
				if (!disableSystemExit) {
					System.exit(10);
				}
			}
		}
	}

	/**
	 * Follows the same flag rules as checkConfigurationPattern, but a failure here exits with code
	 * 11.
	 */
	private static void checkLogLevel(final String[] args) {
		final List<String> argsList = getListFromArray(args);
		if (argsList.contains("-l") || argsList.contains("--loglevel")) {
			int position = findIndex(args, "--loglevel");
			if (position == -1) {
				position = findIndex(args, "-l");
			}
			try {
				final String logLevel = args[position + 1];
				StaticUtils.changeLogLevel(logLevel);
			} catch (final Exception exConf) {
				final String errMsg = "problem with log level setting " + "[" + exConf.getMessage() + "]";
				logger.warning(errMsg);
				System.out.println(errMsg);
				if (isStackTrace) {
					exConf.printStackTrace();
				}
				if (!disableSystemExit) {
					System.exit(11);
				}
			}
		}
	}

	/**
	 * Returns the last matching index, or -1 when none matches, so a repeated flag uses its last
	 * value. For example, ["-c","a","-c","b"] with "-c" gives 2.
	 */
	private static final int findIndex(final String arr[], final String searchString) {
		int index = -1;
		int counter = 0;
		for (final String s : arr) {
			if (s.equals(searchString)) {
				index = counter;
			}
			counter++;
		}
		return index;
	}

	private static final List<String> getListFromArray(final String[] args) {
		final List<String> listArray = new ArrayList<>();
		for (final String s : args) {
			listArray.add(s);
		}
		return listArray;

	}

	private static final boolean isDebug(final String[] args) {
		final List<String> argsList = getListFromArray(args);
		if (argsList.contains("-s") || argsList.contains("--stacktrace")) {
			return true;
		} else {
			return false;
		}
	}

	private static final boolean isHelpCalled(final String[] args) {
		final List<String> argsList = getListFromArray(args);
		if (argsList.contains("-h") || argsList.contains("--help")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * funzione principale di avvio dell'applicazione
	 *
	 * @param args
	 *            parametri passati da linea di comando
	 */
	public static void main(final String[] args) {
		runCommandAgent(args);
	}

	private static void printHelp() {
		System.out.println("Questo è il testo di help di Garsator\nby Esempio Labs");
		if (!disableSystemExit) {
			System.exit(0);
		}
	}

	/**
	 * isStackTrace is set first so that the two flag handlers can print traces, and the
	 * configuration is loaded before any command creates the agent. A help flag anywhere overrides
	 * the command, but it is honoured only after the configuration and log-level flags, so "-h -c
	 * missing.json" still exits with 10.
	 */
	public static void runCommandAgent(final String[] args) {
		Thread.currentThread().setName("start process");
		if (args != null && args.length > 0) {
			final String command = args[0];
			isStackTrace = isDebug(args);
			checkConfigurationPattern(args);
			checkLogLevel(args);
			if (isHelpCalled(args)) {
				printHelp();
			} else {
				switch (command) {
				case "print-local-conf":
					runPrintLocalConfiguration();
					break;
				case "daemon":
					runDaemon();
					break;
				case "help":
					printHelp();
					break;
				default:
					printHelp();
				}
			}
		} else {
			printHelp();
		}
	}

	/**
	 * The loop only checks the state every MAIN_LOOP_DELAY_MS, so the agent has to set KILLED from
	 * elsewhere to end it. An interrupt also sets KILLED, so the thread leaves the loop instead of
	 * polling again.
	 */
	private static void runDaemon() {
		agentDaemon = AgentControllerApp.getAgent();
		while (agentDaemon.getState() != AgentControl.AgentState.KILLED) {
			try {
				Thread.sleep(StaticFields.MAIN_LOOP_DELAY_MS);
			} catch (final InterruptedException e) {
				logger.warning("InterruptedException called");
				if (isStackTrace) {
					e.printStackTrace();
				}
				agentDaemon.setState(AgentControl.AgentState.KILLED);
			}
		}
		// Closing the agent waits for a job still running and stops the services, so none outlives
		// the process.
		try {
			agentDaemon.close();
		} catch (final Exception e) {
			logger.severe("closing the agent failed [" + e.getMessage() + "]");
		}
		// The state, start date, shutdown time and uptime in milliseconds are logged after close,
		// so the state shown is the one after closing.
		logger.warning(
				"agent " + agentDaemon.getState() + " starting at " + agentDaemon.getStartingDate() + ", shutdown at "
						+ new Date().toString() + ", running for " + agentDaemon.getUptimeMs());
		if (!disableSystemExit) {
			System.exit(0);
		}
	}

	private static void runPrintLocalConfiguration() {
		System.out.println(AgentControllerApp.getAgent().getLocalConfiguration());
		if (!disableSystemExit) {
			System.exit(0);
		}
	}

}

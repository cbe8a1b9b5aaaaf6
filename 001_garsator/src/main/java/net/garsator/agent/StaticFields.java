/*
 * Holds the agent's fixed values in one class that cannot be instantiated: default paths built
 * from the JVM's home directory, certificate defaults, JSON key names for the configuration,
 * command words, command-line flags with matching environment names, timeouts and delays. Every
 * member is static and final. Only the three path fields call into the JVM when the class loads;
 * the rest are literals, arithmetic on literals, null or an enum constant. The nested
 * FaultBehaviour enum gives the typed fault-handling default beside its three string spellings.
 */
package net.garsator.agent;

/**
 * Static fields initialize top to bottom, so _DEFAULT_BASE_DIRECTORY has to stay above
 * DEFAULT_CONFIGURATION_FILE_PATH and DEFAULT_STORAGE_FILE_PATH, which append to it.
 */
public class StaticFields {
    /**
     * Resolved once, when the class loads, from the JVM's user.home and file.separator properties.
     * For example, /home/op plus / plus .garsator gives /home/op/.garsator. Properties changed
     * later are not seen.
     */
    private static final String _DEFAULT_BASE_DIRECTORY = System.getProperty("user.home")
            + System.getProperty("file.separator") + ".garsator";

    /**
     * A fixed literal, not read from a flag or the environment, so changing it means editing this
     * declaration.
     */
    public static final boolean _IS_PRODUCTION = false;

    /**
     * Starts with the same text as PROTOCOL_HTTPS_URL, as DEFAUL_BASE_URL does.
     */
    public static final String GARSATOR_APPSTORE_DEFAULT_URL = "https://appstore.example/garsator/devel.json";

    /**
     * Of the ten CERTIFICATE_ constants, all but CERTIFICATE_IP and CERTIFICATE_IS_CA have a
     * configuration key with the same stem ending in -in-certificate, for example
     * country-in-certificate or validity-days-in-certificate.
     */
    public static final String CERTIFICATE_COUNTRY = "Italy";

    public static final String CERTIFICATE_DNS = "app.edge-agent.example";

    /**
     * The IPv4 loopback address, which reaches only the local machine.
     */
    public static final String CERTIFICATE_IP = "127.0.0.1";

    public static final boolean CERTIFICATE_IS_CA = false;

    public static final String CERTIFICATE_LOCALITY = "Imola";

    public static final String CERTIFICATE_ORGANIZATION = "Garsator Network";

    public static final String CERTIFICATE_STATE = "EU";

    public static final String CERTIFICATE_UNIT = "IIoT";

    public static final String CERTIFICATE_URI = "https://www.edge-agent.example";

    /**
     * 3600 days is about 9.9 years (3600 / 365 ≈ 9.86).
     */
    public static final int CERTIFICATE_VALIDITY_DAYS = 3600;

    /**
     * Six command words; print-local-conf is the only one whose text differs from its constant's
     * suffix.
     */
    public static final String COMMAND_DAEMON = "daemon";

    public static final String COMMAND_EXIT = "exit";

    public static final String COMMAND_HELP = "help";

    public static final String COMMAND_HISTORY = "history";

    public static final String COMMAND_INTERACTIVE = "interactive";

    public static final String COMMAND_PRINT_CONFIGURATION = "print-local-conf";

    /**
     * From here each CONFIGURATION_ constant holds the exact key text. Renaming a constant changes
     * nothing in the JSON, but changing its string changes the key that any JSON built or parsed
     * with it uses.
     */
    public static final String CONFIGURATION_AGENT_CRT_JSON_FIELD = "agent-crt";

    public static final String CONFIGURATION_AGENT_GROUP_JSON_FIELD = "agent-group";

    public static final String CONFIGURATION_AGENT_PASSWORD_JSON_FIELD = "agent-password";

    public static final String CONFIGURATION_AGENT_REGISTRATION_CERTIFICATE_AUTHORITY_JSON_FIELD = "certificate-authority";

    public static final String CONFIGURATION_AGENT_REGISTRATION_CERTIFICATE_JSON_FIELD = "certificate";

    public static final String CONFIGURATION_AGENT_REGISTRATION_ENDPOINTS_JSON_ARRAY = "configuration-endpoints";

    public static final String CONFIGURATION_AGENT_SERIAL_NAME_JSON_FIELD = "agent-serial-number";

    /**
     * These three keys share the report-property- prefix and differ only in the rest: status,
     * standard-error and standard-output.
     */
    public static final String CONFIGURATION_COMMAND_STATUS_REPORTED_PROPERTY_JSON_FIELD = "report-property-status";

    public static final String CONFIGURATION_COMMAND_STERR_REPORTED_PROPERTY_JSON_FIELD = "report-property-standard-error";

    public static final String CONFIGURATION_COMMAND_STOUT_REPORTED_PROPERTY_JSON_FIELD = "report-property-standard-output";

    public static final String CONFIGURATION_COMMAND_TIMEOUT_JSON_FIELD = "timeout";

    public static final String CONFIGURATION_COMMANDS_JSON_FIELD = "commands";

    public static final String CONFIGURATION_COUNTRY_JSON_FIELD = "country-in-certificate";

    public static final String CONFIGURATION_DATA_DIRECTORY_JSON_FIELD = "data-directory";

    public static final String CONFIGURATION_DESTROY_REPORTED_PROPERTY_JSON_FIELD = "destroy-remote-property";

    public static final String CONFIGURATION_DEVICE_MAP_CONTAINER_DEVICE_JSON_FIELD = "container-device";

    public static final String CONFIGURATION_DEVICE_MAP_HOST_DEVICE_JSON_FIELD = "host-device";

    public static final String CONFIGURATION_DEVICE_MAP_JSON_FIELD = "device-map";

    public static final String CONFIGURATION_DNS_JSON_FIELD = "dns-in-certificate";

    public static final String CONFIGURATION_DOCKER_BUILD_STRING_JSON_FIELD = "build-command-string";

    public static final String CONFIGURATION_DOCKER_IMAGES_JSON_FIELD = "docker-image";

    public static final String CONFIGURATION_DOCKER_REGISTRY_JSON_FIELD = "docker-registry";

    public static final String CONFIGURATION_DOCKER_REGISTRY_PASSWORD_JSON_FIELD = "docker-registry-password";

    public static final String CONFIGURATION_DOCKER_REGISTRY_USERNAME_JSON_FIELD = "docker-registry-username";

    public static final String CONFIGURATION_ENVIROMENT_VALUE_JSON_FIELD = "value";

    public static final String CONFIGURATION_ENVIROMENT_VARIABLE_NAME_JSON_FIELD = "variable";

    public static final String CONFIGURATION_ENVIROMENTS_JSON_FIELD = "enviroments";

    public static final String CONFIGURATION_EXECUTION_ORDER_JSON_FIELD = "execution-order";

    /**
     * Each string value is the lowercase name of a FaultBehaviour constant: fault for FAULT, kill
     * for KILL, restart for RESTART. A case-insensitive comparison with the enum name therefore
     * matches them, and the two sets have to move together when one changes.
     */
    public static final String CONFIGURATION_FAULT_BEHAVIOUR_FAULT_JSON_VALUE = "fault";

    public static final String CONFIGURATION_FAULT_BEHAVIOUR_JSON_FIELD = "fault-behaviour";

    public static final String CONFIGURATION_FAULT_BEHAVIOUR_KILL_JSON_VALUE = "kill";

    public static final String CONFIGURATION_FAULT_BEHAVIOUR_RESTART_JSON_VALUE = "restart";

    public static final String CONFIGURATION_FAULT_REPORTED_PROPERTY_JSON_FIELD = "fault-remote-property";

    public static final String CONFIGURATION_LAST_MODIFY_FIELD = "last-modify";

    public static final String CONFIGURATION_LOCALITY_JSON_FIELD = "locality-in-certificate";

    public static final String CONFIGURATION_ORGANIZATION_JSON_FIELD = "organization-in-certificate";

    public static final String CONFIGURATION_PORT_MAP_CONTAINER_PORT_JSON_FIELD = "container-port";

    public static final String CONFIGURATION_PORT_MAP_HOST_PORT_JSON_FIELD = "host-port";

    public static final String CONFIGURATION_PORT_MAP_JSON_FIELD = "port-map";

    public static final String CONFIGURATION_POSIX_DESTROY_COMMAND_JSON_FIELD = "destroy-command";

    public static final String CONFIGURATION_POSIX_PREPARE_COMMAND_JSON_FIELD = "prepare-command";

    public static final String CONFIGURATION_POSIX_RUN_COMMAND_JSON_FIELD = "run-command";

    public static final String CONFIGURATION_REFRESH_REGISTRATION_EVERY_RUN_JSON_FIELD = "refresh-registration-every-run";

    public static final String CONFIGURATION_REGISTRATION_GROUP_JSON_FIELD = "registration-group";

    public static final String CONFIGURATION_REGISTRATION_PROVIDER_JSON_FIELD = "registration-provider";

    public static final String CONFIGURATION_REGISTRATION_SECRET_JSON_FIELD = "registration-secret";

    public static final String CONFIGURATION_REMOTE_CONFIG_ENDPOINTS_FIELD = "remote-config-endpoints";

    /**
     * Uses underscores where the other keys use hyphens, so the key must read
     * remoted_properties_on_file exactly.
     */
    public static final String CONFIGURATION_REMOTE_REPORTED_PROPERTIE_ON_FILE_FIELD = "remoted_properties_on_file";

    public static final String CONFIGURATION_REMOTE_REPORTED_PROPERTIE_ON_FILE_PATH_VALUE = "service-relative-path";

    public static final String CONFIGURATION_REMOTE_REPORTED_PROPERTIES_ENDPOINTS_FIELD = "remote-reported-properties-endpoints";

    /**
     * Three value strings for the remote-support-type key: git, none and sftp.
     */
    public static final String CONFIGURATION_REMOTE_SUPPORT_TYPE_GIT_JSON_VALUE = "git";

    public static final String CONFIGURATION_REMOTE_SUPPORT_TYPE_JSON_FIELD = "remote-support-type";

    public static final String CONFIGURATION_REMOTE_SUPPORT_TYPE_NONE_JSON_VALUE = "none";

    public static final String CONFIGURATION_REMOTE_SUPPORT_TYPE_SFTP_JSON_VALUE = "sftp";

    public static final String CONFIGURATION_REPORTED_PROPERTIES_HISTORICAL_NUMBER_LIMIT_JSON_FIELD = "historical-number-limit";

    /**
     * Two spellings of delay keys sit side by side: min-delay and max-delay, and
     * report-properties-min-delay-ms and report-properties-max-delay-ms. They are different
     * strings, so a value stored under one is not found under the other.
     */
    public static final String CONFIGURATION_REPORTED_PROPERTIES_MAX_DELAY_JSON_FIELD = "max-delay";

    // agent configuration's remote-reported-properties fields
    public static final String CONFIGURATION_REPORTED_PROPERTIES_MAX_DELAY_MS_JSON_FIELD = "report-properties-max-delay-ms";

    public static final String CONFIGURATION_REPORTED_PROPERTIES_MESSAGE_EXPIRE_LIMIT_JSON_FIELD = "message-expire-limit";

    public static final String CONFIGURATION_REPORTED_PROPERTIES_MESSAGE_SIZE_JSON_FIELD = "report-properties-message-size";

    public static final String CONFIGURATION_REPORTED_PROPERTIES_MIN_DELAY_JSON_FIELD = "min-delay";

    public static final String CONFIGURATION_REPORTED_PROPERTIES_MIN_DELAY_MS_JSON_FIELD = "report-properties-min-delay-ms";

    public static final String CONFIGURATION_REPORTED_PROPERTIES_PROPERTY_ID_JSON_FIELD = "report-properties-id";

    /**
     * remote-endpoint is also the text of CONFIGURATION_SSH_REMOTE_ENDPOINT_JSON_FIELD; they are
     * separate constants, so changing one leaves the other as it is.
     */
    public static final String CONFIGURATION_REPORTED_PROPERTIES_REMOTE_ENDPOINT_JSON_FIELD = "remote-endpoint";

    public static final String CONFIGURATION_RUN_PRIVILEGED_JSON_FIELD = "run-privileged";

    public static final String CONFIGURATION_SCHEDULER_JSON_FIELD = "cronjob-definition";

    /**
     * The key text is version, not a form of serial, so the JSON must carry version for this
     * constant to find it.
     */
    public static final String CONFIGURATION_SERIAL_JSON_FIELD = "version";

    public static final String CONFIGURATION_SERIAL_NAME_JSON_FIELD = "serial-name";

    public static final String CONFIGURATION_SERVICE_TYPE_JSON_FIELD = "type";

    public static final String CONFIGURATION_SERVICES_JSON_FIELD = "services";

    public static final String CONFIGURATION_SETUP_REPORTED_PROPERTY_JSON_FIELD = "setup-remote-property";

    public static final String CONFIGURATION_SETUP_TIMEOUT_SECONDS_JSON_FIELD = "setup-timeout-seconds";

    /*
     *
     * SSH Support
     *
     */
    public static final String CONFIGURATION_SSH_LEFT_TUNNELS_JSON_FIELD = "left-tunnels";

    public static final String CONFIGURATION_SSH_PROXY_HOST_JSON_FIELD = "proxy-host";

    public static final String CONFIGURATION_SSH_PROXY_PASSWORD_JSON_FIELD = "proxy-password";

    public static final String CONFIGURATION_SSH_PROXY_PORT_JSON_FIELD = "proxy-port";

    public static final String CONFIGURATION_SSH_PROXY_USERNAME_JSON_FIELD = "proxy-username";

    public static final String CONFIGURATION_SSH_REMOTE_ENDPOINT_JSON_FIELD = "remote-endpoint";

    public static final String CONFIGURATION_SSH_REMOTE_PASSWORD_JSON_FIELD = "remote-password";

    /**
     * remote-port is also the text of CONFIGURATION_SSH_TUNNEL_REMOTE_PORT_JSON_FIELD, so within
     * one JSON object both constants match the same key.
     */
    public static final String CONFIGURATION_SSH_REMOTE_PORT_JSON_FIELD = "remote-port";

    public static final String CONFIGURATION_SSH_REMOTE_SSH_KEY_JSON_FIELD = "remote-ssh-private-key";

    public static final String CONFIGURATION_SSH_REMOTE_USERNAME_JSON_FIELD = "remote-username";

    public static final String CONFIGURATION_SSH_RIGHT_TUNNELS_JSON_FIELD = "right-tunnels";

    public static final String CONFIGURATION_SSH_TUNNEL_LOCAL_HOST_JSON_FIELD = "local-host";

    public static final String CONFIGURATION_SSH_TUNNEL_LOCAL_PORT_JSON_FIELD = "local-port";

    public static final String CONFIGURATION_SSH_TUNNEL_REMOTE_HOST_JSON_FIELD = "remote-host";

    public static final String CONFIGURATION_SSH_TUNNEL_REMOTE_PORT_JSON_FIELD = "remote-port";

    public static final String CONFIGURATION_START_TIMEOUT_SECONDS_JSON_FIELD = "start-timeout-seconds";

    public static final String CONFIGURATION_STATE_JSON_FIELD = "state-in-certificate";

    public static final String CONFIGURATION_STATELESS_JSON_FIELD = "stateless";

    public static final String CONFIGURATION_STATUS_REPORTED_PROPERTY_JSON_FIELD = "status-remote-property";

    public static final String CONFIGURATION_STOP_TIMEOUT_SECONDS_JSON_FIELD = "stop-timeout-seconds";

    public static final String CONFIGURATION_UNIT_JSON_FIELD = "unit-in-certificate";

    /*
     *
     * Agent Updater
     *
     */
    public static final String CONFIGURATION_UPDATE_DELAY_FIELD = "update-delay-seconds";

    /**
     * Unlike the update-delay-seconds key above it, this key's name carries no unit;
     * DELAY_FOR_UPDATE_PROCESS_SECONDS further down is a separate fixed value of 10.
     */
    public static final String CONFIGURATION_UPDATE_JAVA_JAR_URL_JSON_FIELD = "update-java-jar-url";

    public static final String CONFIGURATION_URI_JSON_FIELD = "uri-in-certificate";

    public static final String CONFIGURATION_VALIDITY_DAYS_JSON_FIELD = "validity-days-in-certificate";

    public static final String CONFIGURATION_VOLUME_MOUNT_PATH_FIELD = "volume-mount-path";

    public static final String CONFIGURATION_VOLUME_NAME_JSON_FIELD = "volume-name";

    public static final String CONFIGURATION_VOLUME_REMOTE_SUPPORT_TARGET_JSON_FIELD = "remote-target";

    public static final String CONFIGURATION_VOLUMES_JSON_FIELD = "volumes";

    /**
     * 0x1B is 27, the ASCII escape character that begins ANSI terminal control sequences. It is
     * held as an int, so appending it to a String gives the text 27 unless it is cast to char
     * first.
     */
    public static final int CONSOLE_ESCAPE_CHARACTER = 0x1B;

    /**
     * 60 seconds; MAIN_LOOP_DELAY_MS by contrast counts milliseconds, 20000 ms being 20 s.
     */
    public static final long CONTROL_LOOP_TIMEOUT_SECONDS = 60;

    public static final String DEFAUL_BASE_URL = "https://master.edge-agent.example";

    /**
     * Built from the same base directory, for example /home/op/.garsator/configuration.
     */
    public static final String DEFAULT_CONFIGURATION_FILE_PATH = _DEFAULT_BASE_DIRECTORY
            + System.getProperty("file.separator") + "configuration";

    /**
     * The value ends with a space after the > sign.
     */
    public static final String DEFAULT_PROMPT_LABEL = "default";

    public static final String DEFAULT_PROMPT_VALUE = "prompt > ";

    public static final String DEFAULT_STORAGE_CRYPTO_KEY = "<storage-crypto-key>";

    /**
     * For example /home/op/.garsator/storage. It shares a parent with the configuration path.
     */
    public static final String DEFAULT_STORAGE_FILE_PATH = _DEFAULT_BASE_DIRECTORY
            + System.getProperty("file.separator") + "storage";

    public static final int DEFAULT_VALUE_EXECUTION_ORDER_JSON_FIELD = 10;

    /**
     * Refers to the nested enum declared at the end of the class. This is legal here because the
     * enum is its own class, initialized when first used.
     */
    public static final FaultBehaviour DEFAULT_VALUE_FAULT_BEHAVIOUR_JSON_VALUE = FaultBehaviour.RESTART;

    public static final int DEFAULT_VALUE_REPORTED_PROPERTIES_HISTORICAL_NUMBER_LIMIT_JSON_FIELD = 10;

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000, which is two hours if read as milliseconds. The factors are
     * int, so the product is formed in int before widening to long; 7,200,000 is far below the int
     * limit of 2,147,483,647.
     */
    public static final long DEFAULT_VALUE_REPORTED_PROPERTIES_MESSAGE_EXPIRE_LIMIT_JSON_FIELD = 2
            * 60 * 60 * 1000;

    /**
     * The default is null, not an empty string, so code using it directly sees null.
     */
    public static final String DEFAULT_VALUE_SCHEDULER_JSON_FIELD = null;

    /**
     * 2 * 60 = 120 seconds, the same as the stop timeout default, while the start timeout default
     * is 0.
     */
    public static final int DEFAULT_VALUE_SETUP_TIMEOUT_SECONDS_JSON_FIELD = 2 * 60;

    public static final int DEFAULT_VALUE_START_TIMEOUT_SECONDS_JSON_FIELD = 0;

    public static final boolean DEFAULT_VALUE_STATELESS_JSON_FIELD = false;

    public static final int DEFAULT_VALUE_STOP_TIMEOUT_SECONDS_JSON_FIELD = 2 * 60;

    /**
     * Fixed delays in seconds: 2 before starting, 10 for the update process and 15 before the
     * first process check.
     */
    public static final int DELAY_BEFORE_STARTING_SECONDS = 2;

    public static final int DELAY_FOR_UPDATE_PROCESS_SECONDS = 10;

    /**
     * A relative path, so it resolves against the JVM's working directory at run time; the
     * production base is absolute and does not depend on it.
     */
    public static final String DIRECTORY_BASE_DEVEL = "./dev-directory";

    public static final String DIRECTORY_BASE_PRODUCTION = "/var/examplelabs/garsator";

    /**
     * Plain names with no separator, so they stay relative until joined to a base path.
     */
    public static final String DIRECTORY_LOGS = "logs";

    public static final String DIRECTORY_REMOTE_CONFIG = "configs";

    public static final String DIRECTORY_SERVICES = "services";

    public static final String DIRECTORY_VOLUMES = "volumes";

    public static final int FIRST_DELAY_BETWEEN_CHECK_PROCESS_SECONDS = 15;

    // options parse set
    public static final String FLAG_ADVANCED_ENVIROMENT = "garsator-advanced";

    /**
     * Every option with an environment name follows one pattern: garsator- plus the long flag
     * without its leading dashes. For example --advanced gives garsator-advanced, and
     * --storage-encryption-key gives garsator-storage-encryption-key.
     */
    public static final String FLAG_ADVANCED_LONG = "--advanced";

    /**
     * The nineteen short flags are all different only when letter case counts: -z and -Z, -r and
     * -R, -u and -U name different options.
     */
    public static final String FLAG_ADVANCED_SHORT = "-a";

    public static final String FLAG_COMPLETE_ENVIROMENT = "garsator-complete";

    public static final String FLAG_COMPLETE_LONG = "--complete";

    public static final String FLAG_COMPLETE_SHORT = "-t";

    public static final String FLAG_CONFIGURATION_ENVIROMENT = "garsator-configuration";
    public static final String FLAG_CONFIGURATION_LONG = "--configuration";

    public static final String FLAG_CONFIGURATION_SHORT = "-c";
    public static final String FLAG_DISABLE_EXIT_ENVIROMENT = "garsator-disable-exit";

    public static final String FLAG_DISABLE_EXIT_LONG = "--disable-exit";

    public static final String FLAG_DISABLE_EXIT_SHORT = "-e";

    public static final String FLAG_HELP_ENVIROMENT = "garsator-help";

    public static final String FLAG_HELP_LONG = "--help";

    public static final String FLAG_HELP_SHORT = "-h";

    /**
     * The log level is the only option here with long and short flags but no environment name.
     */
    public static final String FLAG_LOG_LEVEL_LONG = "--loglevel";

    public static final String FLAG_LOG_LEVEL_SHORT = "-l";

    public static final String FLAG_NOT_COLORED_ENVIROMENT = "garsator-not-colored";

    public static final String FLAG_NOT_COLORED_LONG = "--not-colored";

    public static final String FLAG_NOT_COLORED_SHORT = "-x";
    public static final String FLAG_NOT_INTERACTIVE_ENVIROMENT = "garsator-not-interactive";

    public static final String FLAG_NOT_INTERACTIVE_LONG = "--not-interactive";

    public static final String FLAG_NOT_INTERACTIVE_SHORT = "-i";

    public static final String FLAG_OPERATOR_BASE_URL_ENVIROMENT = "garsator-operator-base-url";

    public static final String FLAG_OPERATOR_BASE_URL_LONG = "--operator-base-url";

    public static final String FLAG_OPERATOR_BASE_URL_SHORT = "-b";

    /**
     * The operator CA chain, certificate and key each come in a file form and a PEM form, six
     * options in all. The file forms use a lowercase short flag and the PEM forms the uppercase of
     * the same letter.
     */
    public static final String FLAG_OPERATOR_CA_CHAIN_FILE_ENVIROMENT = "garsator-operator-ca-file";

    public static final String FLAG_OPERATOR_CA_CHAIN_FILE_LONG = "--operator-ca-file";

    public static final String FLAG_OPERATOR_CA_CHAIN_FILE_SHORT = "-z";

    public static final String FLAG_OPERATOR_CA_CHAIN_PEM_ENVIROMENT = "garsator-operator-ca-pem";

    public static final String FLAG_OPERATOR_CA_CHAIN_PEM_LONG = "--operator-ca-pem";

    public static final String FLAG_OPERATOR_CA_CHAIN_PEM_SHORT = "-Z";

    public static final String FLAG_OPERATOR_CERT_FILE_ENVIROMENT = "garsator-operator-cert-file";

    public static final String FLAG_OPERATOR_CERT_FILE_LONG = "--operator-cert-file";

    public static final String FLAG_OPERATOR_CERT_FILE_SHORT = "-r";

    public static final String FLAG_OPERATOR_CERT_PEM_ENVIROMENT = "garsator-operator-cert-pem";

    public static final String FLAG_OPERATOR_CERT_PEM_LONG = "--operator-cert-pem";

    public static final String FLAG_OPERATOR_CERT_PEM_SHORT = "-R";

    public static final String FLAG_OPERATOR_KEY_FILE_ENVIROMENT = "garsator-operator-key-file";

    public static final String FLAG_OPERATOR_KEY_FILE_LONG = "--operator-key-file";

    public static final String FLAG_OPERATOR_KEY_FILE_SHORT = "-u";

    public static final String FLAG_OPERATOR_KEY_PEM_ENVIROMENT = "garsator-operator-key-pem";

    public static final String FLAG_OPERATOR_KEY_PEM_LONG = "--operator-key-pem";

    public static final String FLAG_OPERATOR_KEY_PEM_SHORT = "-U";

    public static final String FLAG_STACKTRACE_ENVIROMENT = "garsator-stacktrace";

    public static final String FLAG_STACKTRACE_LONG = "--stacktrace";
    public static final String FLAG_STACKTRACE_SHORT = "-s";
    public static final String FLAG_STORAGE_KEY_ENVIROMENT = "garsator-storage-encryption-key";

    public static final String FLAG_STORAGE_KEY_LONG = "--storage-encryption-key";

    public static final String FLAG_STORAGE_KEY_SHORT = "-k";

    public static final String FLAG_STORAGE_PATH_ENVIROMENT = "garsator-storage-file";

    public static final String FLAG_STORAGE_PATH_LONG = "--storage-file";

    public static final String FLAG_STORAGE_PATH_SHORT = "-n";

    public static final String FLAG_TRUST_ALL_CERTIFICATE_ENVIROMENT = "garsator-trust-all-server-certificates";

    public static final String FLAG_TRUST_ALL_CERTIFICATE_LONG = "--trust-all-server-certificates";

    public static final String FLAG_TRUST_ALL_CERTIFICATE_SHORT = "-j";

    /**
     * SHA-256 is a standard algorithm name accepted by java.security.MessageDigest.getInstance,
     * and it yields a 32-byte digest.
     */
    public static final String HASH_ALGORITHM = "SHA-256";

    /**
     * Help text of the agent
     */
    public static final String HELP_TEXT = "Questo è il testo di help di Garsator\nby Example Labs";

    /**
     * Plain text naming keys, TAB and CTRL-R, not key codes.
     */
    public static final String INTERACTIVE_COMPLETE_JOLLY = "TAB";

    public static final String INTERACTIVE_HISTORY_JOLLY = "CTRL-R";

    public static final String JOLLY_MAC_ADDRESS = "<!mac-address!>";

    public static final String JOLLY_SERIAL_NAME = "<!serial-name!>";

    /**
     * Three different alias strings, agent-alias, ca and agent-crt-alias, so entries stored under
     * them in one java.security.KeyStore do not replace each other, as setting an entry under an
     * existing alias would.
     */
    public static final String KEYSTORE_ALIAS = "agent-alias";

    public static final String KEYSTORE_CA_ALIAS = "ca";

    public static final String KEYSTORE_CRT_ALIAS = "agent-crt-alias";

    /**
     * A bare file name with no directory part, relative until joined to a base path.
     */
    public static final String KEYSTORE_FILENAME = "agent-base.ks";

    /**
     * 20000 ms is 20 seconds.
     */
    public static final long MAIN_LOOP_DELAY_MS = 20000;

    public static final int NUMBER_OF_LINE_STACKTRACE = 8;

    public static final String PROTOCOL_DNS_URL = "dns://";

    public static final String PROTOCOL_HTTP_URL = "http://";

    public static final String PROTOCOL_HTTPS_URL = "https://";

    /**
     * false; the configuration key refresh-registration-every-run uses the same words.
     */
    public static final boolean REFRESH_REGISTRATION_EVERY_RUN = false;

    /**
     * 4 * 60 * 1000 = 240,000, four minutes if read as milliseconds, formed in int well below its
     * limit before widening to long.
     */
    public static final long REQUEST_TOKEN_TIMEOUT = 4 * 60 * 1000;

    /**
     * Private and throwing, so the class cannot be instantiated, not even by reflection with
     * setAccessible, because the constructor body itself throws.
     */
    private StaticFields() {
        throw new UnsupportedOperationException("Just for static usage");
    }

    /**
     * The three constants pair by lowercase name with the fault, kill and restart strings above;
     * RESTART is the one chosen as DEFAULT_VALUE_FAULT_BEHAVIOUR_JSON_VALUE.
     */
    public enum FaultBehaviour {
        FAULT, KILL, RESTART
    }
}

/*
 * Holds one service of the remote configuration. The constructor reads every field once, filling
 * missing optional ones with defaults; the setters later change only these fields, never the kept
 * JSON or the checksum. The service type is required: a missing key or an unknown name throws at
 * construction. Fault behaviour is read from the service object alone, so a service without its
 * own field gets the fixed default, not the configuration's value.
 */
package net.garsator.agent.configuration;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.garsator.agent.StaticFields;
import net.garsator.utils.StaticUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One service of the remote configuration; its checksum is that of its JSON, which the services
 * also read for the keys of their kind.
 */
public class JsonConfigService implements ConfigService {

	/**
	 * Kept as given and returned by getJson; changes made through the setters do not appear in it.
	 */
	private final JSONObject json;
	/**
	 * Fixed at construction, so setter changes never alter it.
	 */
	private final String configCheckSum;
	private final ServiceType serviceType;
	private int executionOrder;
	private boolean stateless;
	private int startTimeoutSeconds;
	private int stopTimeoutSeconds;
	private int setupTimeoutSeconds;
	private ReportedPropertyConfiguration setupReportedProperties;
	private ReportedPropertyConfiguration statusReportedProperties;
	private ReportedPropertyConfiguration faultReportedProperties;
	private ReportedPropertyConfiguration destroyReportedProperties;
	/**
	 * Keyed by each entry's path, so a later entry with the same path replaces an earlier one.
	 */
	private Map<String, ReportedPropertyConfiguration> reportedPropertiesOnFile = new HashMap<>();
	private StaticFields.FaultBehaviour faultBehaviour;
	private String scheduler;

	public JsonConfigService(JSONObject json) {
		this.json = json;
		// Computed from JSONObject.toString of the service object, not from the downloaded text.
		configCheckSum = StaticUtils.checksum(json.toString().getBytes(StandardCharsets.UTF_8));
		// The name is upper-cased before lookup, so "x" is looked up as "X". A missing key throws
		// JSONException; an unknown name throws IllegalArgumentException.
		serviceType = ServiceType.valueOf(json.getString(StaticFields.CONFIGURATION_SERVICE_TYPE_JSON_FIELD).toUpperCase());
		// optInt returns the default when the key is missing or its value is neither a number nor
		// a numeric string; the same holds for the timeouts below.
		executionOrder = json.optInt(StaticFields.CONFIGURATION_EXECUTION_ORDER_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_EXECUTION_ORDER_JSON_FIELD);
		stateless = json.optBoolean(StaticFields.CONFIGURATION_STATELESS_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_STATELESS_JSON_FIELD);
		startTimeoutSeconds = json.optInt(StaticFields.CONFIGURATION_START_TIMEOUT_SECONDS_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_START_TIMEOUT_SECONDS_JSON_FIELD);
		stopTimeoutSeconds = json.optInt(StaticFields.CONFIGURATION_STOP_TIMEOUT_SECONDS_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_STOP_TIMEOUT_SECONDS_JSON_FIELD);
		setupTimeoutSeconds = json.optInt(StaticFields.CONFIGURATION_SETUP_TIMEOUT_SECONDS_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_SETUP_TIMEOUT_SECONDS_JSON_FIELD);
		setupReportedProperties = property(StaticFields.CONFIGURATION_SETUP_REPORTED_PROPERTY_JSON_FIELD);
		statusReportedProperties = property(StaticFields.CONFIGURATION_STATUS_REPORTED_PROPERTY_JSON_FIELD);
		faultReportedProperties = property(StaticFields.CONFIGURATION_FAULT_REPORTED_PROPERTY_JSON_FIELD);
		destroyReportedProperties = property(StaticFields.CONFIGURATION_DESTROY_REPORTED_PROPERTY_JSON_FIELD);
		// An absent array leaves the map empty. Each entry must have the path key and an id, or
		// getString throws.
		JSONArray onFile = json.optJSONArray(StaticFields.CONFIGURATION_REMOTE_REPORTED_PROPERTIE_ON_FILE_FIELD);
		for (int i = 0; onFile != null && i < onFile.length(); i++) {
			JSONObject property = onFile.getJSONObject(i);
			reportedPropertiesOnFile.put(
					property.getString(StaticFields.CONFIGURATION_REMOTE_REPORTED_PROPERTIE_ON_FILE_PATH_VALUE),
					new JsonReportedPropertyConfiguration(property));
		}
		faultBehaviour = JsonRemoteConfiguration.faultBehaviour(json);
		scheduler = json.optString(StaticFields.CONFIGURATION_SCHEDULER_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_SCHEDULER_JSON_FIELD);
	}

	/**
	 * An absent key, or a value that is not a JSON object, gives null, so these getters may return
	 * null.
	 */
	private ReportedPropertyConfiguration property(String key) {
		JSONObject property = json.optJSONObject(key);
		return property == null ? null : new JsonReportedPropertyConfiguration(property);
	}

	public JSONObject getJson() {
		return json;
	}

	@Override
	public int getExecutionOrder() {
		return executionOrder;
	}

	@Override
	public void setExecutionOrder(int executionOrder) {
		this.executionOrder = executionOrder;
	}

	@Override
	public boolean isStateless() {
		return stateless;
	}

	@Override
	public void setStateLess(boolean stateless) {
		this.stateless = stateless;
	}

	@Override
	public int getStartTimeoutSeconds() {
		return startTimeoutSeconds;
	}

	@Override
	public void setStartTimeoutSeconds(int startTimeoutSeconds) {
		this.startTimeoutSeconds = startTimeoutSeconds;
	}

	@Override
	public int getStopTimeoutSeconds() {
		return stopTimeoutSeconds;
	}

	@Override
	public void setStopTimeoutSeconds(int stopTimeoutSeconds) {
		this.stopTimeoutSeconds = stopTimeoutSeconds;
	}

	@Override
	public int getSetupTimeoutSeconds() {
		return setupTimeoutSeconds;
	}

	@Override
	public void setSetupTimeoutSeconds(int setupTimeoutSeconds) {
		this.setupTimeoutSeconds = setupTimeoutSeconds;
	}

	@Override
	public String getConfigCheckSum() {
		return configCheckSum;
	}

	@Override
	public ServiceType getServiceType() {
		return serviceType;
	}

	@Override
	public ReportedPropertyConfiguration getSetupReportedProperties() {
		return setupReportedProperties;
	}

	@Override
	public void setSetupReportedProperties(ReportedPropertyConfiguration setupReportedProperties) {
		this.setupReportedProperties = setupReportedProperties;
	}

	@Override
	public ReportedPropertyConfiguration getStatusReportedProperties() {
		return statusReportedProperties;
	}

	@Override
	public void setStatusReportedProperties(ReportedPropertyConfiguration statusReportedProperties) {
		this.statusReportedProperties = statusReportedProperties;
	}

	@Override
	public ReportedPropertyConfiguration getFaultReportedProperties() {
		return faultReportedProperties;
	}

	@Override
	public void setFaultReportedProperties(ReportedPropertyConfiguration faultReportedProperties) {
		this.faultReportedProperties = faultReportedProperties;
	}

	@Override
	public ReportedPropertyConfiguration getDestroyReportedProperties() {
		return destroyReportedProperties;
	}

	@Override
	public void setDestroyReportedProperties(ReportedPropertyConfiguration destroyReportedProperties) {
		this.destroyReportedProperties = destroyReportedProperties;
	}

	/**
	 * Returns the live map; callers' changes show here.
	 */
	@Override
	public Map<String, ? extends ReportedPropertyConfiguration> getReportedPropertiesOnFile() {
		return reportedPropertiesOnFile;
	}

	@Override
	public void setReportedPropertiesOnFile(Map<String, ReportedPropertyConfiguration> reportedPropertiesOnFile) {
		// Keeps the caller's map itself.
		this.reportedPropertiesOnFile = reportedPropertiesOnFile;
	}

	@Override
	public void setFaultBehaviour(StaticFields.FaultBehaviour faultBehaviour) {
		this.faultBehaviour = faultBehaviour;
	}

	@Override
	public StaticFields.FaultBehaviour getFaultBehaviour() {
		return faultBehaviour;
	}

	@Override
	public String getScheduler() {
		return scheduler;
	}

	@Override
	public void setScheduler(String scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public String toString() {
		// Prints type and checksum, which identify the service without dumping its whole JSON.
		return serviceType + " " + configCheckSum;
	}
}

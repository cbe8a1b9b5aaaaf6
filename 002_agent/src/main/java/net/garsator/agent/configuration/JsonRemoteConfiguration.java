/*
 * The downloaded text is the single source. The constructor and updateModifiedValues parse it,
 * checksum its raw bytes, and rebuild the services, sorted by execution order, and the volumes.
 * The remaining getters read the parsed JSON on each call, returning 0 for missing numbers and
 * null for missing strings. Because services are rebuilt from the text, changes made through their
 * setters are lost on the next update.
 */
package net.garsator.agent.configuration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.garsator.agent.StaticFields;
import net.garsator.agent.storage.VolumeConfig;
import net.garsator.utils.StaticUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The remote configuration as downloaded: its text, its checksum and the values read from it. A
 * text that is not a valid configuration throws at construction.
 */
public class JsonRemoteConfiguration implements RemoteConfiguration {

	private final String text;
	private JSONObject json;
	/**
	 * Taken over the raw UTF-8 bytes of the text, so even a whitespace change alters it, unlike a
	 * service checksum, which comes from re-serialised JSON.
	 */
	private String checkSum;
	private StaticFields.FaultBehaviour faultBehaviour;
	private final List<ConfigService> configServices = new ArrayList<>();
	private final List<VolumeConfig> volumes = new ArrayList<>();

	public JsonRemoteConfiguration(String text) {
		this.text = text;
		updateModifiedValues();
	}

	/**
	 * Shared with JsonConfigService. When the key is present, its value is upper-cased and looked
	 * up by name, so an unknown name throws IllegalArgumentException.
	 */
	static StaticFields.FaultBehaviour faultBehaviour(JSONObject json) {
		return json.has(StaticFields.CONFIGURATION_FAULT_BEHAVIOUR_JSON_FIELD)
				? StaticFields.FaultBehaviour
						.valueOf(json.getString(StaticFields.CONFIGURATION_FAULT_BEHAVIOUR_JSON_FIELD).toUpperCase())
				: StaticFields.DEFAULT_VALUE_FAULT_BEHAVIOUR_JSON_VALUE;
	}

	/**
	 * Returns a new list on each call, empty when the key is missing.
	 */
	private List<String> strings(String key) {
		List<String> result = new ArrayList<>();
		JSONArray array = json.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			result.add(array.getString(i));
		}
		return result;
	}

	/**
	 * Reads every value again from the text.
	 */
	@Override
	public void updateModifiedValues() {
		json = new JSONObject(text);
		checkSum = StaticUtils.checksum(text.getBytes(StandardCharsets.UTF_8));
		faultBehaviour = faultBehaviour(json);
		// Both lists are cleared before refilling, so a repeated update does not duplicate
		// entries.
		configServices.clear();
		JSONArray services = json.optJSONArray(StaticFields.CONFIGURATION_SERVICES_JSON_FIELD);
		for (int i = 0; services != null && i < services.length(); i++) {
			configServices.add(new JsonConfigService(services.getJSONObject(i)));
		}
		// List.sort is stable, so services with equal order keep their JSON order: orders 2, 1, 2
		// become 1 then the two 2s as listed.
		configServices.sort(Comparator.comparingInt(ConfigService::getExecutionOrder));
		volumes.clear();
		JSONArray volumeArray = json.optJSONArray(StaticFields.CONFIGURATION_VOLUMES_JSON_FIELD);
		for (int i = 0; volumeArray != null && i < volumeArray.length(); i++) {
			volumes.add(new VolumeConfig(volumeArray.getJSONObject(i)));
		}
	}

	@Override
	public Collection<String> getConfigurationEndpointsWithReplaceFunction(String replacement) {
		List<String> result = new ArrayList<>();
		for (String endpoint : getRemoteConfigEndpoints()) {
			// Replaces every occurrence of the placeholder; endpoints without it pass through
			// unchanged.
			result.add(endpoint.replace(StaticFields.JOLLY_SERIAL_NAME, replacement));
		}
		return result;
	}

	@Override
	public Collection<ConfigService> getConfigServices() {
		// Returns the live list; the next update clears and refills it.
		return configServices;
	}

	@Override
	public Collection<String> getRemoteConfigEndpoints() {
		return strings(StaticFields.CONFIGURATION_REMOTE_CONFIG_ENDPOINTS_FIELD);
	}

	@Override
	public String getAgentRemoteConfigCheckSum() {
		return checkSum;
	}

	@Override
	public String getLastConfigurationSerial() {
		return json.optString(StaticFields.CONFIGURATION_SERIAL_JSON_FIELD, null);
	}

	@Override
	public long getUpdateDelay() {
		return json.optLong(StaticFields.CONFIGURATION_UPDATE_DELAY_FIELD, 0);
	}

	@Override
	public InputStream getInputString() {
		// Builds a new stream from the text on each call, so every reader starts at the beginning.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public long getLastModified() {
		return json.optLong(StaticFields.CONFIGURATION_LAST_MODIFY_FIELD, 0);
	}

	@Override
	public StaticFields.FaultBehaviour getFaultBehaviour() {
		return faultBehaviour;
	}

	@Override
	public Collection<String> getRemoteReportedPropertiesEndpoints() {
		return strings(StaticFields.CONFIGURATION_REMOTE_REPORTED_PROPERTIES_ENDPOINTS_FIELD);
	}

	@Override
	public boolean isValidRemoteConfigEndpoint() {
		// Valid as soon as at least one endpoint is listed; the endpoints themselves are not
		// checked.
		return !getRemoteConfigEndpoints().isEmpty();
	}

	@Override
	public Collection<VolumeConfig> getVolumes() {
		return volumes;
	}

	@Override
	public int length() {
		// Counts characters of the text, not UTF-8 bytes.
		return text.length();
	}

	@Override
	public int getReportedPropertiesMessageSize() {
		return json.optInt(StaticFields.CONFIGURATION_REPORTED_PROPERTIES_MESSAGE_SIZE_JSON_FIELD, 0);
	}

	@Override
	public long getReportedPropertiesMinDelayMs() {
		return json.optLong(StaticFields.CONFIGURATION_REPORTED_PROPERTIES_MIN_DELAY_MS_JSON_FIELD, 0);
	}

	@Override
	public long getReportedPropertiesMaxDelayMs() {
		return json.optLong(StaticFields.CONFIGURATION_REPORTED_PROPERTIES_MAX_DELAY_MS_JSON_FIELD, 0);
	}

	@Override
	public String getUpdateJavaJarUrl() {
		return json.optString(StaticFields.CONFIGURATION_UPDATE_JAVA_JAR_URL_JSON_FIELD, null);
	}

	@Override
	public String toString() {
		return text;
	}
}

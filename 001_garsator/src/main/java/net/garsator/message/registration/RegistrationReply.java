/*
 * Parses the registration answer once in the constructor and never changes it afterwards. isValid
 * tells whether all three parts arrived, and the endpoint getter fills in the agent's serial name.
 */
package net.garsator.message.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.garsator.agent.StaticFields;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The master's answer to a registration: the agent certificate, the certificate authority (both
 * Base64 DER) and the configuration endpoints.
 */
public class RegistrationReply {

	private final String certificate;
	private final String certificateAuthority;
	private final List<String> configurationEndpoints = new ArrayList<>();

	public RegistrationReply(JSONObject reply) {
		// optString with a null default leaves the field null when the key is absent, which
		// isValid reports as invalid.
		certificate = reply.optString(StaticFields.CONFIGURATION_AGENT_REGISTRATION_CERTIFICATE_JSON_FIELD, null);
		certificateAuthority = reply
				.optString(StaticFields.CONFIGURATION_AGENT_REGISTRATION_CERTIFICATE_AUTHORITY_JSON_FIELD, null);
		JSONArray endpoints = reply.optJSONArray(StaticFields.CONFIGURATION_AGENT_REGISTRATION_ENDPOINTS_JSON_ARRAY);
		// A missing endpoints array leaves the list empty rather than failing.
		if (endpoints != null) {
			for (int i = 0; i < endpoints.length(); i++) {
				configurationEndpoints.add(endpoints.getString(i));
			}
		}
	}

	public String getCertificate() {
		return certificate;
	}

	public String getCertificateAuthority() {
		return certificateAuthority;
	}

	public Collection<String> getConfigurationEndpointsWithReplaceFunction(String serialName) {
		List<String> result = new ArrayList<>();
		for (String endpoint : configurationEndpoints) {
			// String.replace swaps every occurrence of JOLLY_SERIAL_NAME, and each call builds a
			// fresh list, so the stored endpoints keep their placeholder.
			result.add(endpoint.replace(StaticFields.JOLLY_SERIAL_NAME, serialName));
		}
		return result;
	}

	public boolean isValid() {
		return certificate != null && certificateAuthority != null && !configurationEndpoints.isEmpty();
	}

	@Override
	public String toString() {
		// Prints only the endpoints; both certificate fields are left out.
		return "RegistrationReply [configurationEndpoints=" + configurationEndpoints + "]";
	}
}

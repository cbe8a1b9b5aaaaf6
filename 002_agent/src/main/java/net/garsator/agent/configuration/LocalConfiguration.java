/*
 * Holds the agent's local settings: its registration identity, its data directory and the subject
 * fields used when building a certificate. Values start from the field defaults and are overridden
 * key by key from a JSON object in the constructor, or later through the setters. Two string
 * fields are templates: the serial name may contain a MAC-address token, and the provider list may
 * contain a serial-name token. The getters resolve these tokens on every call, so the provider
 * getters call getSerialName, which in turn queries the network interfaces. toJson and toString
 * publish the resolved values rather than the stored templates.
 */
package net.garsator.agent.configuration;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.garsator.agent.StaticFields;
import net.garsator.utils.NetworkHelper;

import org.json.JSONObject;

public class LocalConfiguration implements LocalConfigurationInterface {

	private static final Logger logger = Logger.getLogger(LocalConfiguration.class.getName());

	private String countryInCertificate = "Italy";
	private String dataDirectory = "./garsator-data";

	private String dnsInCertificate = "app.agent-vendor.example";

	private String localityInCertificate = "Sampletown";
	private String organizationInCertificate = "Sample Org";
	private boolean refreshRegistrationEveryRun = false;
	private String registrationGroup = "generic";
	/**
	 * Comma-separated list of provider URLs. Each URL may contain the serial-name token, which the
	 * getters replace with the resolved serial name.
	 */
	private String registrationProvider = "https://registry-one.agent-vendor.example/config/<!serial-name!>,https://registry-two.other-vendor.example/config/<!serial-name!>";

	/**
	 * Null until set. While it is still null, the put in toJson leaves the registration-secret key
	 * out, because org.json removes a key whose value is null.
	 */
	private String registrationSecret = null;
	/**
	 * Template for the serial name. The MAC-address token is replaced on each read, so with this
	 * default the serial name is the chosen MAC address itself.
	 */
	private String serialName = "<!mac-address!>";
	private String stateInCertificate = "EU";
	private String unitInCertificate = "IIoT";
	private String uriInCertificate = "https://www.agent-vendor.example";

	private int validityDaysInCertificate = StaticFields.CERTIFICATE_VALIDITY_DAYS;

	public LocalConfiguration() {
		logger.finest("empty LocalConfiguration created");
	}

	/**
	 * Starts from the field defaults and overrides only the keys present in the object; a null
	 * object keeps every default. The refresh flag is the exception: it is always assigned, and
	 * optBoolean yields false when the key is missing, so a config without it switches the flag
	 * off. optInt yields 0 when the validity value can't be read as a number.
	 */
	public LocalConfiguration(JSONObject jsonConfig) {
		if (jsonConfig != null) {
			if (jsonConfig.has("serial-name")) {
				setSerialName(jsonConfig.optString("serial-name"));
			}
			if (jsonConfig.has("registration-group")) {
				setRegistrationGroup(jsonConfig.optString("registration-group"));
			}
			if (jsonConfig.has("registration-provider")) {
				setRegistrationProvider(jsonConfig.optString("registration-provider"));
			}
			if (jsonConfig.has("registration-secret")) {
				setRegistrationSecret(jsonConfig.optString("registration-secret"));
			}
			if (jsonConfig.has("data-directory")) {
				setDataDirectory(jsonConfig.optString("data-directory"));
			}
			if (jsonConfig.has("country-in-certificate")) {
				setCountryInCertificate(jsonConfig.optString("country-in-certificate"));
			}
			if (jsonConfig.has("state-in-certificate")) {
				setStateInCertificate(jsonConfig.optString("state-in-certificate"));
			}
			if (jsonConfig.has("locality-in-certificate")) {
				setLocalityInCertificate(jsonConfig.optString("locality-in-certificate"));
			}
			if (jsonConfig.has("dns-in-certificate")) {
				setDnsInCertificate(jsonConfig.optString("dns-in-certificate"));
			}
			if (jsonConfig.has("uri-in-certificate")) {
				setUriInCertificate(jsonConfig.optString("uri-in-certificate"));
			}
			if (jsonConfig.has("unit-in-certificate")) {
				setUnitInCertificate(jsonConfig.optString("unit-in-certificate"));
			}
			if (jsonConfig.has("organization-in-certificate")) {
				setOrganizationInCertificate(jsonConfig.optString("organization-in-certificate"));
			}
			if (jsonConfig.has("validity-days-in-certificate")) {
				setValidityDaysInCertificate(jsonConfig.optInt("validity-days-in-certificate"));
			}
			setRefreshRegistrationEveryRun(jsonConfig.optBoolean("refresh-registration-every-run"));
		}

	}

	@Override
	public String getCountryInCertificate() {
		return countryInCertificate;
	}

	@Override
	public String getDataDirectory() {
		// Only a leading "~" is replaced. For example, "~/data" becomes "<user.home>/data".
		return dataDirectory.startsWith("~") ? System.getProperty("user.home") + dataDirectory.substring(1)
				: dataDirectory;
	}

	@Override
	public String getDnsInCertificate() {
		return dnsInCertificate;
	}

	@Override
	public String getLocalityInCertificate() {
		return localityInCertificate;
	}

	/**
	 * Picks one MAC address deterministically. The list is sorted and the last, lexicographically
	 * greatest, entry is taken, so the same set of interfaces gives the same result whatever order
	 * they are reported in. A SocketException is only logged, and both a failed lookup and an
	 * empty list yield the fixed placeholder.
	 */
	private String getMacAddress() {
		String resultMac = "xxx-xxx-xxx-xxx";
		List<String> macs = null;
		try {
			macs = NetworkHelper.getAllNetworkMacAddress();
		} catch (SocketException e) {
			logger.info(e.getMessage());
		}
		if (macs != null && !macs.isEmpty()) {
			Collections.sort(macs);
			resultMac = macs.get(macs.size() - 1);
		}
		return resultMac;
	}

	@Override
	public String getOrganizationInCertificate() {
		return organizationInCertificate;
	}

	@Override
	public String getRegistrationGroup() {
		return registrationGroup;
	}

	@Override
	public String getRegistrationProvider() {
		// String.replace swaps every occurrence of the token. A two-URL value therefore comes back
		// as one string with both URLs carrying the serial name.
		return registrationProvider.replace("<!serial-name!>", getSerialName());
	}

	/**
	 * Splits the provider string on commas and resolves the token in each entry. Entries are not
	 * trimmed, so spaces around commas stay in the URLs. A value without a comma gives a
	 * one-element list. getSerialName, and with it the MAC lookup, runs once per entry.
	 */
	@Override
	public Collection<String> getRegistrationProviderCollection() {
		List<String> listReply = new ArrayList<>();
		if (registrationProvider.contains(",")) {
			for (String host : registrationProvider.split(",")) {
				listReply.add(host.replace("<!serial-name!>", getSerialName()));
			}
		} else {
			listReply.add(registrationProvider.replace("<!serial-name!>", getSerialName()));
		}
		return listReply;
	}

	@Override
	public String getRegistrationSecret() {
		return registrationSecret;
	}

	@Override
	public String getSerialName() {
		// Resolved on each call, so a change in the network interfaces shows up in the next read
		// without resetting the field.
		return serialName.replace("<!mac-address!>", getMacAddress());
	}

	@Override
	public String getStateInCertificate() {
		return stateInCertificate;
	}

	@Override
	public String getUnitInCertificate() {
		return unitInCertificate;
	}

	@Override
	public String getUriInCertificate() {
		return uriInCertificate;
	}

	@Override
	public int getValidityDaysInCertificate() {
		return validityDaysInCertificate;
	}

	@Override
	public boolean isRefreshRegistrationEveryRun() {
		return refreshRegistrationEveryRun;
	}

	@Override
	public void setCountryInCertificate(String countryInCertificate) {
		this.countryInCertificate = countryInCertificate;
	}

	@Override
	public void setDataDirectory(String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	@Override
	public void setDnsInCertificate(String dnsInCertificate) {
		this.dnsInCertificate = dnsInCertificate;
	}

	@Override
	public void setLocalityInCertificate(String localityInCertificate) {
		this.localityInCertificate = localityInCertificate;
	}

	@Override
	public void setOrganizationInCertificate(String organizationInCertificate) {
		this.organizationInCertificate = organizationInCertificate;
	}

	@Override
	public void setRefreshRegistrationEveryRun(boolean refreshRegistrationEveryRun) {
		this.refreshRegistrationEveryRun = refreshRegistrationEveryRun;
	}

	@Override
	public void setRegistrationGroup(String registrationGroup) {
		this.registrationGroup = registrationGroup;
	}

	@Override
	public void setRegistrationProvider(String registrationProvider) {
		this.registrationProvider = registrationProvider;
	}

	@Override
	public void setRegistrationSecret(String registrationSecret) {
		this.registrationSecret = registrationSecret;
	}

	@Override
	public void setSerialName(String serialName) {
		this.serialName = serialName;
	}

	@Override
	public void setStateInCertificate(String stateInCertificate) {
		this.stateInCertificate = stateInCertificate;
	}

	@Override
	public void setUnitInCertificate(String unitInCertificate) {
		this.unitInCertificate = unitInCertificate;
	}

	@Override
	public void setUriInCertificate(String uriInCertificate) {
		this.uriInCertificate = uriInCertificate;
	}

	@Override
	public void setValidityDaysInCertificate(int validityDaysInCertificate) {
		this.validityDaysInCertificate = validityDaysInCertificate;
	}

	/**
	 * Writes resolved values: the serial name with the MAC filled in, the providers with the
	 * serial filled in, and the data directory with a leading "~" expanded. Passing this JSON back
	 * to the JSON constructor therefore stores concrete values, and the tokens no longer follow
	 * the interfaces.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonResult = new JSONObject();
		jsonResult.put("serial-name", getSerialName());
		jsonResult.put("registration-group", getRegistrationGroup());
		jsonResult.put("registration-provider", getRegistrationProvider());
		jsonResult.put("registration-secret", getRegistrationSecret());
		jsonResult.put("refresh-registration-every-run", isRefreshRegistrationEveryRun());
		jsonResult.put("data-directory", getDataDirectory());
		jsonResult.put("country-in-certificate", getCountryInCertificate());
		jsonResult.put("state-in-certificate", getStateInCertificate());
		jsonResult.put("locality-in-certificate", getLocalityInCertificate());
		jsonResult.put("dns-in-certificate", getDnsInCertificate());
		jsonResult.put("uri-in-certificate", getUriInCertificate());
		jsonResult.put("unit-in-certificate", getUnitInCertificate());
		jsonResult.put("organization-in-certificate", getOrganizationInCertificate());
		jsonResult.put("validity-days-in-certificate", getValidityDaysInCertificate());
		return jsonResult;
	}

	@Override
	public String toString() {
		// Pretty-prints with an indent of two spaces per level.
		return toJson().toString(2);
	}

}

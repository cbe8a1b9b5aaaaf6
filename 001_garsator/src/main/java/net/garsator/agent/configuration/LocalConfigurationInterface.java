/*
 * Declares the settings an agent keeps locally: how it registers (provider, secret, group, and
 * whether to refresh registration on every run), where its data directory is, and the subject
 * fields, URI, DNS name and validity in days used for its certificate, plus a serial name. Every
 * value has both a getter and a setter, except the provider collection and the JSON form, which
 * are read-only.
 */
package net.garsator.agent.configuration;

import java.util.Collection;

import org.json.JSONObject;

public interface LocalConfigurationInterface {
    public boolean isRefreshRegistrationEveryRun();

    public String getRegistrationProvider();

    public String getRegistrationSecret();

    public String getRegistrationGroup();

    public String getDataDirectory();

    public void setRefreshRegistrationEveryRun(boolean refreshRegistrationEveryRun);

    public void setRegistrationProvider(String registrationProvider);

    public void setRegistrationSecret(String registrationSecret);

    public void setRegistrationGroup(String registrationGroup);

    public void setDataDirectory(String dataDirectory);

    public JSONObject toJson();

    public String getCountryInCertificate();

    public void setCountryInCertificate(String countryInCertificate);

    public String getLocalityInCertificate();

    public void setLocalityInCertificate(String localityInCertificate);

    public String getOrganizationInCertificate();

    public void setOrganizationInCertificate(String organizationInCertificate);

    public String getUnitInCertificate();

    public void setUnitInCertificate(String unitInCertificate);

    public String getStateInCertificate();

    public void setStateInCertificate(String stateInCertificate);

    public String getUriInCertificate();

    public void setUriInCertificate(String uriInCertificate);

    public String getDnsInCertificate();

    public void setDnsInCertificate(String dnsInCertificate);

    public int getValidityDaysInCertificate();

    public void setValidityDaysInCertificate(int validityDaysInCertificate);

    public String getSerialName();

    public void setSerialName(String serialName);

    /**
     * Returns providers as a collection, beside the single string from getRegistrationProvider;
     * how the two relate is left to the implementing class.
     */
    public Collection<String> getRegistrationProviderCollection();
}

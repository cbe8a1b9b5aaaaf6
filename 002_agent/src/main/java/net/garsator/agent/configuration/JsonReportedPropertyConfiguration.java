/*
 * Reads one reported property from its JSON object. The id is required and throws JSONException
 * when missing; the history limit and expiry fall back to defaults. The setters change only this
 * object.
 */
package net.garsator.agent.configuration;

import net.garsator.agent.StaticFields;

import org.json.JSONObject;

/**
 * A reported property of a service, read from its setup-, status-, fault- or
 * destroy-remote-property object.
 */
public class JsonReportedPropertyConfiguration implements ReportedPropertyConfiguration {

	private String id;
	private int maxHistoricalMessages;
	private long timeoutMessagesMs;
	private int limitValueSize;

	public JsonReportedPropertyConfiguration(JSONObject json) {
		id = json.getString(StaticFields.CONFIGURATION_REPORTED_PROPERTIES_PROPERTY_ID_JSON_FIELD);
		// Count of values kept per id; ReportedPropertiesManager drops older values of that id
		// beyond it.
		maxHistoricalMessages = json.optInt(
				StaticFields.CONFIGURATION_REPORTED_PROPERTIES_HISTORICAL_NUMBER_LIMIT_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_REPORTED_PROPERTIES_HISTORICAL_NUMBER_LIMIT_JSON_FIELD);
		// Age in milliseconds after which ReportedPropertiesManager discards a waiting value.
		timeoutMessagesMs = json.optLong(StaticFields.CONFIGURATION_REPORTED_PROPERTIES_MESSAGE_EXPIRE_LIMIT_JSON_FIELD,
				StaticFields.DEFAULT_VALUE_REPORTED_PROPERTIES_MESSAGE_EXPIRE_LIMIT_JSON_FIELD);
		// Zero or less keeps values whole.
		limitValueSize = json.optInt(StaticFields.CONFIGURATION_REPORTED_PROPERTIES_MESSAGE_SIZE_JSON_FIELD, 0);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int getMaxHistoricalMessages() {
		return maxHistoricalMessages;
	}

	@Override
	public void setMaxHistoricalMessages(int maxHistoricalMessages) {
		this.maxHistoricalMessages = maxHistoricalMessages;
	}

	@Override
	public long getTimeoutMessagesMs() {
		return timeoutMessagesMs;
	}

	@Override
	public void setTimeoutMessagesMs(long timeoutMessagesMs) {
		this.timeoutMessagesMs = timeoutMessagesMs;
	}

	@Override
	public int getLimitValueSize() {
		return limitValueSize;
	}

	@Override
	public void setLimitValueSize(int limitValueSize) {
		this.limitValueSize = limitValueSize;
	}
}

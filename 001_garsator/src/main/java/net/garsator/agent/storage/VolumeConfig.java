/*
 * Keeps the volume name read from a configuration JSON object; JSONObject.getString throws
 * JSONException when the field is missing.
 */
package net.garsator.agent.storage;

import net.garsator.agent.StaticFields;

import org.json.JSONObject;

/**
 * A volume of the remote configuration.
 */
public class VolumeConfig {

    private final String volumeName;

    public VolumeConfig(JSONObject json) {
        volumeName = json.getString(StaticFields.CONFIGURATION_VOLUME_NAME_JSON_FIELD);
    }

    public String getVolumeName() {
        return volumeName;
    }
}

package net.garsator.agent.storage;

import net.garsator.agent.StaticFields;

import org.json.JSONObject;

/**
 * A volume of the remote configuration, or of a service where it also has a mount path.
 */
public class VolumeConfig {

    private final String volumeName;
    private final String volumeMountPath;

    public VolumeConfig(JSONObject json) {
        volumeName = json.getString(StaticFields.CONFIGURATION_VOLUME_NAME_JSON_FIELD);
        volumeMountPath = json.optString(StaticFields.CONFIGURATION_VOLUME_MOUNT_PATH_FIELD, null);
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getVolumeMountPath() {
        return volumeMountPath;
    }

    @Override
    public String toString() {
        return volumeName;
    }
}

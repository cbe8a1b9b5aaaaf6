/*
 * Maps the agent's data layout onto folders below the base directory that the running agent
 * reports, creating each folder on demand. Each folder getter returns a folder that exists on
 * return, or throws IOException. The base directory is looked up again on every call.
 */
package net.garsator.agent.storage;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Logger;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.certificate.KeystoreFile;
import net.garsator.agent.controller.AgentControllerApp;

import org.apache.commons.io.FileUtils;

/**
 * The agent's data directory: the keystore, the volume folders, the services' working folders and
 * the logs.
 */
public class StorageManager {

    private static final Logger logger = Logger.getLogger(StorageManager.class.getName());

    private File baseDirectory() {
        return new File(AgentControllerApp.getAgent().getBaseDirectory());
    }

    /**
     * mkdirs also creates missing parents, and an existing folder is returned as is. A plain file
     * at the path makes the call throw, since it is not a directory and mkdirs cannot create it.
     */
    private static File directory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create directory " + directory);
        }
        return directory;
    }

    public KeystoreFile getKeystoreFile() throws IOException {
        // Only the base directory is created here, not the keystore file itself.
        return new KeystoreFile(new File(directory(baseDirectory()), StaticFields.KEYSTORE_FILENAME).getPath());
    }

    public File getVolumeDirectory(String volumeName) throws IOException {
        // Example: volume data gives the folder data inside the volumes folder of the base
        // directory.
        return directory(new File(new File(baseDirectory(), StaticFields.DIRECTORY_VOLUMES), volumeName));
    }

    public File getServiceDirectory(String configCheckSum) throws IOException {
        return directory(new File(new File(baseDirectory(), StaticFields.DIRECTORY_SERVICES), configCheckSum));
    }

    public File getLogDirectory() throws IOException {
        return directory(new File(baseDirectory(), StaticFields.DIRECTORY_LOGS));
    }

    /**
     * Creates the folders of the data directory and one for each volume; null gives only the
     * former.
     */
    public void updateVolumes(Collection<VolumeConfig> volumes) throws IOException {
        // Creates the volumes and services folders and, through getLogDirectory, the logs folder.
        directory(new File(baseDirectory(), StaticFields.DIRECTORY_VOLUMES));
        directory(new File(baseDirectory(), StaticFields.DIRECTORY_SERVICES));
        getLogDirectory();
        if (volumes != null) {
            for (VolumeConfig volume : volumes) {
                // Calling getVolumeDirectory is what creates each volume's folder; the log line
                // only records it.
                logger.fine("volume " + getVolumeDirectory(volume.getVolumeName()));
            }
        }
    }

    /**
     * Deletes the whole data directory.
     */
    public void wipeAll() throws IOException {
        // Deletes the base directory with all its content; later getters recreate folders as they
        // are needed.
        FileUtils.deleteDirectory(baseDirectory());
    }
}

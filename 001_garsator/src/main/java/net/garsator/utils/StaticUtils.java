package net.garsator.utils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import net.garsator.agent.StaticFields;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/**
 * Static helpers shared by the agent.
 */
public class StaticUtils {

    private static final Logger logger = Logger.getLogger(StaticUtils.class.getName());

    private StaticUtils() {
    }

    /**
     * Sets the java.util.logging root logger and its handlers to the named level; a name that is
     * not a level throws IllegalArgumentException.
     */
    public static void changeLogLevel(String levelName) {
        Level level = Level.parse(levelName.toUpperCase());
        Logger root = LogManager.getLogManager().getLogger("");
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(level);
        }
        logger.fine("log level set to " + level);
    }

    /**
     * The protocol of url with its "://", as "https://" for "https://h/x"; an empty string when it
     * has none.
     */
    public static String getProtoInUrl(String url) {
        int index = url == null ? -1 : url.indexOf("://");
        return index < 0 ? "" : url.substring(0, index + 3).toLowerCase();
    }

    /**
     * Instantiates every class under basePackage that carries annotation and is a type; each
     * protocol of the annotation's value maps to its instance.
     */
    public static <T> Map<String, T> findAllProvider(Class<? extends Annotation> annotation, Class<T> type,
            String basePackage) throws IOException {
        Map<String, T> providers = new HashMap<>();
        try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo()
                .acceptPackages(basePackage).scan()) {
            for (ClassInfo classInfo : scan.getClassesWithAnnotation(annotation.getName())) {
                Class<?> found = classInfo.loadClass();
                if (!type.isAssignableFrom(found)) {
                    logger.warning(found.getName() + " is not a " + type.getName());
                    continue;
                }
                T instance = type.cast(found.getDeclaredConstructor().newInstance());
                Annotation marker = found.getAnnotation(annotation);
                for (String protocol : (String[]) annotation.getMethod("value").invoke(marker)) {
                    providers.put(protocol, instance);
                    logger.fine("provider " + found.getName() + " for " + protocol);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("provider scan failed for " + annotation.getName(), e);
        }
        return providers;
    }

    /**
     * The hex HASH_ALGORITHM digest of data, as the checksums of configurations and jars.
     */
    public static String checksum(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(StaticFields.HASH_ALGORITHM).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

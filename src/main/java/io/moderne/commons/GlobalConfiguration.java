package io.moderne.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Settings of this mod-java build: its version, and the resources shipped in its jar.
 */
public final class GlobalConfiguration {
    private static final GlobalConfiguration INSTANCE = new GlobalConfiguration();

    private final Properties properties = new Properties();

    private GlobalConfiguration() {
        try (InputStream is = getClass().getResourceAsStream("/mod-java.properties")) {
            properties.load(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static GlobalConfiguration getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    /**
     * Copies the classpath resource to a temporary file, so that programs outside this JVM can
     * read it.
     */
    public Path getResource(String name) {
        try (InputStream is = getClass().getResourceAsStream("/" + name)) {
            if (is == null) {
                throw new IllegalArgumentException("No resource " + name);
            }
            Path path = Files.createTempDirectory("mod-java").resolve(name);
            Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
            path.toFile().deleteOnExit();
            path.getParent().toFile().deleteOnExit();
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

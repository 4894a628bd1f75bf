package org.braledex.openam.upgrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Guice;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;

/**
 * Builds a configuration store in a temporary home folder, runs steps on it the way the program joins them, and
 * reads the store back.
 */
public final class StoreFixture {

    private StoreFixture() {
    }

    /**
     * Makes the folder the home folder, with this config.json (single quotes stand for double quotes) and no
     * service schemas.
     */
    public static void store(Path home, String configJson) {
        try {
            Files.createDirectories(home.resolve("services"));
            try (Stream<Path> schemas = Files.list(home.resolve("services"))) {
                for (Path schema : schemas.toList()) {
                    Files.delete(schema);
                }
            }
            Files.writeString(home.resolve("config.json"), configJson.replace('\'', '"'));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        AMHomeDirectoryService.setHomeDirectory(home);
    }

    /**
     * Writes services/NAME.xml with this content inside its Schema element.
     */
    public static void schema(String serviceName, String schemaContent) {
        String xml = "<ServicesConfiguration><Service name=\"" + serviceName + "\" version=\"1.0\"><Schema>"
                + schemaContent + "</Schema></Service></ServicesConfiguration>";
        try {
            Files.writeString(schemaFile(serviceName), xml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An AttributeSchema element with these default values.
     */
    public static String attribute(String name, String... defaults) {
        StringBuilder xml = new StringBuilder("<AttributeSchema name=\"" + name + "\" type=\"list\"><DefaultValues>");
        for (String value : defaults) {
            xml.append("<Value>").append(value).append("</Value>");
        }
        return xml.append("</DefaultValues></AttributeSchema>").toString();
    }

    public static String schemaXml(String serviceName) throws IOException {
        return Files.readString(schemaFile(serviceName));
    }

    public static JsonNode config() {
        return ConfigStore.read();
    }

    public static Set<String> values(JsonNode array) {
        Set<String> values = new TreeSet<>();
        array.forEach(value -> values.add(value.asText()));
        return values;
    }

    /**
     * Creates the step through the injector and initializes it.
     */
    public static <T extends AbstractUpgradeStep> T initialized(Class<T> stepClass) throws UpgradeException {
        T step = Guice.createInjector(new UpgradeGuiceModule()).getInstance(stepClass);
        step.initialize();
        return step;
    }

    /**
     * Creates and initializes the step, checks that it applies, and performs it.
     */
    public static <T extends AbstractUpgradeStep> T upgraded(Class<T> stepClass) throws UpgradeException {
        T step = initialized(stepClass);
        assertTrue(step.isApplicable(), stepClass.getSimpleName() + " should apply");
        step.perform();
        return step;
    }

    private static Path schemaFile(String serviceName) {
        return AMHomeDirectoryService.getHomeDirectory().resolve("services").resolve(serviceName + ".xml");
    }
}

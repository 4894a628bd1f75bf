package org.braledex.openam.upgrade;

import static org.braledex.openam.upgrade.steps.AbstractUpgradeStep.BUNDLE;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.reflect.ClassPath;
import com.google.inject.Guice;
import com.google.inject.Injector;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;

/**
 * The start of the upgrade: finds the upgrade steps, runs the applicable ones in order and prints their reports.
 */
public final class UpgradeServices {

    static final String STEPS_PACKAGE = "org.braledex.openam.upgrade.steps";
    private static final String LF = System.lineSeparator();

    private UpgradeServices() {
    }

    /**
     * Upgrades the configuration store in the home folder given as the one argument.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: UpgradeServices <home folder>");
            System.exit(2);
        }
        AMHomeDirectoryService.setHomeDirectory(Paths.get(args[0]));
        System.exit(upgrade(findStepClasses()));
    }

    /**
     * Every non-abstract class in the steps package and below that carries {@link UpgradeStepInfo}.
     */
    static List<Class<? extends AbstractUpgradeStep>> findStepClasses() throws IOException {
        List<Class<? extends AbstractUpgradeStep>> steps = new ArrayList<>();
        for (ClassPath.ClassInfo info : ClassPath.from(UpgradeServices.class.getClassLoader())
                .getTopLevelClassesRecursive(STEPS_PACKAGE)) {
            Class<?> type = info.load();
            if (type.isAnnotationPresent(UpgradeStepInfo.class) && !Modifier.isAbstract(type.getModifiers())) {
                steps.add(type.asSubclass(AbstractUpgradeStep.class));
            }
        }
        return steps;
    }

    /**
     * Orders the steps by name, then moves each after the steps named in its dependsOn; names that are not among
     * the steps are ignored.
     */
    static List<Class<? extends AbstractUpgradeStep>> order(Collection<Class<? extends AbstractUpgradeStep>> steps) {
        Map<String, Class<? extends AbstractUpgradeStep>> byName = new LinkedHashMap<>();
        steps.stream().sorted(Comparator.comparing(Class::getName)).forEach(step -> byName.put(step.getName(), step));
        Set<Class<? extends AbstractUpgradeStep>> ordered = new LinkedHashSet<>();
        Set<Class<?>> visiting = new LinkedHashSet<>();
        byName.values().forEach(step -> visit(step, byName, visiting, ordered));
        return new ArrayList<>(ordered);
    }

    private static void visit(Class<? extends AbstractUpgradeStep> step,
            Map<String, Class<? extends AbstractUpgradeStep>> byName, Set<Class<?>> visiting,
            Set<Class<? extends AbstractUpgradeStep>> ordered) {
        if (ordered.contains(step) || !visiting.add(step)) {
            return;
        }
        for (String dependency : step.getAnnotation(UpgradeStepInfo.class).dependsOn()) {
            if (byName.containsKey(dependency)) {
                visit(byName.get(dependency), byName, visiting, ordered);
            }
        }
        ordered.add(step);
    }

    /**
     * Creates the steps through the injector, initializes them all, prints the short reports of the applicable
     * ones, performs those in order and prints their detailed reports.
     *
     * @return 0 when every step went through, 1 when a step threw {@link UpgradeException}.
     */
    static int upgrade(Collection<Class<? extends AbstractUpgradeStep>> stepClasses) {
        Injector injector = Guice.createInjector(new UpgradeGuiceModule());
        List<AbstractUpgradeStep> applicable = new ArrayList<>();
        try {
            List<AbstractUpgradeStep> steps = new ArrayList<>();
            for (Class<? extends AbstractUpgradeStep> stepClass : order(stepClasses)) {
                steps.add(injector.getInstance(stepClass));
            }
            for (AbstractUpgradeStep step : steps) {
                step.initialize();
            }
            for (AbstractUpgradeStep step : steps) {
                if (step.isApplicable()) {
                    applicable.add(step);
                }
            }
            if (applicable.isEmpty()) {
                System.out.println(BUNDLE.getString("upgrade.nothing"));
                return 0;
            }
            System.out.println(BUNDLE.getString("upgrade.short.report"));
            applicable.forEach(step -> System.out.print(step.getShortReport(LF)));
            System.out.println();
            for (AbstractUpgradeStep step : applicable) {
                step.perform();
            }
        } catch (UpgradeException e) {
            System.out.println();
            System.err.println(BUNDLE.getString("upgrade.error") + " " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
        System.out.println();
        System.out.println(BUNDLE.getString("upgrade.detailed.report"));
        applicable.forEach(step -> System.out.print(step.getDetailedReport(LF) + LF));
        return 0;
    }

    /**
     * Replaces each tag in the content with its value, literally; %LF% is replaced last.
     */
    public static String tagSwap(Map<String, String> tags, String content) {
        String result = content;
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            if (!"%LF%".equals(tag.getKey())) {
                result = result.replace(tag.getKey(), tag.getValue());
            }
        }
        String lineFeed = tags.get("%LF%");
        return lineFeed == null ? result : result.replace("%LF%", lineFeed);
    }

    /**
     * The bundle text of the key with its tags replaced (see {@link #tagSwap(Map, String)}).
     */
    public static String tagSwapReport(Map<String, String> tags, String bundleKey) {
        return tagSwap(tags, BUNDLE.getString(bundleKey));
    }
}

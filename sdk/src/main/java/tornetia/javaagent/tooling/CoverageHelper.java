/*
 * Builds a table, for each application class, from each JaCoCo probe to the source lines that
 * probe covers. It walks class-file directories and analyzes every class once per probe, with only
 * that probe set. The finished table replaces probesToLineNumbersMap in a single assignment, so
 * readers see either null or the complete map. sourceFiles is filled along the way. Probes are
 * counted with JaCoCo's own probe adapter, so the ids match the ones JaCoCo assigns.
 */
package tornetia.javaagent.tooling;

import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.util.CommonMethods;
import tornetia.org.jacoco.core.analysis.Analyzer;
import tornetia.org.jacoco.core.analysis.CoverageBuilder;
import tornetia.org.jacoco.core.analysis.IClassCoverage;
import tornetia.org.jacoco.core.analysis.ICounter;
import tornetia.org.jacoco.core.data.ExecutionData;
import tornetia.org.jacoco.core.data.ExecutionDataStore;
import tornetia.org.jacoco.core.internal.data.CRC64;
import tornetia.org.jacoco.core.internal.flow.ClassProbesAdapter;
import tornetia.org.jacoco.core.internal.flow.ClassProbesVisitor;
import tornetia.org.jacoco.core.internal.flow.MethodProbesVisitor;
import tornetia.org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The source lines of each probe, in JaCoCo's own probe numbering, of the application's classes.
 */
public class CoverageHelper {
    /**
     * JVM class name (com/example/Foo) to probe id to the source lines that probe covers. Null
     * until build has run; ProbeUpdationListener looks it up again while it is null.
     */
    public static volatile HashMap<String, HashMap<Integer, Set<Integer>>> probesToLineNumbersMap = null;

    /**
     * JVM class name to its source file as package path and file name (com/example/Foo.java).
     */
    public static final HashMap<String, String> sourceFiles = new HashMap<>();

    /**
     * Maps every class file under the colon-separated locations, relative ones against the git
     * project root.
     */
    public static void build(String classFilesLocations) {
        HashMap<String, HashMap<Integer, Set<Integer>>> map = new HashMap<>();
        String gitProjectRoot = CommonMethods.getGitProjectRoot();
        for (String location : classFilesLocations.split(":")) {
            // Relative locations are resolved against the git root: target/classes under /repo
            // becomes /repo/target/classes. Absolute locations are used as given.
            File folder = new File(location).isAbsolute() ? new File(location) : new File(gitProjectRoot, location);
            List<Path> classFiles;
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                classFiles = paths.filter(path -> path.toString().endsWith(".class")).collect(Collectors.toList());
            } catch (IOException e) {
                // An unreadable location is logged and skipped, and the remaining locations are
                // still mapped.
                SdkLogger.err("Could not read class files under " + folder + ": " + e);
                continue;
            }
            for (Path classFile : classFiles) {
                try {
                    mapClass(Files.readAllBytes(classFile), map);
                } catch (Exception e) {
                    // A class that fails to parse or analyze is left out of the map; the other
                    // classes are unaffected.
                    SdkLogger.err("Could not map probes of " + classFile + ": " + e);
                }
            }
        }
        // Published only after every location is done. The volatile write makes the complete map
        // visible to other threads.
        probesToLineNumbersMap = map;
    }

    private static void mapClass(byte[] classBytes, HashMap<String, HashMap<Integer, Set<Integer>>> map) throws IOException {
        ClassReader reader = new ClassReader(classBytes);
        int probeCount = countProbes(reader);
        // JaCoCo's analyzer matches execution data to a class by this CRC64 id, so it has to be
        // computed from the same bytes that are analyzed.
        long classId = CRC64.classId(classBytes);
        HashMap<Integer, Set<Integer>> linesByProbe = new HashMap<>();
        // Runs one analysis per probe, so a class with n probes is analyzed n times. For example,
        // probe 2 of 5 runs with {false,false,true,false,false}, and the lines reported as covered
        // are the ones that probe alone reaches.
        for (int probeId = 0; probeId < probeCount; probeId++) {
            boolean[] probes = new boolean[probeCount];
            probes[probeId] = true;
            ExecutionDataStore store = new ExecutionDataStore();
            store.put(new ExecutionData(classId, reader.getClassName(), probes));
            CoverageBuilder coverage = new CoverageBuilder();
            new Analyzer(store, coverage).analyzeClass(classBytes, reader.getClassName());
            Set<Integer> lines = new TreeSet<>();
            for (IClassCoverage classCoverage : coverage.getClasses()) {
                // The line > 0 check ends the loop at once for a class without line information,
                // where getFirstLine returns -1.
                for (int line = classCoverage.getFirstLine(); line > 0 && line <= classCoverage.getLastLine(); line++) {
                    int status = classCoverage.getLine(line).getStatus();
                    // Partly covered lines count as well, because a single probe often reaches
                    // only some branches of a line.
                    if (status == ICounter.FULLY_COVERED || status == ICounter.PARTLY_COVERED) {
                        lines.add(line);
                    }
                }
                if (classCoverage.getSourceFileName() != null) {
                    String packagePath = classCoverage.getPackageName();
                    // The same value is rewritten on every pass. A class in the default package
                    // gets only its file name, for example Foo.java.
                    sourceFiles.put(reader.getClassName(), (packagePath.isEmpty() ? "" : packagePath + "/") + classCoverage.getSourceFileName());
                }
            }
            linesByProbe.put(probeId, lines);
        }
        // A class with zero probes still gets an entry, holding an empty map.
        map.put(reader.getClassName(), linesByProbe);
    }

    private static int countProbes(ClassReader reader) {
        int[] count = {0};
        // Returning null for every method skips the method bodies, while the adapter still reports
        // the class's total probe count through visitTotalProbeCount.
        reader.accept(new ClassProbesAdapter(new ClassProbesVisitor() {
            @Override
            public MethodProbesVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return null;
            }

            @Override
            public void visitTotalProbeCount(int total) {
                count[0] = total;
            }
        }, false), 0);
        return count[0];
    }
}

/*
 * Builds a jar holding lib/sdk.jar and checks AgentJar.extractNestedJar. It must copy the entry's
 * bytes to a file, and throw IOException for an entry that is not there. It must also throw
 * IllegalArgumentException for a plain file URL with no nested entry.
 */
package tornetia.javaagent.bootstrap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentJarTest {

    @Test
    void extractsNestedJarAndRejectsOthers(@TempDir File dir) throws Exception {
        // Arbitrary bytes: the check is a byte-for-byte copy, not that the entry is a valid jar.
        byte[] inner = {1, 2, 3, 4};
        File outer = new File(dir, "app.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(outer))) {
            out.putNextEntry(new JarEntry("lib/sdk.jar"));
            out.write(inner);
            out.closeEntry();
        }

        // The jar:file:<path>!/<entry> URL form names both the outer file and the entry inside it.
        File extracted = AgentJar.extractNestedJar(new URL("jar:file:" + outer.getAbsolutePath() + "!/lib/sdk.jar"));
        assertArrayEquals(inner, Files.readAllBytes(extracted.toPath()));

        assertThrows(java.io.IOException.class, () -> AgentJar.extractNestedJar(outer.getAbsolutePath(), "lib/missing.jar"));
        assertThrows(IllegalArgumentException.class, () -> AgentJar.extractNestedJar(outer.toURI().toURL()));
    }
}

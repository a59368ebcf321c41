/*
 * runGitCommand must return UNKNOWN when git runs outside a work tree, and when a command prints
 * output before exiting with status 1.
 */
package tornetia.javaagent.bootstrap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GitInfoTest {

    @Test
    void aFailingCommandGivesUnknownNotItsErrorMessage(@TempDir Path notAWorkTree) {
        assertEquals("UNKNOWN", GitInfo.runGitCommand("git -C '" + notAWorkTree + "' rev-parse HEAD"));
        assertEquals("UNKNOWN", GitInfo.runGitCommand("echo partial; exit 1"));
    }
}

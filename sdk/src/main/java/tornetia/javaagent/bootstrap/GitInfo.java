/*
 * Resolves a git-derived value, such as a commit hash or branch name. It reads an environment
 * variable first, and otherwise runs a shell command and keeps the first trimmed line of its
 * output. getOrFallback judges the variable's value, and runGitCommand runs the command through
 * the shell that buildCommand picks. No path throws; every failure gives "UNKNOWN".
 */
package tornetia.javaagent.bootstrap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class GitInfo {

    /**
     * This is the length of a full hexadecimal SHA-1 commit hash, so shorter HT_COMMIT_ID values
     * count as abbreviated.
     */
    private static final int COMMIT_HASH_LENGTH = 40;
    private static final HtLogger logger = HtLogger.getLogger("git-info");

    public static String getOrFallback(String envVar, String gitCommand) {
        String value = System.getenv(envVar);

        boolean isCommitVar = "HT_COMMIT_ID".equals(envVar);
        boolean isBranchVar = "HT_BRANCH_NAME".equals(envVar);

        // A value containing "unknown" in any case, such as an earlier "UNKNOWN" result, counts as
        // absent.
        boolean isValidPresent = value != null && !value.isBlank() && !value.toLowerCase().contains("unknown");

        if (isValidPresent) {
            if (isCommitVar) {
                // For example, a 7-character "a1b2c3d" falls through to the git command, while any
                // valid value of another variable is returned as is.
                if (value.length() >= COMMIT_HASH_LENGTH) {
                    return value;
                } else {
                    System.out.println("[HT-AGENT] Warning: Complete commit hash not found in " + envVar + " env variable. Value found: " + value + ". Fetching commit hash from git command.");
                }
            } else {
                return value;
            }
        } else {
            if (isBranchVar) {
                logger.debug("[HT-AGENT] Info: " + envVar + " not found or invalid. Fetching branch name from git command.");
            } else if (isCommitVar) {
                logger.debug("[HT-AGENT] Info: " + envVar + " not found or invalid. Fetching commit hash from git command.");
            }
        }

        return runGitCommand(gitCommand);
    }

    public static String runGitCommand(String command) {
        try {
            List<String> commandList = buildCommand(command);
            ProcessBuilder builder = new ProcessBuilder(commandList);
            // With stderr discarded, only stdout has to be read for the process to finish.
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);

            Process process = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Only the first line of stdout is used, trimmed, and only when the command succeeds.
                String output = reader.readLine();
                if (process.waitFor() == 0 && output != null && !output.trim().isEmpty()) {
                    return output.trim();
                }
            }
        } catch (Exception ignored) {
        }

        // Any exception, failing exit status, empty output or no output gives the literal "UNKNOWN".
        return "UNKNOWN";
    }

    private static List<String> buildCommand(String command) {
        String os = System.getProperty("os.name").toLowerCase();

        // Windows runs the string through cmd /c and other systems through sh -c, so the command
        // may use shell syntax such as pipes.
        if (os.contains("win")) {
            return Arrays.asList("cmd", "/c", command);
        } else {
            return Arrays.asList("sh", "-c", command);
        }
    }
}

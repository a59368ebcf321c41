package tornetia.javaagent.bootstrap.util;

import tornetia.javaagent.bootstrap.GitInfo;

import java.io.File;

public class CommonMethods {
    /**
     * The working directory does not change, so git is asked once.
     */
    private static volatile String gitProjectRoot;

    /**
     * The git top level of the working directory, or the working directory when git gives none.
     */
    public static String getGitProjectRoot() {
        if (gitProjectRoot == null) {
            String root = GitInfo.runGitCommand("git rev-parse --show-toplevel");
            gitProjectRoot = new File(root).isDirectory() ? root : System.getProperty("user.dir");
        }
        return gitProjectRoot;
    }
}

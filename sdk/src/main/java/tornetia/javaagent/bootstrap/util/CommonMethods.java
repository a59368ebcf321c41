package tornetia.javaagent.bootstrap.util;

import tornetia.javaagent.bootstrap.GitInfo;

import java.io.File;

public class CommonMethods {

    /**
     * The git top level of the working directory, or the working directory when git gives none.
     */
    public static String getGitProjectRoot() {
        String root = GitInfo.runGitCommand("git rev-parse --show-toplevel");
        if (new File(root).isDirectory()) {
            return root;
        }
        return System.getProperty("user.dir");
    }
}

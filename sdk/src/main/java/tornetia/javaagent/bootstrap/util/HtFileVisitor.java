package tornetia.javaagent.bootstrap.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches every regular file under the visited trees by file name, so that coverage can find a
 * source file's path later.
 */
public class HtFileVisitor extends SimpleFileVisitor<Path> {
    public static final Map<String, List<Path>> filesByName = new ConcurrentHashMap<>();

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (attrs.isRegularFile()) {
            List<Path> paths = filesByName.computeIfAbsent(file.getFileName().toString(), name -> new CopyOnWriteArrayList<>());
            Path absolute = file.toAbsolutePath().normalize();
            if (!paths.contains(absolute)) {
                paths.add(absolute);
            }
        }
        return FileVisitResult.CONTINUE;
    }
}

/*
 * Stand-in for the DITA Open Toolkit 1.x class of the same name, which a DITA-OT installation
 * supplies. Only the members that the tasks call are here.
 */
package org.dita.dost.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Path helpers for the files of a DITA build. Paths may carry a "#fragment".
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @param path file path
     * @return whether the path names a map
     */
    public static boolean isDITAMapFile(String path) {
        return withoutFragment(path).toLowerCase().endsWith(".ditamap");
    }

    /**
     * @param path file path
     * @return whether the path names a topic or a map
     */
    public static boolean isDITAFile(String path) {
        String lower = withoutFragment(path).toLowerCase();
        return lower.endsWith(".dita") || lower.endsWith(".xml") || isDITAMapFile(lower);
    }

    /**
     * @param path file path
     * @return whether the path is absolute, from the root or a drive letter
     */
    public static boolean isAbsolutePath(String path) {
        return path.startsWith("/") || path.startsWith("\\")
                || (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)));
    }

    /**
     * @param path file path
     * @return whether the file is there
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Resolve a reference against a directory.
     * @param dir base directory
     * @param relPath reference, may carry a fragment
     * @return the resolved path with '/' separators and the fragment kept
     */
    public static String resolveTopic(String dir, String relPath) {
        String path = withoutFragment(relPath);
        String fragment = relPath.substring(path.length());
        if (dir != null && !isAbsolutePath(path)) {
            path = dir + "/" + path;
        }
        String root = path.startsWith("/") || path.startsWith("\\") ? "/" : "";
        return root + String.join("/", segments(path)) + fragment;
    }

    /**
     * Path of a target relative to the folder of a base file.
     * @param baseFile file the path is taken from
     * @param target target file, may carry a fragment
     * @return relative path with '/' separators and the fragment kept
     */
    public static String getRelativePathFromMap(String baseFile, String target) {
        String path = withoutFragment(target);
        String fragment = target.substring(path.length());
        List<String> from = segments(baseFile);
        from.remove(from.size() - 1);
        List<String> to = segments(path);
        int common = 0;
        while (common < from.size() && common < to.size() - 1 && from.get(common).equals(to.get(common))) {
            common++;
        }
        StringBuilder rel = new StringBuilder();
        for (int i = common; i < from.size(); i++) {
            rel.append("../");
        }
        rel.append(String.join("/", to.subList(common, to.size())));
        return rel + fragment;
    }

    private static String withoutFragment(String path) {
        int sharp = path.indexOf('#');
        return sharp == -1 ? path : path.substring(0, sharp);
    }

    /** The path's names, with "." and ".." folded. */
    private static List<String> segments(String path) {
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("[/\\\\]")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
                parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        return parts;
    }
}

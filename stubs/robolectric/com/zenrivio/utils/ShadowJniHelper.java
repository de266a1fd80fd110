// Stand-in for the native helper library "jnihelper" (a Robolectric shadow of JniHelper's file natives getFileStat and resolveSymLink, test sources only): reads the file system through java.nio.
// The phone's file system is the root, the JVM's temporary folder (where Robolectric keeps the app's data and storage) and the folders above it; the rest of this machine is not on the phone.
package com.zenrivio.utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

@Implements(value = JniHelper.class, isInAndroidSdk = false)
public class ShadowJniHelper {

    /**
     * The path itself is examined (a link is not followed); null when it does not exist.
     */
    @Implementation
    protected static FileStat getFileStat(String path) {
        try {
            Path p = Paths.get(path);
            if (!onPhone(p)) {
                return null;
            }
            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            int type = attrs.isSymbolicLink() ? FileStat.FT_LNK : attrs.isDirectory() ? FileStat.FT_DIR
                    : attrs.isRegularFile() ? FileStat.FT_REG : FileStat.FT_OTH;
            int perm = (Files.isReadable(p) ? FileStat.PERM_READ : 0) | (Files.isWritable(p) ? FileStat.PERM_WRITE : 0)
                    | (Files.isExecutable(p) ? FileStat.PERM_EXE : 0);
            return new FileStat(type, perm);
        } catch (IOException | InvalidPathException e) {
            return null;
        }
    }

    /**
     * One step: a link gives its target (a relative one taken from the link's folder), any other
     * existing path gives itself; null when the path does not exist.
     */
    @Implementation
    protected static String resolveSymLink(String path) {
        try {
            Path p = Paths.get(path);
            if (Files.isSymbolicLink(p)) {
                return p.resolveSibling(Files.readSymbolicLink(p)).toString();
            }
            return Files.exists(p, LinkOption.NOFOLLOW_LINKS) ? path : null;
        } catch (IOException | InvalidPathException e) {
            return null;
        }
    }

    private static boolean onPhone(Path p) {
        Path phone = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
        Path q = p.toAbsolutePath().normalize();
        return q.startsWith(phone) || phone.startsWith(q);
    }
}

/*
 * Java face of the stand-in for the native program that calls Controller.setUpNative
 * (native_caller.c beside it): it loads the library, hands out a handle and reports what arrived
 * at it through Utils.send3dfData.
 */
package nativecaller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NativeCaller {
    static {
        // A library loads in one class loader only, and each Robolectric sandbox has its own:
        // each loads a copy. The build gives the library's path (see pom.xml).
        try {
            Path copy = Files.createTempFile("nativecaller", ".so");
            copy.toFile().deleteOnExit();
            Files.copy(Paths.get(System.getProperty("nativecaller.lib")), copy, StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.toString());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static native long newHandle();

    public static native int count(long handle);

    public static native byte[] lastPacket(long handle);
}

/*
 * Checks that NetbeansPlatformLauncherClassLoader defines classes found in its own URLs itself,
 * returns the same Class on a repeat request, and otherwise falls back to the system class loader.
 */
package hec.netbeans.launcher;

import static org.junit.Assert.*;

import java.net.URL;
import org.junit.Test;

public class NetbeansPlatformLauncherClassLoaderTest {

    @Test
    public void loadsOwnUrlsFirstThenSystemClassLoaderAndCaches() throws Exception {
        URL testClasses = ExampleLauncher.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is null; the test-classes directory is the only URL.
        NetbeansPlatformLauncherClassLoader loader = new NetbeansPlatformLauncherClassLoader(new URL[]{testClasses}, null);

        Class<?> example = loader.loadClass(ExampleLauncher.class.getName());
        assertSame(loader, example.getClassLoader());
        assertSame(example, loader.loadClass(ExampleLauncher.class.getName()));
        // This class is outside the test-classes URL, so the system loader's copy comes back.
        assertSame(NetbeansPlatformLauncher.class, loader.loadClass(NetbeansPlatformLauncher.class.getName()));
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("hec.netbeans.launcher.NoSuchClass"));
    }
}

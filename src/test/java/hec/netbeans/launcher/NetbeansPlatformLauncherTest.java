/*
 * Tests buildClasspathUrls on a fake NetBeans tree, covering the order of platform, locale, JDK
 * and URL class path entries. They also cover the IOException when platform/lib/locale is missing,
 * and the logged failure when startNetbeansPlatform runs against a directory with no platform/lib.
 */
package hec.netbeans.launcher;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetbeansPlatformLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the file URL that buildClasspathUrls is expected to produce for a file in dir.
     */
    private static URL url(File dir, String name) throws IOException {
        return new File(dir, name).toURI().toURL();
    }

    @Test
    public void buildClasspathUrlsListsPlatformJarsThenJdkJarsThenUrlClassPath() throws Exception {
        File netbeans = tmp.newFolder("netbeans");
        File lib = new File(netbeans, "platform/lib");
        File locale = new File(lib, "locale");
        assertTrue(locale.mkdirs());
        // Only .jar and .zip files are expected back; notes.txt and the locale directory itself
        // are not.
        for (String name : new String[]{"a.jar", "b.zip", "notes.txt"}) {
            assertTrue(new File(lib, name).createNewFile());
        }
        // Compared as a set because the order of the two lib jars is not fixed.
        HashSet<URL> libUrls = new HashSet<>(asList(url(lib, "a.jar"), url(lib, "b.zip")));
        File extra = tmp.newFolder("extra");
        // dt.jar and tools.jar under java.home/lib are expected whether or not those files exist.
        File jdk = new File(System.getProperty("java.home"));

        // An empty locale directory adds nothing.
        List<URL> urls = asList(new ExampleLauncher(netbeans.getPath(), "user", "") {
            @Override
            protected String getURLClassPath() {
                return new File(extra, "d.jar") + File.pathSeparator + new File(extra, "e.jar");
            }
        }.buildClasspathUrls());
        assertEquals(libUrls, new HashSet<>(urls.subList(0, 2)));
        // After the lib jars come the JDK jars, then the URL class path entries in the order
        // given.
        assertEquals(asList(url(jdk, "lib/dt.jar"), url(jdk, "lib/tools.jar"), url(extra, "d.jar"), url(extra, "e.jar")),
                urls.subList(2, urls.size()));

        // No JDK directory and no URL class path add nothing.
        assertTrue(new File(locale, "c.jar").createNewFile());
        // An empty JDK directory drops both JDK jars.
        ExampleLauncher noJdk = new ExampleLauncher(netbeans.getPath(), "user", "") {
            @Override
            protected String getJdkDir() {
                return "";
            }
        };
        urls = asList(noJdk.buildClasspathUrls());
        assertEquals(libUrls, new HashSet<>(urls.subList(0, 2)));
        // Jars in platform/lib/locale come right after the lib jars.
        assertEquals(asList(url(locale, "c.jar")), urls.subList(2, urls.size()));

        assertTrue(new File(locale, "c.jar").delete() && locale.delete());
        // With the locale directory gone, buildClasspathUrls throws IOException.
        assertThrows(IOException.class, noJdk::buildClasspathUrls);
    }

    /**
     * An empty NetBeans directory has no platform/lib, so the launch should fail, log at SEVERE
     * and skip the post-main hook.
     */
    @Test
    public void launchWithoutPlatformLibLogsAndSkipsPostMain() throws Exception {
        CountDownLatch severe = new CountDownLatch(1);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Matches both the level and the exact message text.
                if (record.getLevel() == Level.SEVERE && "Exception thrown in launching Netbeans Main".equals(record.getMessage())) {
                    severe.countDown();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Listens on the launcher class's logger, where the failure is logged.
        Logger.getLogger(NetbeansPlatformLauncher.class.getName()).addHandler(handler);
        AtomicBoolean postMain = new AtomicBoolean();
        new ExampleLauncher(tmp.newFolder("netbeans").getPath(), tmp.newFolder("user").getPath(), "") {
            @Override
            protected void runPostNetbeansMain() {
                postMain.set(true);
            }
        }.startNetbeansPlatform();

        // Waits up to 30 seconds because the failure may be logged on another thread after
        // startNetbeansPlatform returns.
        assertTrue(severe.await(30, SECONDS));
        // Checked only after the SEVERE record arrived, so a failed launch never reached the hook.
        assertFalse(postMain.get());
    }
}

/*
 * Launches the NetBeans Platform in this JVM through an ExampleLauncher subclass whose post-main
 * hook records its thread and thread group and releases a latch. The test then checks that thread,
 * the loader split and the netbeans.* system properties. A second test starts a child JVM on
 * ExampleLauncher.main and reads its merged output until the post-main line appears.
 */
package hec.netbeans.launcher;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the NetBeans Platform that the build assembles; NetBeans starts once per JVM, so this
 * class holds the only launch in this JVM and the other one in a child JVM.
 */
public class NetbeansPlatformLaunchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startNetbeansPlatformRunsNetbeansThenPostMain() throws Exception {
        // The handler is attached before launching; the last assertion checks it is still attached
        // to this logger afterwards.
        Logger logger = Logger.getLogger(NetbeansPlatformLaunchTest.class.getName());
        Handler handler = new StreamHandler();
        logger.addHandler(handler);
        String netbeansDir = System.getProperty("netbeans.dir");
        String userDir = tmp.newFolder("user").getPath();
        String clusters = tmp.newFolder("a").getPath() + File.pathSeparator + tmp.newFolder("b").getPath();
        CountDownLatch postMain = new CountDownLatch(1);
        AtomicReference<Thread> postMainThread = new AtomicReference<>();
        AtomicReference<ThreadGroup> postMainGroup = new AtomicReference<>();
        ExampleLauncher launcher = new ExampleLauncher(netbeansDir, userDir, clusters) {
            @Override
            protected void runPostNetbeansMain() {
                postMainThread.set(Thread.currentThread());
                postMainGroup.set(Thread.currentThread().getThreadGroup());
                postMain.countDown();
            }
        };

        launcher.startNetbeansPlatform();
        // The test expects startNetbeansPlatform to return before the hook has counted down, so
        // the hook runs later on another thread.
        assertEquals(1, postMain.getCount());
        // Waits up to 120 seconds for the hook; await returns false on timeout and fails the test.
        assertTrue(postMain.await(120, SECONDS));

        assertFalse(postMainThread.get().isDaemon());
        // A group with this name and a null parent is a top-level group, not one under this JVM's
        // main group.
        assertEquals("FakeTopThreadGroup", postMainGroup.get().getName());
        assertNull(postMainGroup.get().getParent());
        // Class.forName uses this test class's loader, which must not see NetBeans startup
        // classes; only the NetBeans system class loader below can load them.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.netbeans.core.startup.Main"));
        assertNotNull(launcher.getNetbeansSystemClassLoader().loadClass("org.netbeans.core.startup.Main"));
        assertEquals(userDir, System.getProperty("netbeans.user"));
        // netbeans.home is expected to be the platform cluster under the given directory, joined
        // with a forward slash.
        assertEquals(netbeansDir + "/platform", System.getProperty("netbeans.home"));
        assertEquals(clusters, System.getProperty("netbeans.dirs"));
        assertTrue(Arrays.asList(logger.getHandlers()).contains(handler));
    }

    @Test(timeout = 120000)
    public void startNetbeansPlatformGoesAheadWhenJavaLangIsNotOpened() throws Exception {
        // The child's class path holds the code-source locations of the launcher classes and the
        // test classes, which include ExampleLauncher.
        String classPath = new File(NetbeansPlatformLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + new File(ExampleLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Only java.net is opened, not java.lang. No cluster arguments follow the user dir, so
        // main joins an empty list into an empty string.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.net=ALL-UNNAMED", "-cp", classPath, ExampleLauncher.class.getName(),
                System.getProperty("netbeans.dir"), tmp.newFolder("user").getPath()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // Stops at the first post-main line; line is null if the child's output ended before
            // it appeared.
            while ((line = out.readLine()) != null && !line.startsWith("NetBeans system class loader: ")) {
            }
            assertNotNull("NetBeans did not start", line);
        } finally {
            // The loop stops reading once the line appears, so the child is killed in every case,
            // pass or fail.
            process.destroyForcibly();
        }
    }
}

/*
 * Starts the NetBeans Platform inside the running JVM from an install directory, running
 * `org.netbeans.Main.main` by reflection through a class loader built here. The constructor stores
 * the directories and sets JVM-wide properties. `startNetbeansPlatform` starts a thread in a
 * thread group whose parent is cleared, and that thread sets the `netbeans.*` properties and
 * builds the class loader. The class loader takes the platform lib jars, the JDK's `dt.jar` and
 * `tools.jar`, and the subclass's `getURLClassPath` entries. After main returns, logger handlers
 * captured beforehand are re-added, the context class loader is stored and `runPostNetbeansMain`
 * runs.
 */
package hec.netbeans.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utilities for launching Netbeans Platform
 */
abstract public class NetbeansPlatformLauncher {

    /**
     * Loaded by name through the launcher's class loader, so the platform jars need not be on this
     * class's own classpath.
     */
    private final static String NB_MAIN_CLASS = "org.netbeans.Main";
    //Netbeans install directory (where the etc, platform, etc directories live)
    private final String _netbeansDir;

    //JDK directory (defaults to java.home)
    private final String _jdkDir;

    //Netbeans General user directory (settings etc that persists across netbeans starts)
    private final String _userDir;

    //Netbeans User (if you wish to keep it separate)
    private final String _user;

    /**
     * Stays null until Main.main returns without throwing on the launch thread; volatile so other
     * threads see it once set.
     */
    private volatile ClassLoader _netbeansSystemClassLoader;


    public NetbeansPlatformLauncher(final String netbeansDir, final String jdkDir, final String userDir, final String user) {
        _netbeansDir = netbeansDir;
        // A null jdkDir falls back to the running JVM's java.home, so `createBootClassPath` adds
        // the JDK jars unless an empty directory is passed.
        _jdkDir = ((jdkDir != null) ? jdkDir : System.getProperty("java.home"));
        _userDir = userDir;
        _user = user;
        // These properties are process-wide, so they must be in place before
        // `startNetbeansPlatform` runs the platform.
        System.setProperty("netbeans.logger.console", "true");
        //Disable plugin manager update check on startup
        System.setProperty("plugin.manager.check.interval", "NEVER");

        //Tone down logging
        System.setProperty("org.netbeans.core.startup.ModuleList.level", "SEVERE");
        System.setProperty("org.openide.util.RequestProcessor.level", "SEVERE");
        System.setProperty("org.netbeans.core.projects.cache.level", "SEVERE");
        System.setProperty("org.netbeans.core.startup.NbEvents.level", "WARNING");
        System.setProperty("org.netbeans.core.startup.ModuleSystem.level", "SEVERE");
    }


    public ClassLoader getNetbeansSystemClassLoader() {
        return _netbeansSystemClassLoader;
    }

    protected String getNetbeansDir() {
        return _netbeansDir;
    }

    protected String getJdkDir() {
        return _jdkDir;
    }


    private static final Logger LOGGER = Logger.getLogger(NetbeansPlatformLauncher.class.getName());


    /**
     * Result is every jar/zip directly in platform/lib, then platform/lib/locale, then
     * `<jdk>/lib/dt.jar` and `<jdk>/lib/tools.jar`, which are added without checking that they
     * exist. A missing platform directory makes `Files.walk` throw IOException.
     */
    final protected String createBootClassPath() throws IOException  {
        StringBuilder classpath = new StringBuilder();

        //Add NetBeans boot classes..
        classpath.append(joinPath(getNetbeansDir() + "/platform/lib"));
        classpath.append(File.pathSeparator);
        classpath.append(joinPath(getNetbeansDir() + "/platform/lib/locale"));

        //Add Java libs - dt.jar (Desktop API) & tools.jar
        String jdkDir = getJdkDir();
        if (jdkDir != null && !jdkDir.isEmpty()) {
            classpath.append(File.pathSeparator);
            classpath.append(jdkDir).append("/lib/dt.jar");
            classpath.append(File.pathSeparator);
            classpath.append(jdkDir).append("/lib/tools.jar");
        }

        return classpath.toString();
    }

    //Joins the .jar and .zip files directly inside the given directory with File.pathSeparator
    protected static String joinPath(String path) throws IOException {
        // Depth 1 yields the directory itself plus its direct children; subdirectories are not
        // searched. A directory with no matches yields an empty string.
        try (Stream<Path> files = Files.walk(Paths.get(path),1)) {
            return files.filter(f -> {
                    String fn = f.getFileName().toString();
                    return fn.endsWith(".jar") || fn.endsWith(".zip");
                    }).map(Path::toString).collect(Collectors.joining(File.pathSeparator));
        }
    }

    protected URL[] buildClasspathUrls() throws IOException {
        String bootclasspath = createBootClassPath();
        String urlClassPath = getURLClassPath();
        // A null from the subclass appends nothing.
        bootclasspath += (urlClassPath == null ? "" : (File.pathSeparator + urlClassPath));
        String[] split = bootclasspath.split(File.pathSeparator);
        // Entries that fail URL conversion are logged and dropped rather than aborting the launch.
        // An empty directory leaves an empty entry, which would otherwise become the working directory.
        List<URL> urls = Arrays.stream(split).filter(path -> !path.isEmpty()).map(path -> Paths.get(path)).map( Path::toFile).map( File::toURI).map(uri -> {
            URL url = null;
            try {
                url = uri.toURL();
            } catch (MalformedURLException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            return url;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // URL order follows classpath order, so platform lib jars are searched before the JDK jars
        // and the subclass entries.
        return urls.toArray(new URL[urls.size()]);
    }


    protected String getUserDir() {
        return _userDir;
    }

    abstract protected String getURLClassPath() throws IOException;

    protected String getNetBeansPlatformDirectory() {
        return _netbeansDir + "/platform";
    }


    protected String getMainWindowName() {
        return "CustomNetbeansMainWindow";
    }

    protected abstract String getModuleClassPath();

    /**
     * Properties, arguments and the class loader are prepared before main runs. The context class
     * loader is switched first so that code using it sees platform classes. Any exception,
     * including a missing Main class, is logged, and then `runPostNetbeansMain` is skipped.
     */
    private Runnable createNetbeansMainRunnable() {
        return () -> {
            try {
                setupSystemProperties();

                String[] args = getNetbeansArgs();

                URLClassLoader urlClassLoader = createClassLoader();
                Class<?> mainClass = urlClassLoader.loadClass(NB_MAIN_CLASS);

                //Ensure we set the context classloader to the netbeans classloader
                Thread.currentThread().setContextClassLoader(urlClassLoader);
                //Grab the loggers so we can reinitialize
                Map<Logger, Handler[]> loggers = extractLoggers();
                try {
                    //Launch netbeans...
                    mainClass.getMethod("main", String[].class).invoke(null, new Object[]{args});
                    //grab the system context classloader that includes the netbeans classes
                    _netbeansSystemClassLoader = Thread.currentThread().getContextClassLoader();
                } finally {
                    // Runs whether or not main threw, so handlers attached before launch are put
                    // back on their loggers.
                    reinitializeLoggers(loggers);
                }
                runPostNetbeansMain();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception thrown in launching Netbeans Main", e);
            }
        };
    }

    /**
     * Only adds the saved handlers back; handlers attached during the launch are left in place.
     */
    private void reinitializeLoggers(Map<Logger, Handler[]> loggers) {
        for (Map.Entry<Logger, Handler[]> entry : loggers.entrySet()) {
            Logger key = entry.getKey();
            for (Handler handler : entry.getValue()) {
                key.addHandler(handler);
            }
        }
    }

    /**
     * Covers only loggers the LogManager knows at call time, mapping each to the handler array
     * returned by `getHandlers`.
     */
    private Map<Logger, Handler[]> extractLoggers() {
        Map<Logger,  Handler[]> retval = new HashMap<>();
        Enumeration<String> loggerNames = LogManager.getLogManager().getLoggerNames();

        while (loggerNames.hasMoreElements()) {
            Logger logger = Logger.getLogger(loggerNames.nextElement());
            retval.put(logger, logger.getHandlers());
        }
        return retval;
    }

    protected URLClassLoader createClassLoader() throws IOException  {
        // The parent is the loader of the concrete subclass, but the returned loader searches its
        // own URLs before any delegation.
        return new NetbeansPlatformLauncherClassLoader(buildClasspathUrls(), getClass().getClassLoader());
    }

    protected void setupSystemProperties() {
        // The same user directory feeds both properties. `System.setProperty` throws
        // NullPointerException on a null value, which the launch runnable catches and logs.
        System.setProperty("netbeans.user", getUserDir());
        System.setProperty("netbeans.user.dir", getUserDir());
        System.setProperty("netbeans.home", getNetBeansPlatformDirectory());
        // The subclass supplies the module directory list.
        System.setProperty("netbeans.dirs", getModuleClassPath());

        System.setProperty("netbeans.security.nocheck", "true");
    }

    protected String[] getNetbeansArgs() {
        return new String[]{};
    }

    //Creates a thread group whose parent is cleared via reflection
    private ThreadGroup createFakeTopThreadGroup() {
        // A new group takes the current thread's group as parent. Reflection then nulls the parent
        // field. If the field is missing or inaccessible (for example, `setAccessible` throwing a
        // RuntimeException under module checks), the failure is logged and the group keeps its
        // normal parent.
        ThreadGroup threadGroup = new ThreadGroup("FakeTopThreadGroup");
        try {
            Field field = ThreadGroup.class.getDeclaredField("parent");
            field.setAccessible(true);
            field.set(threadGroup, null);
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to set parent thread group to null", e);
        }
        return threadGroup;
    }

    /**
     * Hook run on the launch thread only after main returns normally and the loggers are restored;
     * does nothing by default.
     */
    protected void runPostNetbeansMain() {

    }

    /**
     * Returns at once. The outer thread only creates the group and starts the non-daemon launch
     * thread, which keeps the JVM alive while it runs.
     */
    public void startNetbeansPlatform() {
        new Thread(() -> {
            ThreadGroup threadGroup = createFakeTopThreadGroup();
            Thread thread = new Thread(threadGroup, createNetbeansMainRunnable());
            thread.setDaemon(false);
            thread.start();
        }).start();
    }


}

package hec.netbeans.launcher;

import java.io.File;
import java.util.Arrays;

/**
 * Example subclass: starts the NetBeans Platform installed in a directory and prints NetBeans'
 * system class loader.
 * Usage: ExampleLauncher &lt;netbeans dir&gt; &lt;user dir&gt; [cluster dir ...]
 */
public class ExampleLauncher extends NetbeansPlatformLauncher {

    //Cluster directories joined with File.pathSeparator (netbeans.dirs)
    private final String _moduleClassPath;

    public ExampleLauncher(final String netbeansDir, final String userDir, final String moduleClassPath) {
        super(netbeansDir, null, userDir, null);
        _moduleClassPath = moduleClassPath;
    }

    @Override
    protected String getURLClassPath() {
        return null;
    }

    @Override
    protected String getModuleClassPath() {
        return _moduleClassPath;
    }

    @Override
    protected void runPostNetbeansMain() {
        System.out.println("NetBeans system class loader: " + getNetbeansSystemClassLoader());
    }

    public static void main(String[] args) {
        String clusters = String.join(File.pathSeparator, Arrays.asList(args).subList(2, args.length));
        new ExampleLauncher(args[0], args[1], clusters).startNetbeansPlatform();
    }
}

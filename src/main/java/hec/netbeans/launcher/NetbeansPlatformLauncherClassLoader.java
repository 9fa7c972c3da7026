/*
 * Loads classes child-first: it looks in its own URLs and only then falls back to the system class
 * loader. Each class returned is cached by name, so repeated requests give the same Class object.
 * Both `loadClass` overloads synchronize on the loader and go through the single-argument form.
 */
package hec.netbeans.launcher;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.ConcurrentHashMap;

public class NetbeansPlatformLauncherClassLoader extends URLClassLoader {
    ConcurrentHashMap<String,Class<?>> classes = new ConcurrentHashMap<>();

    protected NetbeansPlatformLauncherClassLoader(URL[] urls,  ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Delegates to the cached lookup, then resolves only if asked.
        Class<?> aClass = loadClass(name);
        if (resolve) {
            resolveClass(aClass);
        }
        return aClass;
    }
    @Override
    public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
      // The cache is checked before any search.
      Class<?> retval = classes.get(name);
      if (retval == null) {
          //Look in this loader's URLs first, then fall back to the system class loader
          try {
              retval = findClass(name);
          } catch (Throwable t) {
              // Any failure in this loader's own search falls back to the system loader, not the
              // constructor's parent. Its ClassNotFoundException propagates to the caller.
              retval = ClassLoader.getSystemClassLoader().loadClass(name);
          }
          if (retval == null)
              throw new ClassNotFoundException(name);
      }
      // Runs on every call, cache hits included, so a name always maps to the last class returned.
      classes.put(name,retval);
        return  retval;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return super.findClass(name);
    }




}

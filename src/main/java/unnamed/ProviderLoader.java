/*
 * Finds a JCA provider for the requested services and, when none is installed, tries once to load
 * and register a provider class chosen for the platform. getProvider asks Security for an
 * installed provider that matches all filter entries. Only the loadProvider path stores its result
 * in the static provider field, which getProvider then returns on later calls regardless of the
 * filters. loadProvider tries the context class loader, and on non-Android also a jar resource
 * copied to a temporary file. It then instantiates the class and adds it to Security.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;

public class ProviderLoader {

    private static Provider provider;
    private static String providerClassName;

    public synchronized static Provider getProvider(String... filters) {
        if (provider != null) return provider;
        HashMap<String, String> qp = new HashMap<String, String>();
        for (String s : filters) {
            qp.put(s, "");
        }
        Provider[] providers = Security.getProviders(qp);
        if (providers != null && providers.length > 0) {
            // The first match is returned but not cached, so the query repeats on each call until
            // loadProvider has stored a provider.
            return providers[0];
        } else {
            return loadProvider();
        }
    }

    private static boolean isAndroid() {
        // Matches a java.vendor value containing android, ignoring case.
        String s = System.getProperty("java.vendor").toLowerCase(Locale.ROOT);
        if (s.indexOf("android") >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private static String selectProviderClassName() {
        if (isAndroid()) {
            return "org.spongycastle.jce.provider.BouncyCastleProvider";
        } else {
            return "org.bouncycastle.jce.provider.BouncyCastleProvider";
        }
    }

    private synchronized static Provider loadProvider() {

        // providerClassName is set on the first attempt, so a failed load is never retried and
        // null is returned from then on.
        if (provider != null || providerClassName != null) {
            return provider;
        }

        providerClassName = selectProviderClassName();

        ClassLoader loader = ClassLoaders.contextLoader();
        boolean loadJar = false;
        Class c = null;

        try {
            c = Class.forName(selectProviderClassName(), true, loader);
        } catch (Exception e) {
            c = null;
        }

        if (c == null) {
            try {
                String[] fileNames;

                if (!isAndroid()) {
                    fileNames = new String[] {
                            "bcprov-jdk15on-151.jar"
                    };
                } else {
                    fileNames = new String[0];
                }

                byte[] buffer = null;
                for (String s : fileNames) {
                    // Class.getResourceAsStream resolves the name relative to this class's
                    // package, and a missing resource is skipped.
                    InputStream is = ProviderLoader.class.getResourceAsStream(s);
                    if (is == null) continue;

                    File targetFile;
                    try {
                        // The jar is copied to a temporary file removed at JVM exit, because
                        // URLClassLoader needs a URL rather than a stream.
                        targetFile = Files.createTempFile(s.replace(".jar", "") + "-", ".jar").toFile();
                        targetFile.deleteOnExit();

                        OutputStream os = new FileOutputStream(targetFile);
                        try {
                            buffer = buffer == null ? new byte[4096] : buffer;
                            while (true) {
                                int read = is.read(buffer, 0, buffer.length);
                                if (read <= 0) break;
                                os.write(buffer, 0, read);
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }

                    if (targetFile.exists()) {
                        // Chains a new loader with the previous one as its parent, so the class
                        // can come from the copied jar or from anything already visible.
                        loader = new URLClassLoader(new URL[] { targetFile.toURI().toURL() }, loader);
                        loadJar = true;
                    }
                }
            } catch (Exception e) {
                c = null;
                // A failure is printed to the stream that Streams.open returns for default, when
                // it returns one, and leaves c null.
                PrintStream stream = Streams.open("default");
                if (stream != null) {
                    synchronized (stream) {
                        e.printStackTrace(stream);
                    }
                    Streams.close(stream);
                }
            }
        }

        if (c == null && loadJar) {
            try {
                c = Class.forName(providerClassName, true, loader);
            } catch (Exception e) {
                c = null;
                PrintStream stream = Streams.open("default");
                if (stream != null) {
                    synchronized (stream) {
                        e.printStackTrace(stream);
                    }
                    Streams.close(stream);
                }
            }
        }

        if (c != null) {
            Provider p;
            try {
                p = (Provider) c.newInstance();
                // addProvider appends the provider at the lowest preference, so already installed
                // providers still come first when Cipher.getInstance is called without an explicit
                // provider.
                Security.addProvider(p);
            } catch (Exception e) {
                p = null;
                PrintStream stream = Streams.open("default");
                if (stream != null) {
                    synchronized (stream) {
                        e.printStackTrace(stream);
                    }
                    Streams.close(stream);
                }
            }
            provider = p;
        }

        return provider;
    }
}

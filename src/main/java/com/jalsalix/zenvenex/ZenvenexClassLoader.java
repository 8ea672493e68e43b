package com.jalsalix.zenvenex;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The classloader used by the Main module.
 * 
 *
 */
public class ZenvenexClassLoader extends URLClassLoader {
	
	/**
	 * Constructor.
	 * 
	 * @param Parent Parent classloader.
	 */
	public ZenvenexClassLoader(ClassLoader Parent) {
		// Starts with no URLs. Jars are added later through addJar, and all other lookups go to
		// the parent.
		super(new URL[0], Parent);
	}
	
	/**
	 * Adds the given jar file to the classpath.
	 * 
	 * @param JarPath Jar file to load.
	 * @throws MalformedURLException
	 */
	public void addJar(String JarPath) throws MalformedURLException {		
        URL url = new File(JarPath).toURI().toURL();
        this.addURL(url);
	}

	/**
	 * Returns the classloader that was installed as the Java system class loader at JVM startup
	 * via {@code -Djava.system.class.loader=com.jalsalix.zenvenex.ZenvenexClassLoader}.
	 *
	 * @return The {@link ZenvenexClassLoader} instance installed as the Java system class loader.
	 * @throws IllegalStateException if Zenvenex was started without the
	 *         {@code -Djava.system.class.loader} flag pointing at this class.
	 */
	public static ZenvenexClassLoader getSystemZenvenexClassLoader() {
		// This is only an ZenvenexClassLoader when the JVM was started with the system class loader
		// flag naming this class. Without it, jars can't be added at runtime, so this fails loudly
		// instead of returning null.
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		if (cl instanceof ZenvenexClassLoader) {
			return (ZenvenexClassLoader) cl;
		}

		throw new IllegalStateException( "Zenvenex was not launched with -Djava.system.class.loader="
				+ ZenvenexClassLoader.class.getName()
				+ ". Dynamic jar loading is not available. Add the flag to the Java command line (before -jar).");
	}
	
	/**
	 * Appends a jar to this classloader's classpath so that classes loaded
	 * for instrumentation can see it. Delegates to {@link #addJar(String)}.
	 * 
	 * @param jarPath Absolute path to the jar file to append.
	 * @throws MalformedURLException Thrown if the path cannot be converted to a
	 *         {@code file:} URL.
	 */
	public void appendToClassPathForInstrumentation(String jarPath) throws MalformedURLException {
		addJar(jarPath);
	}
}

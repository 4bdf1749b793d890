/*
 * Opens a ppm as a jar for the life of the object. loadHotSwapHandlerClassFromPatch can replace
 * the thread's context class loader so that a handler class shipped in the ppm shadows the
 * built-in one. applyHotswap redefines the matching loaded classes through an Instrumentation from
 * ByteBuddyAgent and remembers their previous bytes, which revert later restores. cleanup must
 * come last: it puts the saved context loader back and closes the jar.
 */
package com.zoho.delta.agent;

import net.bytebuddy.agent.ByteBuddyAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Swaps the classes a ppm holds under hotswap/ into the running JVM, and back.
 */
public class HotSwapInstaller
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();
	/**
	 * The handler's class name in slash form with a .class suffix, which is the path a jar entry
	 * for it would have.
	 */
	private static final String HANDLER_ENTRY = HotSwapHandlerImpl.class.getName().replace('.', '/') + ".class";
	private final JarFile ppm;
	/**
	 * Captured at construction, so cleanup restores the loader that was current then, even after
	 * the handler loader has replaced it.
	 */
	private final ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();
	/**
	 * Bytes from before redefinition, keyed by class name; revert can only restore names that
	 * applyHotswap recorded on this same object.
	 */
	private final Map<String,ClassDefinition> originalClasses = new HashMap<>();

	public HotSwapInstaller(String serverHome, File ppmFile) throws IOException
	{
		ppm = new JarFile(ppmFile);
	}

	/**
	 * Sets the thread's context class loader to one that takes HotSwapHandlerImpl from the ppm
	 * when it holds one, and everything else from the parent.
	 */
	public void loadHotSwapHandlerClassFromPatch(String fileName) throws IOException {
		JarEntry entry = ppm.getJarEntry(HANDLER_ENTRY);
		if(entry == null){
			return;
		}
		LOGGER.log(Level.INFO, "Using the hot-swap handler of the patch : {0}", fileName);
		// Read now, so the loader below defines the class from memory without going back to the
		// jar.
		byte[] handler = read(entry);
		Thread.currentThread().setContextClassLoader(new ClassLoader(parentLoader){
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only the handler name is intercepted; every other class goes through the normal
				// parent delegation.
				if(!name.equals(HotSwapHandlerImpl.class.getName())){
					return super.loadClass(name, resolve);
				}
				// The lock and findLoadedClass keep concurrent or repeated requests from defining
				// the class twice in this loader, which defineClass would reject.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : defineClass(name, handler, 0, handler.length);
				}
			}
		});
	}

	/**
	 * Redefines every loaded class that the ppm holds under hotswap/, keeping the old bytes, and
	 * returns their names.
	 */
	public List<String> applyHotswap() throws Exception {
		Instrumentation instrumentation = ByteBuddyAgent.install();
		Map<String,Class<?>> loadedClasses = new HashMap<>();
		// When several loaders have loaded classes with the same name, putIfAbsent keeps the first
		// one seen, and only that one is redefined.
		for(Class<?> loaded : instrumentation.getAllLoadedClasses()){
			loadedClasses.putIfAbsent(loaded.getName(), loaded);
		}
		List<ClassDefinition> definitions = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for(JarEntry entry : Collections.list(ppm.entries())){
			String entryName = entry.getName();
			if(!entryName.startsWith("hotswap/") || !entryName.endsWith(".class")){
				continue;
			}
			// For example, hotswap/com/example/Foo.class becomes com.example.Foo.
			String name = entryName.substring("hotswap/".length(), entryName.length() - ".class".length()).replace('/', '.');
			Class<?> loaded = loadedClasses.get(name);
			// Entries for classes the JVM has not loaded are skipped and left out of the returned
			// names.
			if(loaded != null){
				// The previous bytes are fetched from the class's own loader as a resource and
				// kept for revert.
				try (InputStream in = loaded.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
					originalClasses.put(name, new ClassDefinition(loaded, in.readAllBytes()));
				}
				definitions.add(new ClassDefinition(loaded, read(entry)));
				names.add(name);
			}
		}
		// The whole set is redefined in one call; if it throws, the JVM redefines none of them.
		instrumentation.redefineClasses(definitions.toArray(new ClassDefinition[0]));
		LOGGER.log(Level.INFO, "Hot-swapped classes : {0}", names);
		return names;
	}

	public void revert(List<String> names) throws Exception {
		List<ClassDefinition> definitions = new ArrayList<>();
		names.forEach(name -> definitions.add(originalClasses.get(name)));
		ByteBuddyAgent.install().redefineClasses(definitions.toArray(new ClassDefinition[0]));
		LOGGER.log(Level.INFO, "Reverted hot-swapped classes : {0}", names);
	}

	public void cleanup() throws IOException {
		Thread.currentThread().setContextClassLoader(parentLoader);
		ppm.close();
	}

	private byte[] read(JarEntry entry) throws IOException {
		try (InputStream in = ppm.getInputStream(entry)) {
			return in.readAllBytes();
		}
	}
}

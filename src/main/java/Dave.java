import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Dave {
	static ScriptEngine engine;
	/**
	 * The name is lowercased so the "win", "mac" and "nix" checks ignore case.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();

	private static ArrayList < Thread > threads = new ArrayList < Thread > ();
	/**
	 * Class.toString() yields "class Dave"; dropping the first 6 characters ("class ") leaves
	 * "Dave", which methods() searches for.
	 */
	private static String className = Dave.class.toString().substring(6);
	private static BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

	private static void downloadUsingNIO(String urlStr, String file) throws IOException {
		URL url = new URL(urlStr);
		ReadableByteChannel rbc = Channels.newChannel(url.openStream());
		FileOutputStream fos = new FileOutputStream(file);
		fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		fos.close();
		rbc.close();
	}
	public static boolean Resource(String url, String location) throws Throwable {
		return Resource(url, location, "");
	}
	public static String gwd() {
		return System.getProperty("user.dir");
	}
	public static boolean Resource(String url, String location, String callback) throws Throwable {
		if (!new File(location).exists()) {
			System.out.println("Starting download of " + location + ".");
			downloadUsingNIO(url, location);
			System.out.println("Download of " + location + " finished.");
			if (callback.trim().length() != 0) engine.eval("(" + callback + ")('" + location + "')");
			return true;
		}
		return false;
	}
	public static void copy(String from, String to) throws Throwable {
		Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
	}
	public static String OSName() {
		return OS;
	}
	public static String ask() throws Throwable {
		return input.readLine();
	}
	private static void setupEngine() throws Throwable {
		engine.eval("engine = Java.type('Dave')");
		String[] methods = methods().split(",");
		// Each method name becomes a script global, so init.js can call say(...) directly;
		// overloads repeat a name, and rebinding it is harmless.
		for (int i = 0; i < methods.length; i++) engine.eval(methods[i] + " = engine." + methods[i]);

	}
	public static boolean isWindows() {
		return (OS.indexOf("win") >= 0);

	}
	public static boolean exists(String file) {
		return new File(file).exists();
	}
	public static boolean isMac() {
		return OS.indexOf("mac") >= 0;
	}
	public static String methods() {
		Method[] methods;
		String names = "";
		try {
			methods = Dave.class.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				String signature = methods[i].toString();
				// A signature such as "public static void Dave.say(java.lang.String)" is cut
				// between "Dave." and "(", giving "say".
				names += signature.substring(signature.indexOf(className + ".") + className.length() + 1, signature.indexOf("(")) + ",";
			}
		} catch (Throwable e) {}
		if (names.length() != 1) names = names.substring(0, names.length() - 1);
		return names;
	}
	public static boolean isUnix() {
		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);

	}
	public static void say(String say) {
		System.out.println(say);
	}
	public static boolean detect(String app, String type) {
		// Pattern.quote makes the platform separator (";" or ":") split literally.
		return Stream.of(System.getenv("PATH").split(Pattern.quote(File.pathSeparator))).map(Paths::get).
		anyMatch(path -> Files.exists(path.resolve(app + "." + type)));
	}
	public static boolean detect(String app) {
		return Stream.of(System.getenv("PATH").split(Pattern.quote(File.pathSeparator))).map(Paths::get).
		anyMatch(path -> Files.exists(path.resolve(app))) || detect(app, "exe") || detect(app, "com") || detect(app, "cmd") || detect(app, "bat") || detect(app, "sh") || detect(app, "jar");
	}
	public static void sys(String command) throws Throwable {
		sys(command, "function() {}");
	}
	public static void sys(String command, String callback) throws Throwable {
		// The .bat suffix lets Windows run the file as a batch script; other systems hand it to
		// sh.
		File temp = File.createTempFile("dave-", ".bat");
		Files.write(Paths.get(temp.getPath()), command.getBytes());
		temp.deleteOnExit();
		// The id is the index this thread takes at threads.add below, so callbacks and
		// waitAll(butOne) can refer to it.
		final int id = threads.size();

		// Setup the thread
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Process p;
					if (isWindows()) p = Runtime.getRuntime().exec(temp.getPath());
					else p = Runtime.getRuntime().exec("sh " + temp.getPath());
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					String line;
					// Drain standard output on its own thread, so a full error pipe can't block the command
					new Thread(() -> { try { while (reader.readLine() != null) {} } catch (Throwable e) {} }).start();
					while ((line = errorReader.readLine()) != null) say(line);

					// Wait for the process to finish
					p.waitFor();

					while ((line = reader.readLine()) != null) {
					}
					while ((line = errorReader.readLine()) != null) say(line);
				} catch (Throwable e) {
					say(e.toString());
				}
				try {
					// The callback is script source wrapped in parentheses so a function
					// expression can be invoked; it runs even if the command failed.
					engine.eval("(" + callback + ")(" + id + ")");
				} catch (Throwable e) {
				}
			}
		});

		threads.add(t);
		t.start();
	}
	public static void extract(String file) throws Throwable {
		extract2(file, "");
	}
	@SuppressWarnings("deprecation")
	public static void extract2(String file, String location) throws Throwable {
		//Make folder if it doesn't exist.
		if (location.length() != 0) new File(location).mkdirs();
		Process proc;
		// tar, unzip and gzip are tried only for their own suffix; any 7-Zip variant takes every
		// file.
		if (detect("tar") && file.endsWith(".tar")) {
			if (location.length() != 0) location = " -C " + location;
			proc = Runtime.getRuntime().exec("tar xf " + file + location);
		} else if (detect("7z")) {
			if (location.length() != 0) location = " -o" + location;
			proc = Runtime.getRuntime().exec("7z x " + file + location);
		} else if (detect("7za")) {
			if (location.length() != 0) {
				location = " -o" + location;
			}
			proc = Runtime.getRuntime().exec("7za x " + file + location);
		} else if (detect("p7zip")) {
			if (location.length() != 0) location = " -o" + location;
			proc = Runtime.getRuntime().exec("p7zip x " + file + location);
		} else if (detect("unzip") && file.endsWith(".zip")) {
			if (location.length() != 0) location = " -d " + location;
			proc = Runtime.getRuntime().exec("unzip " + file + location);
		} else if (detect("gzip") && file.endsWith(".gz")) {
			// gzip writes to stdout into location with ".gz" dropped, so "a.tar.gz" becomes
			// "location/a.tar"; without a location, -k keeps the archive beside its output.
			if (location.length() != 0) proc = new ProcessBuilder("gzip", "-c", "-d", file).redirectOutput(new File(location, new File(file).getName().replaceAll("\\.gz$", ""))).start();
			else proc = Runtime.getRuntime().exec("gzip -k -d " + file);
		} else {
			say("Error: Program to extract unavailable.");
			if (isWindows()) say("Note: Install 7-Zip and adding it to the path. (Better approach will come soon)");
			else say("Note: Consider installing P7Zip.");
			return;
		}
		//Drain the output of the extract.
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(proc.getInputStream()));

		String line;
		// The output is read to its end before waiting, so a full pipe cannot stall the extractor.
		while ((line = reader.readLine()) != null) {}

		//Await for extract to finish.
		proc.waitFor();
	}
	public static void waitAll(int butOne) throws Throwable {
		// Skipping butOne lets a callback wait for the others by passing its own id, instead of
		// joining its own thread, which would never return.
		for (int i = 0; i < threads.size(); i++) if (i != butOne) threads.get(i).join();
	}
	public static void waitAll() throws Throwable {
		// The size is read on every pass, so threads started while waiting are joined too.
		for (int i = 0; i < threads.size(); i++) threads.get(i).join();
	}
	public static void main(String... args) throws Throwable {
		engine = new ScriptEngineManager().getEngineByName("nashorn");
		//Read the file and place it in a variable
		Path path = Paths.get("init.js");
		String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

		//Setup the engine.
		setupEngine();
		engine.eval(content);
		// The program stays alive until every command started by the script has finished.
		waitAll();
	}
}

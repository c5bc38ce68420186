/*
 * Tests the Dave program end to end. Each test writes a script as init.js into a fresh temporary
 * folder and starts Dave in its own JVM with that folder as the working directory. It then feeds
 * standard input and checks the printed output and any files the script leaves behind. The helpers
 * read and write files relative to the same folder root, so scripts and assertions see the same
 * paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DaveTest {
	/**
	 * Each test gets a new empty folder, so init.js and the outputs of one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Writes init.js into the folder and runs the real start there; returns what it printed.
	private String run(String script, String input) throws Throwable {
		write("init.js", script);
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Dave");
		// Error output is merged into standard output, so the tests can assert on the order of
		// both kinds of lines in one string.
		Process p = builder.directory(folder.getRoot()).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing the input signals its end, so the child never waits for more input than the test
		// supplied.
		p.getOutputStream().close();
		// This read returns only once the child's output is closed, so the later waitFor cannot
		// stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
	private String run(String script) throws Throwable {
		return run(script, "");
	}
	private Path write(String name, String text) throws Throwable {
		return Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	private String read(String name) throws Throwable {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void runsInitWithFunctionsAsGlobals() throws Throwable {
		// The background command writes "late" after half a second, and the test expects it to be
		// the last line of output.
		String out = run("sys('sleep 0.5; echo late >&2'); say(typeof sys + ' ' + typeof extract2); say(methods());");
		assertTrue(out, out.startsWith("function function\n"));
		assertTrue(out, out.endsWith("\nlate\n"));
		// The second output line is the comma-separated list printed by methods().
		List<String> names = Arrays.asList(out.split("\n")[1].split(","));
		assertTrue(out, names.containsAll(Arrays.asList("say", "sys", "waitAll", "Resource", "extract2", "ask")));
	}

	@Test
	public void saysALine() throws Throwable {
		assertEquals("hello\n", run("say('hello')"));
	}

	@Test
	public void namesThePlatform() throws Throwable {
		assertEquals("linux true false false\n", run("say(OSName() + ' ' + isUnix() + ' ' + isWindows() + ' ' + isMac())"));
	}

	@Test
	public void handlesFiles() throws Throwable {
		write("a.txt", "new");
		write("b.txt", "old");
		String out = run("say(gwd()); say(exists('a.txt') + ' ' + exists('none.txt')); copy('a.txt', 'b.txt');");
		assertEquals(folder.getRoot().getCanonicalPath() + "\ntrue false\n", out);
		assertEquals("new", read("b.txt"));
	}

	@Test
	public void detectsPrograms() throws Throwable {
		assertEquals("true false\n", run("say(detect('sh') + ' ' + detect('no-such-program-dave'))"));
	}

	@Test
	public void downloadsOnlyMissingFiles() throws Throwable {
		String url = write("source.txt", "content").toUri().toString();
		write("other.txt", "other");
		// The second call has a different source but the same target. It must print false and
		// leave "content" in place, so an existing target is not fetched again.
		String out = run("say(Resource('" + url + "', 'got.txt', function(f) { say('callback ' + f); }));"
			+ "say(Resource('" + url.replace("source", "other") + "', 'got.txt'));");
		assertTrue(out, out.contains("callback got.txt\ntrue\n"));
		assertTrue(out, out.endsWith("false\n"));
		assertEquals("content", read("got.txt"));
	}

	@Test(timeout = 60000)
	public void runsCommandsInTheBackground() throws Throwable {
		String out = run("sys('echo oops >&2; touch made.txt', function(id) { say('id ' + id); }); waitAll(); say(exists('made.txt'));");
		// The callback receives 0 for the first background command and runs after the command's
		// error output.
		assertEquals("oops\nid 0\ntrue\n", out);
		// More error output than a pipe holds, written before standard output closes
		out = run("sys('seq 20000 >&2; echo out', function(id) { say('id ' + id); }); waitAll();");
		assertTrue(out, out.endsWith("\n19999\n20000\nid 0\n"));
	}

	@Test
	public void asksForLines() throws Throwable {
		assertEquals("first\nsecond\n", run("say(ask()); say(ask());", "first\nsecond\n"));
	}

	@Test
	public void extractsIntoMissingFolders() throws Throwable {
		// Each pass extracts into a folder that does not exist yet. The final check expects the
		// .gz archive to remain after extract.
		String out = run("sys('echo tarred > t.txt; tar cf arch.tar t.txt; echo zipped > g.txt; gzip g.txt'); waitAll();"
			+ "for (var i = 0; i < 5; i++) { extract2('arch.tar', 'out' + i); say(exists('out' + i + '/t.txt')); }"
			+ "extract2('g.txt.gz', 'gdir'); extract('g.txt.gz'); say(exists('g.txt.gz'));");
		assertEquals("true\ntrue\ntrue\ntrue\ntrue\ntrue\n", out);
		assertEquals("zipped\n", read("gdir/g.txt"));
		assertEquals("zipped\n", read("g.txt"));
	}

	@Test
	public void reportsArchivesNoProgramHandles() throws Throwable {
		// The .rar archive reaches the path where no extracting program is found, which prints an
		// error and a note.
		assertEquals("Error: Program to extract unavailable.\nNote: Consider installing P7Zip.\n", run("extract('x.rar')"));
	}
}

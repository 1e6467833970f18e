/*
 * Tests for myPutty and toolsUtils that run against the real home directory and check what each
 * call prints, which files it writes, and what putty and plink receive. Each test starts from
 * freshHome, which deletes saved config and script files, resets the shared debug settings and
 * waits for leftover child processes, so no test depends on another. The captured helper swaps
 * System.out to collect printed text.
 */
package tools.leepfrog.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// user.home (with a space), user.name (the stand-in's account), corp.password and the test putty on PATH come from the pom's surefire settings
class myPuttyTest {

	/**
	 * Read once when the class loads, so every test sees the same home directory and the same
	 * account for the expected -l argument.
	 */
	static final String home = System.getProperty("user.home");
	static final String account = System.getProperty("user.name");
	static final String password = System.getProperty("corp.password");

	/**
	 * Unlike Runnable, this lets a lambda throw checked exceptions such as MissingOptionException.
	 */
	interface Job { void run() throws Exception; }

	static String captured(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes sure each println reaches the buffer before the stream is restored.
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			// Restored in finally so a failing job cannot leave later tests writing into this
			// buffer.
			System.setOut(out);
		}
		// Trimmed, so an empty string means nothing was printed.
		return buffer.toString().trim();
	}

	@BeforeEach
	void freshHome() throws Exception {
		Files.createDirectories(Paths.get(home));
		// Removes both config file names and the script so a test never loads data saved by an
		// earlier one.
		for (String name : new String[] { "myPutty.cfg", account + ".cfg", "RunCommandViaPutty.tmp" }) {
			Files.deleteIfExists(Paths.get(home, name));
		}
		// Debug settings are shared static state, and the trace test changes them.
		toolsUtils.SetDebug("myName", "myPutty");
		toolsUtils.SetDebug("debug", "false");
		toolsUtils.SetDebug("debugLevel", "0");
		// Any putty started by an earlier test must exit before this one starts.
		ProcessHandle.current().children().forEach(child -> child.onExit().join());
	}

	@Test
	void myPuttyOpensSessionWithStoredPasswordAndProfile() throws Exception {
		Map<String, String> config = new LinkedHashMap<String, String>();
		config.put("passwords.mojave.pw", password);
		config.put("scripts.mojavePuttyProfile", "mojaveProfile");
		toolsUtils.manageUserConfigData("save", config);

		String out = captured(() -> myPutty.main(new String[] { "-s", "mojave" }));
		// The printed command masks the password with asterisks, and the next assertion checks
		// that the real value never appears.
		assertTrue(out.contains("'putty -ssh mojave.corp.example -l " + account + " -pw ******** -load mojaveProfile -t'"), out);
		assertFalse(out.contains(password), out);

		// Without -s, option parsing throws before any session starts.
		MissingOptionException missing = assertThrows(MissingOptionException.class, () -> myPutty.main(new String[0]));
		assertEquals("Missing required option: s", missing.getMessage());
	}

	@Test
	void configSaveThenLoadGivesBackEverySectionAndValue() throws Exception {
		Map<String, String> saved = new LinkedHashMap<String, String>();
		// Values holding '=' and quotes check that the save format gives them back unchanged.
		saved.put("passwords.mojave.pw", "ab=cd");
		saved.put("passwords.build7.pw", "\"secret\"");
		saved.put("scripts.mojavePuttyProfile", "mojave");
		toolsUtils.manageUserConfigData("save", saved);

		Map<String, String> loaded = new LinkedHashMap<String, String>();
		toolsUtils.manageUserConfigData("load", loaded);
		assertEquals(saved, loaded);
	}

	@Test
	void configFileIsCreatedEmptyThenMyNameFileIsPreferred() throws Exception {
		Path userFile = Paths.get(home, account + ".cfg");
		Map<String, String> config = new LinkedHashMap<String, String>();
		// With no config file, load creates an empty file named for the account and returns an
		// empty map.
		toolsUtils.manageUserConfigData("load", config);
		assertTrue(config.isEmpty());
		assertEquals(0, Files.size(userFile));

		config.put("passwords.mojave.pw", "secret");
		toolsUtils.manageUserConfigData("save", config);
		// Once the data sits in myPutty.cfg, load reads it and does not create the account file
		// again.
		Files.move(userFile, Paths.get(home, "myPutty.cfg"));
		Map<String, String> loaded = new LinkedHashMap<String, String>();
		toolsUtils.manageUserConfigData("load", loaded);
		assertEquals(config, loaded);
		assertFalse(Files.exists(userFile));
	}

	@Test
	void puttyIsHandedTheScriptBuiltFromTheCommand() throws Exception {
		Path script = Paths.get(home, "RunCommandViaPutty.tmp");
		// The 'unix ' prefix makes the script echo the command, run it, then wait for Enter.
		String out = captured(() -> toolsUtils.RunCommandViaPutty("unix ls -l", "build7", new LinkedHashMap<String, String>()));
		assertTrue(out.contains("'putty -ssh build7.corp.example -l " + account + " -m " + script + " -t'"), out);
		assertEquals("echo; echo 'ls -l'; echo; ls -l; echo; echo '*** Press Enter to close this window ***'; Alert 3; read",
				Files.readString(script));
		// Waits for putty to exit so its argument file is fully written before it is read.
		ProcessHandle.current().children().forEach(child -> child.onExit().join());
		assertEquals(List.of("-ssh", "build7.corp.example", "-l", account, "-m", script.toString(), "-t"),
				Files.readAllLines(Paths.get(System.getenv("PUTTY_ARGS"))));

		// Without the prefix, the command is run from the tools bin directory with --pauseAtexit
		// added.
		toolsUtils.RunCommandViaPutty("myTool -v", "build7", new LinkedHashMap<String, String>());
		assertEquals("/steamboat/corp/docs/tools/bin/myTool -v --pauseAtexit", Files.readString(script));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void plinkReturnsTheOutputWithoutTheBanner() throws Exception {
		Map<String, String> config = Map.of("passwords.build7.pw", password);
		// The banner line is dropped, and the double space inside the quotes survives.
		assertEquals(List.of("hi  there"),
				toolsUtils.RunCommandViaPlink("echo --- SSH session on build7.corp.example ---; echo 'hi  there'", "build7", config));
		assertEquals(List.of(), toolsUtils.RunCommandViaPlink("", "build7", config));
	}

	@Test
	void defaultsAreReadFromTheToolsShare() {
		Map<String, String> defaults = new LinkedHashMap<String, String>();
		toolsUtils.loadDefaultsDataHash(defaults);
		assertEquals("/steamboat/corp/docs/tools/bin", defaults.get("common.TOOLSBIN"));
		assertEquals("http://help.corp.example/tools?page=main", defaults.get("common.HELPURL"));
		assertEquals("build7.corp.example", defaults.get("build7.HOST"));
		assertEquals("mojave", defaults.get("mojave.PUTTYPROFILE"));
		// The size check proves no other keys were loaded.
		assertEquals(6, defaults.size());
	}

	@Test
	void findInFileKeepsTheMatchingLines(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("hosts.txt");
		Files.writeString(file, "mojave=1\nbuild7=2\nmojave=3\n");
		assertEquals(List.of("mojave=1", "mojave=3"), toolsUtils.findInFile("mojave=.*", file.toString()));
	}

	@Test
	void countLinesCountsALastLineWithoutNewline(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("lines.txt");
		Files.writeString(file, "one\ntwo\n");
		// A final newline does not add an empty line.
		assertEquals(2, toolsUtils.countLines(file.toString()));
		Files.writeString(file, "one\ntwo\nthree");
		assertEquals(3, toolsUtils.countLines(file.toString()));
	}

	@Test
	void traceLevelZeroAlwaysPrintsHigherLevelsOnlyWithDebug() throws Exception {
		// Level 0 always prints, but with debug off, level 2 stays silent even though it is within
		// debugLevel.
		toolsUtils.SetDebug("debugLevel", "2");
		assertEquals("name = 'value'", captured(() -> toolsUtils.Dump(0, "name", "value")));
		assertEquals("", captured(() -> toolsUtils.Debug(2, "hidden")));

		toolsUtils.SetDebug("debug", "true");
		assertEquals("shown", captured(() -> toolsUtils.Debug(2, "shown")));
		// With debug on, level 3 is still hidden because it is above debugLevel 2.
		assertEquals("", captured(() -> toolsUtils.Dump(3, "name", "value")));
	}
}

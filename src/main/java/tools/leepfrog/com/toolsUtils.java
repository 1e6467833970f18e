/*
 * Static helpers shared by the tools. They cover debug printing, an encrypted per-user config
 * file, shared defaults files, and launching putty or plink sessions. OS flags, tool paths, the
 * short host name and the home directory are computed once in the static initializer on first use
 * of the class. The debug flags and debugPrefix are static state that callers set through SetDebug
 * before the other helpers run; debugPrefix also names the config file. Config data moves as a
 * flat map keyed "section.name", which manageUserConfigData fills and the Run methods read
 * passwords and profiles from.
 */
package tools.leepfrog.com;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class toolsUtils {

	//= Variables================================================================	
	// Standard stuff
	public static final String version = "1.1.0";
	public static final String myName = "toolsUtils";
	public static final String developer = "jsmith";

	// Debug flags
	public static Boolean debug = false;
	/**
	 * A message at level n prints only when debug is true and debugLevel >= n; level 0 always
	 * prints.
	 */
	public static int debugLevel = 0;
	/**
	 * Doubles as the base name of the user config file in manageUserConfigData.
	 */
	public static String debugPrefix = "";

	// Environment/user stuff
	public static final String userName = System.getProperty("user.name");
	/**
	 * Lowercased so the contains checks below match regardless of case; an OS that is neither
	 * windows nor mac os leaves both flags false and gets the Linux paths.
	 */
	public static final String osName = System.getProperty("os.name").toLowerCase();
	public static Boolean mac = false;
	public static Boolean windows = false;
	public static String toolsPath;
	public static final String toolsPathLinux = "/steamboat/corp/docs/tools";

	public static String hostName;
	public static final String homeDir;
	public static String configFile;
	public static final String defaultsDir;
	public static String gitPath;
	public static final String gitPathWindows = "\\\\fileserver.example\\dev6\\git";
	public static final String gitPathLinux = "/mnt/dev6/web/git";

	/**
	 * Static field initializers above run first, so debug is still false here and the level 1 Dump
	 * calls print nothing during class loading; toolsPath must be set before defaultsDir is built
	 * from it.
	 */
	static
	{
		if (osName.contains("windows")) {
			windows = true;
		} else if (osName.contains("mac os")) {
			mac = true;
		}

		if (windows) {
			toolsPath = "\\\\fileserver.example\\docs\\tools";
		} else {
			toolsPath = toolsPathLinux;
		}

		InetAddress addr;
		try {
			addr = InetAddress.getLocalHost();
			// Keeps the part before the first dot, e.g. "build7.x.y" gives "build7"; a name
			// without dots is kept whole.
			String[] tmpArray = addr.getHostName().split("\\.");
			hostName = tmpArray[0].toLowerCase();
		} catch (UnknownHostException ex) {
			System.out.println("*Error* -- Hostname can not be resolved");
		}

		Dump(1, "hostName", hostName);

		homeDir = System.getProperty("user.home");

		// Ends with a separator so loadDefaultsDataHash can append bare file names.
		defaultsDir = toolsPath + File.separator + "shadows" + File.separator + "toolsDefaults" + File.separator;
		Dump(1, "defaultsDir", defaultsDir);

		if (windows) {
			gitPath = gitPathWindows;
		} else {
			gitPath = gitPathLinux;
		}

	}

	/**
	 * With only "AES" given, Cipher.getInstance uses the provider's default mode and padding; the
	 * key comes from seed's bytes, which must be a valid AES key length or init throws.
	 */
	private static String transformation = "AES";
	private static String algorithm = "AES";
	private static String seed = "CHANGEME16CHARS!";
	/**
	 * Overwritten by every readEncrypted and writeEncrypted call, so it holds only the most recent
	 * cipher.
	 */
	private static Cipher cipher = null;

	//= Functions ================================================================

	//====================================================================
	public static void SetDebug(String what, String value) {

		// Names match ignoring case and unknown names are ignored; Boolean.valueOf yields true
		// only for "true" in any case, and parseInt throws NumberFormatException on non-numeric
		// levels.
		switch (what.toLowerCase()) {
		case "debug":
			debug = Boolean.valueOf(value);
			break;
		case "debuglevel":
			debugLevel = Integer.parseInt(value);
			break;
		case "myname":
			debugPrefix = value;
			break;
		}
	}

	//====================================================================
	/**
	 * Checks if a field with the provided name exists or not.
	 * 
	 * @param obj
	 *            The object to check
	 * @param propertyName
	 *            The field that is checked.
	 * @return True - if obj contains the field
	 */
	private static Boolean objectHasProperty(Object obj, String propertyName) {
		// Matches names ignoring case across private and inherited fields, since getAllFields
		// walks the whole superclass chain.
		List<Field> properties = getAllFields(obj);
		for (Field field : properties) {
			if (field.getName().equalsIgnoreCase(propertyName)) {
				return true;
			}
		}

		return false;
	}

	//====================================================================
	private static List<Field> getAllFields(Object obj) {
		List<Field> fields = new ArrayList<>();
		// Starts from the runtime class, so fields of a subclass are included.
		getAllFieldsRecursive(fields, obj.getClass());

		return fields;
	}

	//====================================================================
	private static List<Field> getAllFieldsRecursive(List<Field> fields, Class<?> type) {
		// getDeclaredFields includes private fields but not inherited ones, hence the recursion;
		// it ends at Object, whose superclass is null, and subclass fields come first in the list.
		for (Field field : type.getDeclaredFields()) {
			fields.add(field);
		}

		if (type.getSuperclass() != null) {
			fields = getAllFieldsRecursive(fields, type.getSuperclass());
		}

		return fields;
	}

	//==========================================================================
	public static void Msg(String msgText) {
		System.out.println(msgText);
	}

	//====================================================================
	public static void dump(int msgLevel, String name, String value) { Dump(msgLevel, name, value); }

	//====================================================================
	public static void Dump(int msgLevel, String name, String value) {
		// Example: with debug true and debugLevel 3, Dump(3, ...) prints and Dump(4, ...) does
		// not.
		if (msgLevel == 0 || (debug && debugLevel >= msgLevel)) {
			System.out.println(name + " = '" + value + "'");
		}
	}

	//====================================================================
	public static void Debug(int msgLevel, String msg) {
		if (msgLevel == 0 || (debug && debugLevel >= msgLevel)) {
			System.out.println(msg);
		}
	}

	//====================================================================
	public static void Logit(String level, String logMsg) {
		// The level argument is ignored; every message prints.
		System.out.println(logMsg);
	}

	//====================================================================
	public static void Here(int token) {
		System.out.println("Here: " + token);
	}

	//====================================================================
	public static void here(int token) {
		Here(token);
	}

	//====================================================================
	private static List<String> readEncrypted(File file, String algorithm, String transformation, String seed)
			throws Exception {
		// Decrypts with the same seed, algorithm and transformation that writeEncrypted used, so
		// files written by one are readable by the other.
		Key key = new SecretKeySpec(seed.getBytes(), algorithm);

		List<String> outData = new ArrayList<String>();
		cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, key);

		// Bytes are decrypted as lines are read and decoded with the platform default charset,
		// matching getBytes() in writeEncrypted.
		BufferedReader br = new BufferedReader(new InputStreamReader(new CipherInputStream(new FileInputStream(file), cipher)));

		try {
			String line = null;

			while ((line = br.readLine()) != null) {
				outData.add(line);
			}

			return outData;

		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	//====================================================================
	private static void writeEncrypted(File file, List<String> outData, String algorithm, String transformation,
			String seed) throws Exception {
		
		int myDebugLevel = 3;
		
		Key key = new SecretKeySpec(seed.getBytes(), algorithm);

		cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// CipherOutputStream writes the final padded block only on close, so the close in finally
		// is needed for a complete file.
		OutputStream outputStream = new BufferedOutputStream(new CipherOutputStream(new FileOutputStream(file), cipher));

		try {
			Dump(myDebugLevel,"\toutData.size()",String.valueOf(outData.size()));
			for (int i = 0; i < outData.size(); i++) {
				Dump(myDebugLevel,"\toutData["+i+"]",outData.get(i));
				// Each entry gets another "\n"; entries from manageUserConfigData already end in
				// one, so the file has blank lines that the loader skips.
				outputStream.write((outData.get(i)+"\n").getBytes());
			}

		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	//====================================================================
	public static void manageUserConfigData(String action, Map<String, String> dataHash) throws Exception {

		final int myDebugLevel = 3;
		List<String> configData;
		String dataLine = "";
		String tmpStr = "";
		String section = "";
		
		// Tries <home>/<debugPrefix>.cfg first, e.g. myPutty.cfg, then <home>/<userName>.cfg; f
		// always ends up pointing at the chosen file.
		configFile = homeDir + File.separator + debugPrefix + ".cfg";
		File f = new File(configFile);

		if (!f.isFile()) {
			configFile = homeDir + File.separator + userName + ".cfg";
			f = new File(configFile);
			if (!f.isFile()) {
				Path newFilePath = Paths.get(configFile);
				// A new empty file is created, so a first load reads an empty file.
				Files.createFile(newFilePath);
			}
		} 
		Dump(myDebugLevel, "configFile", configFile);
		
		if (configFile != null) {
			// Any action other than exactly "load" writes dataHash out, replacing the file's
			// contents.
			if (action.equals("load")) {
				configData = readEncrypted(f, algorithm, transformation, seed);
				
				if (debug && debugLevel >= myDebugLevel) {
					System.out.println("configData.size() = '" + configData.size());			
					for(int i = 0; i < configData.size(); i++) {
						System.out.println("unencrypted data = '" + configData.get(i) + "'");			
					}
				}

				// Load the data from the config file into the hash map
				dataHash.clear();
				dataLine = "";
				section = "";
				tmpStr = "";

				for(int i = 0; i < configData.size(); i++) {
					dataLine = configData.get(i);
					// Blank lines and lines beginning "##" are skipped; leading whitespace is not
					// trimmed first, so "\t##x" is parsed as a key.
					if (!dataLine.equals("") && !dataLine.startsWith("##")) {
						if (dataLine.startsWith("[")) {
							// All brackets are removed, so "[passwords]" gives "passwords"; the
							// section applies until the next header, and keys before any header
							// get a "." prefix.
							section = dataLine.replace("[","");
							section = section.replace("]","");
							Dump(myDebugLevel,"section",section);
						} else {
							Dump(myDebugLevel,"\tdataLine",dataLine);
							// Limit 2 keeps any later '=' in the value: "\tbuild7.pw=\"a=b\""
							// under [passwords] gives key "passwords.build7.pw" and value a=b.
							String[] tmpArray = dataLine.split("\\=", 2);
							if (tmpArray.length > 1) {
								// Only one quote is stripped at each end, matching the single
								// quotes the writer adds.
								tmpStr = tmpArray[1].replaceAll("^\"", "");
								tmpStr = tmpStr.replaceAll("\"$", "");
								Dump(myDebugLevel,"\t\tsection + \".\" + tmpArray[0]",section + "." + tmpArray[0].replace("\t", ""));
								Dump(myDebugLevel,"\t\ttmpStr",tmpStr);
								// All tabs in the key are removed, not just leading ones; a
								// repeated key overwrites the earlier value.
								dataHash.put(section + "." + tmpArray[0].replace("\t", ""),tmpStr);
							} else {
								// A line without '=' is stored as a key with an empty value.
								dataHash.put(section + "." + tmpArray[0].replace("\t", ""),"");
							}
						}
					}
				}

			} else {
				// Format the data and write it out to the config file
				List<String> outData = new ArrayList<String>();

				// A header is written whenever the section changes between consecutive entries, so
				// interleaved sections repeat headers; reloading just resets the section each time
				// and yields the same keys.
				String prevSection = "";
				for (Map.Entry<String, String> entry : dataHash.entrySet()) {
					String key = entry.getKey();
					// Every key must contain a dot, or indexOf returns -1 and substring throws;
					// "passwords.build7.pw" splits into section "passwords" and name "build7.pw".
					section = key.substring(0,key.indexOf("."));
					if (!section.equals(prevSection)) {
						prevSection = section;
						outData.add("\n[" + section + "]\n");
					}

					String varName = key.substring(key.indexOf(".") + 1);
					// The value is wrapped in quotes, which the loader strips again, so values
					// round-trip.
					outData.add("\t" + varName + "=\"" + dataHash.get(entry.getKey()) + "\"\n");
				}

				writeEncrypted(f, outData, algorithm, transformation, seed);
			}
		} //if (configFile != null)	
	}

	//====================================================================
	public static void loadDefaultsDataHash(Map<String, String> defaultsDataHash) {
		int myDebugLevel = 4;

		// Each file name becomes the key prefix, e.g. "common.X", so the files cannot overwrite
		// each other's keys.
		String[] defaultFiles = { "common", "build7", "mojave" };
		defaultsDataHash.clear();

		for (String file: defaultFiles) {
			String defaultsFile = defaultsDir + file;
			Dump(myDebugLevel,"defaultsFile",defaultsFile);

			try (
					BufferedReader br = new BufferedReader(new FileReader(defaultsFile));
					) {

				String dataLine = "";
				String tmpStr = "";
				while ((dataLine = br.readLine()) != null) {
					// Every double quote is removed before splitting, so the quote stripping below
					// finds nothing; $TOOLSPATH becomes the OS-specific toolsPath.
					dataLine = dataLine.replace("\"", "");
					dataLine = dataLine.replace("$TOOLSPATH", toolsPath);
					if (!dataLine.equals("") && !dataLine.startsWith("##")) {
						Dump(myDebugLevel,"\tloadDefaultsDataHash: dataline",dataLine);
						String[] tmpArray = dataLine.split("\\=", 2);
						if (tmpArray.length > 1) {
							Dump(myDebugLevel,"\t\tvarName",tmpArray[0]);
							tmpStr = tmpArray[1].replaceAll("^\"+", "");
							tmpStr = tmpStr.replaceAll("\"+$", "");
							Dump(myDebugLevel,"\t\tvarValue",tmpStr);
							// Unlike the user config, tabs in the key are kept.
							defaultsDataHash.put(file + "." + tmpArray[0],tmpStr);
						} else {
							defaultsDataHash.put(file + "." + tmpArray[0],"");
						}
					}
				}

			} catch (IOException ex) {
				// A missing or unreadable defaults file ends the whole process.
				System.out.println(ex);
				System.exit(-1);
			}
		}
	}

	//====================================================================
	public static void startDirectoryBrowser(String dir) {
		// Does nothing when Desktop is unsupported, such as when headless; open failures are
		// printed, not rethrown.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().open(new File(dir));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	//==========================================================================
	public static List<String> findInFile(String pattern, String fileName) 
	{
		List<String> results = new ArrayList<String>();

		try ( BufferedReader br = new BufferedReader(new FileReader(fileName));) 
		{
			String dataLine = "";
			while ((dataLine = br.readLine()) != null) {
				// String.matches must match the whole line, so "foo" matches only a line equal to
				// "foo"; use ".*foo.*" to find it anywhere.
				if (dataLine.matches(pattern)) {
					results.add(dataLine);
				}
			}
		} catch (IOException ex) {
			System.out.println(ex);
			System.exit(-1);
		}
		return results;		
	}

	//====================================================================
	public static List<String> RunCommandViaPlink(String cmdString, String host, Map<String, String> configDataHash) 
			throws IOException {

		int myDebugLevel = 3;
		List<String> cmdOutput = new ArrayList<String>();

		Debug(myDebugLevel,"*** In RunCommandViaPlink...");
		Dump(myDebugLevel,"\tcmdString",cmdString);
		// An empty or null command returns an empty list without starting a process.
		if (cmdString == null || cmdString.isEmpty() ) { return cmdOutput; }

		// Arguments go to ProcessBuilder as separate elements, not through a shell; the host gets
		// a fixed domain suffix and the login is the local user name.
		List<String> plinkCommand = new ArrayList<String>(List.of("plink", "-ssh", host + ".corp.example", "-l", userName));
		// For host "build7" this reads "passwords.build7.pw", i.e. a "build7.pw=" line under
		// [passwords].
		String pw		= configDataHash.get("passwords." + host + ".pw");
		if (pw != null && !pw.isEmpty()) {
			plinkCommand.addAll(List.of("-pw", pw));
		}
		plinkCommand.add(cmdString);
		// The joined string is only for logging; the process is started from the list.
		String plinkCommandStr = String.join(" ", plinkCommand);
		// Keep the password out of the output
		Dump(myDebugLevel,"\tplinkCommandStr",(pw != null && !pw.isEmpty()) ? plinkCommandStr.replace(" -pw " + pw, " -pw ********") : plinkCommandStr);

		// Stderr is discarded, so only stdout is read; the loop ends when the process closes
		// stdout, and the result is just those lines.
		Process process = new ProcessBuilder(plinkCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start();

		BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String outLine = null;

		try {
		while ((outLine = stdout.readLine()) != null) {
			// Two fixed session-banner lines are dropped by exact match; every other line is kept.
			if (!outLine.equals("--- SSH session on mojave.corp.example ---") && !outLine.equals("--- SSH session on build7.corp.example ---")) {
			Dump(myDebugLevel,"\toutLine",outLine);
			cmdOutput.add(outLine);
			}
		}
		} finally {
			stdout.close();
		}
		return cmdOutput;

	}

	//====================================================================
	public static void RunCommandViaPutty(String cmdString, String host, Map<String, String> configDataHash) 
			throws IOException {

		// Level 0, so every Dump and Debug here always prints.
		int myDebugLevel = 0;
		Debug(myDebugLevel,"*** In RunCommandViaPutty...");
		// One fixed script file in the home directory, overwritten on every call that has a
		// command.
		String tmpFileName = homeDir + File.separator + "RunCommandViaPutty.tmp";
		File tmpFile = null;
		
		String unixCommand = "";
		
		Dump(myDebugLevel,"\tcmdString",cmdString);

		if (cmdString != null && !cmdString.isEmpty()) {
			
			// The first word picks the mode: "unix ls -l" gives tmpArray[1] = "ls -l", which is
			// echoed, run, then followed by a wait for Enter; a bare "unix" with no space has no
			// tmpArray[1] and throws.
			String [] tmpArray = cmdString.split(" ", 2);
			if (tmpArray[0].equals("unix")) {
				unixCommand = "echo; echo '" +tmpArray[1] + "'; echo; " + tmpArray[1] + "; echo; echo '*** Press Enter to close this window ***'; Alert 3; read";
			} else {
				// Any other command is run as a tool from a fixed bin directory with --pauseAtexit
				// added.
				unixCommand = "/steamboat/corp/docs/tools/bin/"  + cmdString + " --pauseAtexit";
			}
			Dump(myDebugLevel,"\tunixCommand",unixCommand);
			tmpFile = new File(tmpFileName);
			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			}
			
			// FileWriter truncates the file, so only this call's command remains in it.
			FileWriter fw = new FileWriter(tmpFile);
			BufferedWriter bw = new BufferedWriter(fw);
			try {
			bw.write(unixCommand);
			} finally {
				bw.close();
			}
		}

		List<String> puttyCommand = new ArrayList<String>(List.of("putty", "-ssh", host + ".corp.example", "-l", userName));
		String pw		= configDataHash.get("passwords." + host + ".pw");
		if (pw != null && !pw.isEmpty()) {
			puttyCommand.addAll(List.of("-pw", pw));
		}
		if (cmdString != null && !cmdString.isEmpty()) {
			// -m makes the remote side run the script; without a command the session stays
			// interactive.
			puttyCommand.addAll(List.of("-m", tmpFileName));
		}
		
		// There is no dot between host and "PuttyProfile": host "build7" looks up
		// "scripts.build7PuttyProfile".
		String profile = configDataHash.get("scripts." + host + "PuttyProfile");
		if (profile != null && !profile.isEmpty()) {
			puttyCommand.addAll(List.of("-load", profile));
		}
		puttyCommand.add("-t"); 
		String puttyCommandStr = String.join(" ", puttyCommand);
		// Keep the password out of the output
		Dump(myDebugLevel,"\tputtyCommandStr",(pw != null && !pw.isEmpty()) ? puttyCommandStr.replace(" -pw " + pw, " -pw ********") : puttyCommandStr);
		
		// Started without waiting, so the method returns while the terminal window stays open.
		new ProcessBuilder(puttyCommand).start();
	}
	
	//====================================================================
	public static int countLines(String filename) throws IOException {
	     InputStream is = new BufferedInputStream(new FileInputStream(filename));
	     try {
	         // Counts '\n' bytes in chunks of 1024 bytes.
	         byte[] c = new byte[1024];
	         int count = 0;
	         int readChars = 0;
	         // Starting at '\n' makes an empty file count 0; "a\nb" counts 1 newline plus 1 for
	         // the unterminated last line, giving 2, and "a\nb\n" also gives 2.
	         byte last = '\n';
	         while ((readChars = is.read(c)) != -1) {
	             for (int i = 0; i < readChars; ++i) {
	                 if (c[i] == '\n') {
	                     ++count;
	                 }
	             }
	             // read(byte[]) returns at least 1 before reaching -1, so readChars - 1 is a valid
	             // index.
	             last = c[readChars - 1];
	         }
	         return (last != '\n') ? count + 1 : count;
	     } finally {
	         is.close();
	     }

	}
	
}

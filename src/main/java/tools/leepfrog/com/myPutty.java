/*
 * Command-line entry point that opens an interactive remote terminal on one server. It parses the
 * required server option, loads the user's encrypted config into a map, and passes both to
 * toolsUtils.RunCommandViaPutty with an empty command.
 */
package tools.leepfrog.com;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class myPutty{

	@SuppressWarnings({ "unchecked", "rawtypes" })

	public static void main(String[] args) 
			throws Exception {

		// Initialize toolsUtils values
		toolsUtils.SetDebug("myName", Constants.myName);
		// With debug off, only Dump calls at level 0 print, such as the server line below.
		toolsUtils.SetDebug("debug", String.valueOf(false));
		toolsUtils.SetDebug("debugLevel", "1");

		//Define the command line options
		Options options = new Options();
		// The option is required, so parse throws before the hasOption check whenever -s/--server
		// is missing; the hasOption guard therefore always passes.
		Option serverOption = Option.builder("s").longOpt("server").numberOfArgs(1).required(true).type(String.class)
				.desc("Debug Level").build();
		options.addOption(serverOption);

		CommandLineParser parser = new DefaultParser();
		CommandLine cmdLine = parser.parse(options, args);

		String server = "";
		if (cmdLine.hasOption("server")) {
			server = cmdLine.getOptionValue("server");
		}

		toolsUtils.Dump(0, "server", server);

		//Load in the data from the user config file
		Map<String, String> configDataHash = new LinkedHashMap<String, String>();
		// The earlier SetDebug("myName", ...) matters here: debugPrefix chooses the config file
		// name, so this reads <home>/myPutty.cfg if it exists and otherwise falls back to
		// <user>.cfg.
		toolsUtils.manageUserConfigData("load", configDataHash);

		// Run the putty command
		toolsUtils.RunCommandViaPutty("", server, configDataHash);
	}
}

/*
 * Fixed name and version strings for the program; main passes myName to the debug settings.
 */
package tools.leepfrog.com;

class Constants {

	public static final String version		= "1.0.1";
	public static final String myName		= "myPutty";
	public static final String developer	= "jsmith";

}

/*
 * Provides the command-line entry point for the installer: it prints usage text when there are no
 * arguments or when help is asked for, and otherwise passes the whole argument list to
 * RutokenShellInstaller.main and exits with status 0.
 */
package nornedor;

import nornedor.JCP.RutokenShellInstaller;

public class Main 
{
	/**
	 * Usage text printed by main, listing the install and uninstall options and the files expected
	 * in the current directory.
	 */
	public final static String m_help = 
	"\n" + 
	"    Installer Rutoken JCP\n" +
	"    Important: call when JCP has been installed\n" + 
	"\n    Install:\n" + 
	"       All - OCF + own Storage: java -jar nornedor.jar -install\n" + 
	"       only  OCF:               java -jar nornedor.jar -install -ocf\n" +
	"       only  own Storage:       java -jar nornedor.jar -install -rutoken\n" +
	"    (Remark: in Linux OS you must install open source library \"OpenCT\"" + "\n" + 
	"             for use own Storage)\n" +
	"\n    Uninstall:\n" +
	"       All:                     java -jar nornedor.jar -uninstall\n" +
	"\n    Help: java -jar nornedor.jar -help\n" +
	"\n    NOTE:\n" +
	"      1. For install in installation directory must be locate next files:" + "\n" +
	"         1 - \"nornedor.jar\"     - main library for work (mandatory)\n"    +
	"         2 - \"rtjcard.jar\"    - add work with own \"RutokenStore\"\n"   +
	"         3 - \"rtjdeleter.jar\" - correct package uninstall\n"            +
	"         4 - \"rtjcard.dll\"    - add work with own \"RutokenStore\" in Windows\n" +
	"         5 - \"rtjcardx64.dll\" - add work with own \"RutokenStore\" in Windows x64\n" +
    "         6 - \"librtjcard.so\"  - add work with own \"RutokenStore\" in Linux OS\n" +
	"         7 - \"librtjcardx64.so\" - add work with own \"RutokenStore\" in Linux x64 OS\n" +
	"         8 - \"librtjcardx64.jnilib\" - add work with own \"RutokenStore\" in MacOS\n" +
	"      2) Install / uninstall commands must be called from directory with"  + "\n" +
	"         that files\n" + 
	"      3) If installation failed or JCP failed, try uninstall again and"    + "\n" +
	"         after try install again\n" +
	"      4) If after installation your JCP libraries files (.jar) are located" + "\n" +
	"         in folder \"....\\jre\\lib\\ext\\\", files *.dll or *.so will"     + "\n" +
	"         be located in folder: \"....jre\\bin\\\"\n"                        +
	"";
	
	/**
	 * Case-insensitive lookup of word in args: an offset of -1 searches every position, any other
	 * offset checks only that position, and an offset past the end gives false. For example, with
	 * args {"-install", "-ocf"}, "-OCF" at -1 is true and at 0 is false.
	 */
	private static boolean search(String[] args, String word, int offset)
	{
		int i;
		
		if(offset == -1)
		{
			for(i = 0; i < args.length; i++)
				if(args[i].equalsIgnoreCase(word)) return true;
		}
		else
		{
			if(offset < args.length)
				if(args[offset].equalsIgnoreCase(word)) return true;
		}
		return false;
	}
	
    public static void main(String[] args) 
    {
    	// Help is recognised only as the first argument, so "-install -help" goes to the
    	// installer.
    	if(args.length == 0 || search(args, "-h", 0) || search(args, "-help", 0))
    	{
			System.out.print(m_help);
			System.exit(0);
    	}
		RutokenShellInstaller.main(args);
		// Exits with 0 once the installer returns, whatever its outcome.
		System.exit(0);
    }
}

/*
 * Installs and uninstalls this package through the JCP shell installer, driven from the command
 * line by main. main turns the flags into booleans in a shared JCPPref node and builds an argument
 * array, then passes both the argument array and the jar list to ShellInstaller.makeActionNoEx.
 * install and uninstall read m_settings, so parseArgs must supply it before either runs. install
 * reads the store and OCF flags to decide what to register and copy, records the JCP and native
 * library directories, and undoes its completed steps if any step throws. uninstall removes the
 * registrations, the jars and the native library, then starts a separate JVM to delete the jar
 * files again.
 */
package nornedor.JCP;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nornedor.Main;
import nornedor.reader.rtUtil;

import ru.CryptoPro.Install.ArgumentException;
import ru.CryptoPro.Install.FileTools;
import ru.CryptoPro.Install.GeneralSettingsInterface;
import ru.CryptoPro.Install.PackageInterface;
import ru.CryptoPro.Install.ShellInstaller;
import ru.CryptoPro.JCP.ControlPane.MainControlPaneConfig;
import ru.CryptoPro.JCP.JCP;
import ru.CryptoPro.JCP.KeyStore.KeyStoreConfig;
import ru.CryptoPro.JCP.KeyStore.OCF.OpenCardProperties;
import ru.CryptoPro.JCP.pref.JCPPref;

public class RutokenShellInstaller implements PackageInterface {
    
    /**
     * Set only by parseArgs; install and uninstall dereference it, so calling either one first
     * throws NullPointerException.
     */
    private GeneralSettingsInterface m_settings = null;
    
    private static final String PACKAGE_NICKNAME = "nornedor"; 
    //package short names
    private static final String JAR_NAME_SHORT = "nornedor.jar";
    private static final String LIB_JAR_NAME_SHORT = "rtjcard.jar";
    public static final String LIB_NAME = "rtjcard";
    /**
     * On a 64-bit JVM the base name becomes "rtjcardx64"; System.mapLibraryName later turns it
     * into the platform file name, for example "rtjcardx64.dll" on Windows.
     */
    public static final String LIB_NAME_AMD64 = LIB_NAME + "x64";
    /**
     * Jar list handed to ShellInstaller in main.
     */
    private static final String[] ALL_JARS_SHORT = new String[]{JAR_NAME_SHORT, LIB_JAR_NAME_SHORT};

    /**
     * The first two keys hold booleans written by main; the last two hold directory paths written
     * by install.
     */
    protected static final String KEY_INS_RUTOKENSTORE = "KEY_INS_RUTOKENSTORE";
    protected static final String KEY_INS_RUTOKENOCF = "KEY_INS_RUTOKENOCF";
    protected static final String KEY_INS_RUTOKENJCPPATH = "KEY_INS_RUTOKENJCPPATH";
    protected static final String KEY_INS_RUTOKENDLLPATH = "KEY_INS_RUTOKENDLLPATH";
    protected static final JCPPref pref = new JCPPref(RutokenShellInstaller.class);

                        
    /**
     * Default for both flags when the preference is absent: false, so nothing optional is
     * registered unless main stored true.
     */
    boolean bkey = false;
    /**
     * @return Comma-separated string of needed installers
     */
    public String depends() {
        return "Installer,JCP";
    }
    
    public static boolean isAMD64() {
      // The property reports the JVM's bitness, not the OS's; if it is missing, the comparison is
      // false and the 32-bit library name is used.
      return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Install package in JRE system.
     * If exception throws, installer rollback
     * @throws Exception if fatal error occurs
     */
    public void install() throws Exception {
        File destDir;
        // Each flag is set only after its step succeeds, so the finally block undoes just those
        // steps.
        boolean bOCF = false;
        boolean bRtKeyStore = false;
        boolean bLaunch = false;
        boolean bDllCopied = false;
        String sPathBin = null;

        boolean copied = false;
        try
        {
            destDir = m_settings.getDestDir();

            // Written before any other step and not reverted by the rollback below.
            pref.put(KEY_INS_RUTOKENJCPPATH, destDir.getCanonicalPath());

            boolean ks = pref.getBoolean(KEY_INS_RUTOKENSTORE, bkey);
            if (ks) {
                    // The returned booleans gate the matching removeClass calls in the finally
                    // block.
                    bLaunch = MainControlPaneConfig.getConfig().addClassUnchecked(
                                    RutokenPage.class.getName());

                    bRtKeyStore = KeyStoreConfig.getConfig().addClassUnchecked(
                                    RutokenStore.class.getName());

                    // копируем rtjcard.jar и rtjcard.dll

                    FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);
                    // Removing first and then copying replaces any copy left by an earlier
                    // install.
                    FileTools.copyFile(LIB_JAR_NAME_SHORT, m_settings);
                    // создадим путь к dll
                    sPathBin = destDir.getParentFile().getParentFile().getCanonicalPath() + File.separator;
                    String sLibName = (isAMD64() ? LIB_NAME_AMD64 : LIB_NAME);
                    sLibName = System.mapLibraryName(sLibName);
                    pref.put(KEY_INS_RUTOKENDLLPATH, sPathBin +"bin");
                    sPathBin += "bin" + File.separator + sLibName;
                    // скопировать
                    rtUtil.copyFile(new File(sLibName), new File(sPathBin));
                    bDllCopied = true;
            }
            // The OCF registration is decided independently of the store flag; either, both or
            // neither may run.
            ks = pref.getBoolean(KEY_INS_RUTOKENOCF, bkey);
            if (ks) {
                bOCF = OpenCardProperties.addCardFactory(
                        RutokenCardServiceFactory.class.getName());
            }
            // The main jar is copied last, so copied becomes true only when every earlier step has
            // succeeded.
            FileTools.removeFile(JAR_NAME_SHORT, m_settings);
            FileTools.copyFile(JAR_NAME_SHORT, m_settings);

            copied = true;
        } finally {
            // Runs only when an exception escaped the try block; that exception still propagates
            // afterwards and, per the method's contract, triggers the installer rollback.
            if (!copied) {
                if (bOCF) {
                    OpenCardProperties.removeCardFactory(
                                    RutokenCardServiceFactory.class
                            .getName());
                }
                
                if (!copied) {
                        if (bRtKeyStore) {
                            KeyStoreConfig.getConfig().removeClass(
                                    RutokenStore.class.getName());
                        }
                        if (bLaunch) {
                            MainControlPaneConfig.getConfig().removeClass(
                                    RutokenPage.class.getName());
                        }
                        // Both jars are removed whether or not they were copied.
                        FileTools.removeFile(JAR_NAME_SHORT, m_settings);
                        FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);
                        if (bDllCopied && (sPathBin != null)) {
                        File dllFile = new File(sPathBin);
                            if (dllFile.exists()) {
                                dllFile.delete();
                            }
                        }
                }
            }
        }
    }

    public String nickname() {
        return PACKAGE_NICKNAME;
    }

    public String[] options() {
        return new String[0];
    }

    public String[] optionsAnnotation() {
        return new String[0];
    }

    public void parseArgs(String[] options, String[] optionsValues, BitSet optionsSet,
            GeneralSettingsInterface gSet) throws ArgumentException {
        m_settings = gSet;

    }

    /**
     * Starts a separate JVM from java.home running rtjdeleter.jar, resolved against the working
     * directory, with each path as an argument; two files give an args array of length 5. It
     * neither waits for the process nor reads its output. A null or empty list returns without
     * starting anything.
     */
    public void startProcessDelete(String[] lstFiles) throws IOException {
        if (lstFiles == null || lstFiles.length == 0) {
            return;
        }

        Runtime rt = Runtime.getRuntime();
        Properties sysProperties = System.getProperties();
        StringBuffer sbJava = new StringBuffer();
        sbJava.append(sysProperties.getProperty("java.home"))
                .append(File.separator)
                .append("bin").append(File.separator)
                .append("java");

        String[] args = new String[3 + lstFiles.length];
        args[0] = sbJava.toString();
        args[1] = "-jar";
        args[2] = "rtjdeleter.jar";
        System.arraycopy(lstFiles, 0, args, 3, lstFiles.length);

        rt.exec(args);
    }

    public void uninstall() throws Exception {
        // Each removal below runs whatever the stored flags say, so it also covers components that
        // install never registered.
        File destDir = m_settings.getDestDir();

        try
        {
            // NoClassDefFoundError is swallowed so that uninstall continues when the OCF classes
            // cannot be loaded.
            OpenCardProperties.removeCardFactory(
                    RutokenCardServiceFactory.class.getName());
        }
        catch (NoClassDefFoundError ex)
        {
        }
                KeyStoreConfig.getConfig().removeClass(
                    RutokenStore.class.getName());
                MainControlPaneConfig.getConfig().removeClass(
                    RutokenPage.class.getName());

        // Only the store flag is reset; the OCF flag and the two stored paths are left in place.
        boolean ks = pref.getBoolean(KEY_INS_RUTOKENSTORE, bkey);
        if (ks) {
            pref.putBoolean(KEY_INS_RUTOKENSTORE, false);
        }
        FileTools.removeFile(JAR_NAME_SHORT, m_settings);
        FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);


        // Rebuilds the same native library path that install derived from destDir.
        StringBuffer sPathBin = new StringBuffer();
        sPathBin.append(destDir.getParentFile().getParentFile().getCanonicalPath()).append(File.separator)
                .append("bin").append(File.separator);
        String sLibName = (isAMD64() ? LIB_NAME_AMD64 : LIB_NAME);
        sLibName = System.mapLibraryName(sLibName);
        String sPath = sPathBin.append(sLibName).toString();
        File dllFile = new File(sPath);
        if (dllFile.isFile() && dllFile.exists()) {
            dllFile.delete();
        }
        
        String[] lstFiles = new String[2];
        
        StringBuffer sb = new StringBuffer();
        sb.append(destDir.getCanonicalPath()).append(File.separator).append(LIB_JAR_NAME_SHORT);
        lstFiles[0] = sb.toString();
        // The path goes into lstFiles whatever the in-process deletion does, so the deleter
        // process always receives both jars.
        rtUtil.doEmptyAndDelete(sb.toString(), true);

        sb = new StringBuffer();
        sb.append(destDir.getCanonicalPath()).append(File.separator).append(JAR_NAME_SHORT);
        lstFiles[1] = sb.toString();
        rtUtil.doEmptyAndDelete(sb.toString(), true);
        
        startProcessDelete(lstFiles);
    }


    /**
     * With ind -1 it scans the whole array case-insensitively; otherwise it checks only that
     * position and returns false past the end, so search({"-i","-R"}, "-r", 1) is true.
     */
    private static boolean search(String[] list, String keyVal, int ind) {
        boolean found = false;
        if (ind == -1)
        {
            for (int i = 0; i < list.length; i++)
            {
                if (list[i].equalsIgnoreCase(keyVal))
                {
                    found = true;
                    break;
                }
            }
        } else
        {
            if (ind < list.length)
            {
                found = list[ind].equalsIgnoreCase(keyVal);
            }
        }
        return found;
    }

    public static void main(String[] args) {
        // Help flags are recognised only as the first argument, and no arguments at all also
        // prints help.
        if ((args.length == 0) || search(args, "-h", 0) || search(args, "-help", 0)) {
                
            System.out.print(Main.m_help);


            return;
        }
        String[] install = new String[]{""};
        String[] uninstall = new String[]{"", "",};
        String[] goArgs = null;
        if (search(args, "-i", 0) || search(args, "-install", 0)) {
            goArgs = install;
            goArgs[0] = "-install";
            // The store flag is true for "-i" alone or when -r/-rutoken is at position 1 or 2. For
            // example, "-i -o" stores false for the store and true for OCF, while "-i -r -o"
            // stores true for both.
            if ((args.length == 1) || search(args, "-r", 1) || search(args, "-rutoken",1) || search(args, "-r", 2) || search(args, "-rutoken",2)) {
                pref.putBoolean(KEY_INS_RUTOKENSTORE,true);
            } else {
                pref.putBoolean(KEY_INS_RUTOKENSTORE,false);
            }

            if ((args.length == 1) || search(args, "-o", 1) || search(args, "-ocf", 1) || search(args, "-o", 2) || search(args, "-ocf", 2)) {
                pref.putBoolean(KEY_INS_RUTOKENOCF,true);
            } else {
                pref.putBoolean(KEY_INS_RUTOKENOCF,false);
            }
        } else if (search(args, "-u", 0) || search(args, "-uninstall", 0)) {
            // For uninstall the nickname goes in the second slot, which names the package to
            // remove.
            goArgs = uninstall;
            goArgs[0] = "-uninstall";
            goArgs[1] = PACKAGE_NICKNAME;
        } else {
            // An unrecognised first argument ends the program silently with exit status 0.
            return;
        }

        // Location of the jar or directory this class was loaded from, or null when the protection
        // domain has no CodeSource.
        final URL codeLocation = (URL) 
                
                AccessController.doPrivileged(new PrivilegedAction()
                {


                    public Object run() {
                        CodeSource cs = RutokenShellInstaller.class
                                .getProtectionDomain().getCodeSource();
                                
            return (cs != null ? cs.getLocation() : null);
                    }
                });     
        boolean result;
        // Release "1.0.45" uses the overload that takes a map from the installer class name to
        // null; every other release takes the class name directly.
        if (!JCP.getProductRelease().equals("1.0.45")) {
            result = ShellInstaller.makeActionNoEx(
                  codeLocation, 
                  RutokenShellInstaller.class.getName(), 
                  ALL_JARS_SHORT, 
                  goArgs);
        } else {
            Map depMap = new HashMap();
            depMap.put(RutokenShellInstaller.class.getName(), null);
            result = ShellInstaller.makeActionNoEx(codeLocation, depMap, ALL_JARS_SHORT, goArgs);
        }
        if (!result) {
            // A failed action exits with status 1; success returns normally.
            System.exit(1);
        }
    }
    

}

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
    
    private GeneralSettingsInterface m_settings = null;
    
    private static final String PACKAGE_NICKNAME = "nornedor"; 
    //package short names
    private static final String JAR_NAME_SHORT = "nornedor.jar";
    private static final String LIB_JAR_NAME_SHORT = "rtjcard.jar";
    public static final String LIB_NAME = "rtjcard";
    public static final String LIB_NAME_AMD64 = LIB_NAME + "x64";
    private static final String[] ALL_JARS_SHORT = new String[]{JAR_NAME_SHORT, LIB_JAR_NAME_SHORT};

    protected static final String KEY_INS_RUTOKENSTORE = "KEY_INS_RUTOKENSTORE";
    protected static final String KEY_INS_RUTOKENOCF = "KEY_INS_RUTOKENOCF";
    protected static final String KEY_INS_RUTOKENJCPPATH = "KEY_INS_RUTOKENJCPPATH";
    protected static final String KEY_INS_RUTOKENDLLPATH = "KEY_INS_RUTOKENDLLPATH";
    protected static final JCPPref pref = new JCPPref(RutokenShellInstaller.selfClass != null ? 
                                            RutokenShellInstaller.selfClass : (RutokenShellInstaller.selfClass = loadClass("nornedor.JCP.RutokenShellInstaller")));

                        
    boolean bkey = false;
    /**
     * @return Comma-separated string of needed installers
     */
    public String depends() {
        return "Installer,JCP";
    }
    
    public static boolean isAMD64() {
      return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Install package in JRE system.
     * If exception throws, installer rollback
     * @throws Exception if fatal error occurs
     */
    public void install() throws Exception {
        File destDir;
        boolean bOCF = false;
        boolean bRtKeyStore = false;
        boolean bLaunch = false;
        boolean bDllCopied = false;
        String sPathBin = null;

        Object o = null;
        boolean copied = false;
        try
        {
            destDir = m_settings.getDestDir();

            pref.put(KEY_INS_RUTOKENJCPPATH, destDir.getCanonicalPath());

            boolean ks = pref.getBoolean(KEY_INS_RUTOKENSTORE, bkey);
            if (ks) {
                    bLaunch = MainControlPaneConfig.getConfig().addClassUnchecked(
                                    ((rutokenPageClass != null) ? rutokenPageClass
                                    : (rutokenPageClass = loadClass("nornedor.JCP.RutokenPage"))).getName());

                    bRtKeyStore = KeyStoreConfig.getConfig().addClassUnchecked(
                                    ((rutokenStoreClass != null) ? rutokenStoreClass
                                    : (rutokenStoreClass = loadClass("nornedor.JCP.RutokenStore"))).getName());

                    // копируем rtjcard.jar и rtjcard.dll

                    FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);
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
            ks = pref.getBoolean(KEY_INS_RUTOKENOCF, bkey);
            if (ks) {
                bOCF = OpenCardProperties.addCardFactory(
                        ((rutokenCardServiceFactoryClass != null) ? rutokenCardServiceFactoryClass 
                        : (rutokenCardServiceFactoryClass = loadClass("nornedor.JCP.RutokenCardServiceFactory"))).getName());
            }
            FileTools.removeFile(JAR_NAME_SHORT, m_settings);
            FileTools.copyFile(JAR_NAME_SHORT, m_settings);

            copied = true;
        } finally {
            if (!copied) {
                if (bOCF) {
                    OpenCardProperties.removeCardFactory(
                                    ((rutokenCardServiceFactoryClass != null) ? rutokenCardServiceFactoryClass                                                
                                    : (rutokenCardServiceFactoryClass = loadClass("nornedor.JCP.RutokenCardServiceFactory")))
                            .getName());
                }
                
                if (!copied) {
                        if (bRtKeyStore) {
                            KeyStoreConfig.getConfig().removeClass(
                                    ((rutokenStoreClass != null) ? rutokenStoreClass
                                    : (rutokenStoreClass = loadClass("nornedor.JCP.RutokenStore"))).getName());
                        }
                        if (bLaunch) {
                            MainControlPaneConfig.getConfig().removeClass(
                                    ((rutokenPageClass != null) ? rutokenPageClass
                                    : (rutokenPageClass = loadClass("nornedor.JCP.RutokenPage"))).getName());
                        }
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
        File destDir = m_settings.getDestDir();

        try
        {
            OpenCardProperties.removeCardFactory(
                    ((rutokenCardServiceFactoryClass != null) ? rutokenCardServiceFactoryClass 
                    : (rutokenCardServiceFactoryClass = loadClass("nornedor.JCP.RutokenCardServiceFactory"))).getName());
        }
        catch (NoClassDefFoundError ex)
        {
        }
                KeyStoreConfig.getConfig().removeClass(
                    ((rutokenStoreClass != null) ? rutokenStoreClass
                    : (rutokenStoreClass = loadClass("nornedor.JCP.RutokenStore"))).getName());
                MainControlPaneConfig.getConfig().removeClass(
                    ((rutokenPageClass != null) ? rutokenPageClass
                    : (rutokenPageClass = loadClass("nornedor.JCP.RutokenPage"))).getName());

        boolean ks = pref.getBoolean(KEY_INS_RUTOKENSTORE, bkey);
        if (ks) {
            pref.putBoolean(KEY_INS_RUTOKENSTORE, false);
        }
        FileTools.removeFile(JAR_NAME_SHORT, m_settings);
        FileTools.removeFile(LIB_JAR_NAME_SHORT, m_settings);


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
        rtUtil.doEmptyAndDelete(sb.toString(), true);

        sb = new StringBuffer();
        sb.append(destDir.getCanonicalPath()).append(File.separator).append(JAR_NAME_SHORT);
        lstFiles[1] = sb.toString();
        rtUtil.doEmptyAndDelete(sb.toString(), true);
        
        startProcessDelete(lstFiles);
    }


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
        if ((args.length == 0) || search(args, "-h", 0) || search(args, "-help", 0)) {
                
            System.out.print("\n    Installer Rutoken JCP\n    Important: call when JCP has been installed\n\n    Install:\n       All - OCF + own Storage: java -jar nornedor.jar -install\n       only  OCF:               java -jar nornedor.jar -install -ocf\n       only  own Storage:       java -jar nornedor.jar -install -rutoken\n    (Remark: in Linux OS you must install open source library \"OpenCT\"\n             for use own Storage)\n\n    Uninstall:\n       All:                     java -jar nornedor.jar -uninstall\n\n    Help: java -jar nornedor.jar -help\n\n    NOTE:\n      1. For install in installation directory must be locate next files:\n         1 - \"nornedor.jar\"     - main library for work (mandatory)\n         2 - \"rtjcard.jar\"    - add work with own \"RutokenStore\"\n         3 - \"rtjdeleter.jar\" - correct package uninstall\n         4 - \"rtjcard.dll\"    - add work with own \"RutokenStore\" in Windows\n         5 - \"rtjcardx64.dll\" - add work with own \"RutokenStore\" in Windows x64\n         6 - \"librtjcard.so\"  - add work with own \"RutokenStore\" in Linux OS\n         7 - \"librtjcardx64.so\" - add work with own \"RutokenStore\" in Linux x64 OS\n         8 - \"librtjcardx64.jnilib\" - add work with own \"RutokenStore\" in MacOS\n      2) Install / uninstall commands must be called from directory with\n         that files\n      3) If installation failed or JCP failed, try uninstall again and\n         after try install again\n      4) If after installation your JCP libraries files (.jar) are located\n         in folder \"....\\jre\\lib\\ext\\\", files *.dll or *.so will\n         be located in folder: \"....jre\\bin\\\"\n");


            return;
        }
        Object o = null;
        String[] install = new String[]{""};
        String[] uninstall = new String[]{"", "",};
        String[] goArgs = null;
        if (search(args, "-i", 0) || search(args, "-install", 0)) {
            goArgs = install;
            goArgs[0] = "-install";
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
            goArgs = uninstall;
            goArgs[0] = "-uninstall";
            goArgs[1] = PACKAGE_NICKNAME;
        } else {
            return;
        }

        final URL codeLocation = (URL) 
                
                AccessController.doPrivileged(new PrivilegedAction()
                {


                    public Object run() {
                        CodeSource cs = ((selfClass != null ? selfClass 
                                : (selfClass = loadClass("nornedor.JCP.RutokenShellInstaller"))))
                                .getProtectionDomain().getCodeSource();
                                
            return (cs != null ? cs.getLocation() : null);
                    }
                });     
        boolean result;
        if (!JCP.getProductRelease().equals("1.0.45")) {
            result = ShellInstaller.makeActionNoEx(
                  codeLocation, 
                  ((
                          selfClass != null ? selfClass 
                          : (selfClass = loadClass("nornedor.JCP.RutokenShellInstaller")))).getName(), 
                  ALL_JARS_SHORT, 
                  goArgs);
        } else {
            Map depMap = new HashMap();
            depMap.put(((selfClass != null ? selfClass 
                    : (selfClass = loadClass("nornedor.JCP.RutokenShellInstaller")))).getName(), null);
            result = ShellInstaller.makeActionNoEx(codeLocation, depMap, ALL_JARS_SHORT, goArgs);
        }
        if (!result) {
            System.exit(1);
        }
    }
    
    static Class selfClass;
    static Class rutokenPageClass;
    static Class rutokenStoreClass;
    static Class rutokenCardServiceFactoryClass;


    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            NoClassDefFoundError ncdf = new NoClassDefFoundError();
            ncdf.initCause(cnfe);
            throw ncdf;
        }
    }

}

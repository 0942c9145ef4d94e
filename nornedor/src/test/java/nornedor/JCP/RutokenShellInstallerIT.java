/*
 * Runs the installer as a separate JVM from a temporary copy of the shipped jars and native
 * library. It installs into a JRE directory tree under the temporary folder that starts with only
 * JCP.jar in lib/ext. Each test gets a fresh copy from makeJre and ends with an -uninstall run.
 * Results are read from files: the jars and library copied under that tree, and the preference XML
 * that the child process wrote under the shared java.util.prefs.userRoot.
 */
package nornedor.JCP;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import nornedor.reader.rtUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.CryptoPro.Install.ShellInstaller;
import ru.CryptoPro.JCP.ControlPane.MainControlPaneConfig;
import ru.CryptoPro.JCP.KeyStore.KeyStoreConfig;
import ru.CryptoPro.JCP.KeyStore.OCF.OpenCardProperties;

/*
 * java -cp nornedor.jar:<jre>/lib/ext/JCP.jar nornedor.Main ..., run from a copy of dist/ against a fresh <jre>
 */
public class RutokenShellInstallerIT
{
    /**
     * The platform's file name for the native library, for example libx.so on Linux or x.dll on
     * Windows for a library named x.
     */
    private static final String LIB = System.mapLibraryName(RutokenShellInstaller.LIB_NAME_AMD64);
    /**
     * Copied from ../dist, relative to the test's working directory.
     */
    private static final String[] SHIPPED = { "nornedor.jar", "rtjcard.jar", "rtjdeleter.jar", LIB };

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_dist;
    private File m_ext;
    private File m_bin;

    @Before
    public void makeJre() throws Exception
    {
        m_dist = m_tmp.newFolder("dist");
        for(int i = 0; i < SHIPPED.length; i++) rtUtil.copyFile(new File("../dist", SHIPPED[i]), new File(m_dist, SHIPPED[i]));
        m_ext = m_tmp.newFolder("jre", "lib", "ext");
        m_bin = m_tmp.newFolder("jre", "bin");
        // Finds the JCP jar on the test classpath through ShellInstaller's code source, so the
        // child runs the same JCP build.
        File jcp = new File(ShellInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        rtUtil.copyFile(jcp, new File(m_ext, "JCP.jar"));
    }

    @After
    public void uninstall() throws Exception
    {
        // Runs after every test, installs included, so each test leaves the preferences as
        // -uninstall leaves them; a failing uninstall fails that test.
        run(new String[] { "-uninstall" });
    }

    private void run(String[] args) throws Exception
    {
        // Five fixed parts (java, prefs root, -cp, classpath, main class) come first, then the
        // arguments; {"-install", "-ocf"} gives seven elements.
        String[] command = new String[5 + args.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Passing this JVM's prefs root makes the child write where registered later reads.
        command[1] = "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot");
        command[2] = "-cp";
        // nornedor.jar is a relative path and resolves against m_dist, the working directory set
        // below.
        command[3] = "nornedor.jar" + File.pathSeparator + new File(m_ext, "JCP.jar");
        command[4] = "nornedor.Main";
        System.arraycopy(args, 0, command, 5, args.length);
        // Output is appended to target/installer.log; any non-zero exit code fails the test.
        Process process = new ProcessBuilder(command).directory(m_dist).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/installer.log"))).start();
        assertEquals(0, process.waitFor());
    }

    // the class lists that the installer's process left in java.util.prefs (this JVM would answer from its cache)
    private static boolean registered(Class config, Class cls) throws Exception
    {
        // Dots in the package name become directories, and a missing file counts as nothing
        // registered.
        File prefs = new File(System.getProperty("java.util.prefs.userRoot"), ".java/.userPrefs/" + config.getPackage().getName().replace('.', '/') + "/prefs.xml");
        // The trailing ';' stops a class whose name merely begins with this one from matching.
        return prefs.isFile() && new String(Files.readAllBytes(prefs.toPath()), "UTF-8").indexOf(cls.getName() + ";") != -1;
    }

    /**
     * store covers the page, key store, rtjcard.jar and library; ocf covers the card service
     * factory; nornedor.jar must exist if either is installed.
     */
    private void assertInstalled(boolean store, boolean ocf) throws Exception
    {
        assertEquals(store, registered(MainControlPaneConfig.class, RutokenPage.class));
        assertEquals(store, registered(KeyStoreConfig.class, RutokenStore.class));
        assertEquals(store, new File(m_ext, "rtjcard.jar").isFile());
        assertEquals(store, new File(m_bin, LIB).isFile());
        assertEquals(ocf, registered(OpenCardProperties.class, RutokenCardServiceFactory.class));
        assertEquals(store || ocf, new File(m_ext, "nornedor.jar").isFile());
    }

    @Test
    public void installAll() throws Exception
    {
        run(new String[] { "-install" });
        assertInstalled(true, true);
    }

    @Test
    public void installOcf() throws Exception
    {
        // -ocf alone registers only the card service factory and nornedor.jar.
        run(new String[] { "-install", "-ocf" });
        assertInstalled(false, true);
    }

    @Test
    public void installRutoken() throws Exception
    {
        // -rutoken alone installs everything except the card service factory.
        run(new String[] { "-install", "-rutoken" });
        assertInstalled(true, false);
    }

    @Test
    public void uninstallRemovesAll() throws Exception
    {
        // Installs first so there is something to remove; @After then runs a second -uninstall,
        // which must also exit with 0.
        run(new String[] { "-install" });
        run(new String[] { "-uninstall" });
        assertInstalled(false, false);
    }
}

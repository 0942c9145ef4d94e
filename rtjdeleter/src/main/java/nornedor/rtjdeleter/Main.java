package nornedor.rtjdeleter;

import java.io.File;

/**
 * rtjdeleter.jar: finishes an uninstall by deleting the files it is given that are still there.
 * On Windows the uninstaller's JVM keeps its jars locked until it exits, so it tries again for a while.
 */
public class Main
{
    /**
     * With 500 ms between attempts it gives up silently after about 10 seconds (20 × 0.5 s).
     */
    private static final int ATTEMPTS = 20;

    public static void main(String[] args) throws InterruptedException
    {
        for(int attempt = 0; attempt < ATTEMPTS; attempt++)
        {
            boolean left = false;
            for(int i = 0; i < args.length; i++)
            {
                File file = new File(args[i]);
                // A file already gone counts as done; with no arguments the program returns at
                // once.
                if(file.exists() && !file.delete()) left = true;
            }
            if(!left) return;
            Thread.sleep(500);
        }
    }
}

package com.adobe.coldfusion.entman;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Starts and stops server processes.
 */
public class ProcessServer {

    public static class LinuxCommandUtils {

        /**
         * The command line that runs the server's bin/coldfusion with the action (start, stop, restart).
         *
         * @param jvmConfig the server's jvm.config, read by the script itself
         */
        public static List<String> getCommand(String jvmConfig, String rootDir, String action) {
            return Arrays.asList("/bin/sh", rootDir + File.separator + "bin" + File.separator + "coldfusion", action);
        }
    }
}

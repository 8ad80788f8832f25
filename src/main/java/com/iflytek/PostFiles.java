/*
 * Command-line entry for one upload: logs its arguments, posts the files of processPath through
 * HttpMethods.postFiles, then creates a flag in processPath even when the upload threw, and logs
 * completion.
 */
package com.iflytek;

import com.iflytek.common.FileMethods;
import com.iflytek.common.HttpMethods;

public class PostFiles {

    public static void main(String[] args) throws Exception {

        String baseUrl = args[0];
        String processPath = args[1];
        String requestArgsFileName = args[2];
        // Stays null unless a fourth argument is given; it is passed on to every log call as is.
        String logPath = null;
        if (args.length == 4) {
            logPath = args[3];
        }

        String log = "PostFiles is called. args[0] baseUrl: " + baseUrl
                + " args[1] processPath: " + processPath
                + " args[2] requestArgsFileName: " + requestArgsFileName;

        FileMethods.writeToFile(logPath, log);

        // Trimmed after the first log entry, so that entry shows the path as given.
        if (processPath.endsWith("/") || processPath.endsWith("\\")) {
            processPath = processPath.substring(0, processPath.length() - 1);
        }

        try {
            HttpMethods.postFiles(baseUrl, processPath, requestArgsFileName, logPath);
        } catch (Exception e) {

            FileMethods.writeToFile(logPath, e.toString());

        }
        FileMethods.createFile(processPath + "/flag");
        log = "PostFiles is done. args[0] baseUrl: " + baseUrl
                + " args[1] processPath: " + processPath
                + " args[2] requestArgsFileName: " + requestArgsFileName;

        FileMethods.writeToFile(logPath, log);
    }
}

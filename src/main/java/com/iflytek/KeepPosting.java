/*
 * Runs forever as a polling worker: each pass lists post/flag under the given directory, and for
 * each flag reads the matching post/req/<name>.json job, uploads that job's files through
 * HttpMethods.postFiles and creates a flag in the job's processPath. A flag and its JSON are
 * deleted only after the job succeeds.
 */
package com.iflytek;

import com.google.gson.Gson;
import com.iflytek.common.FileMethods;
import com.iflytek.common.HttpMethods;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class KeepPosting {

    public static void main(String[] args) {

        String exeDir = args[0];
        System.out.println(exeDir);
        int sleepSec = 3;
        // An optional second argument sets the pause between passes in seconds; the default is 3.
        if (args.length == 2) {
            sleepSec = Integer.parseInt(args[1]);
        }

        if (exeDir.endsWith("/") || exeDir.endsWith("\\")) {
            exeDir = exeDir.substring(0, exeDir.length() - 1);
        }

        File flagDir = new File(exeDir + "/post/flag");
        while (true) {
            File[] flagFiles = flagDir.listFiles();
            // listFiles gives null when the directory is missing or unreadable; the loop then
            // retries at once, without sleeping.
            if (flagFiles == null) {
                continue;
            }
            for (File flagFile : flagFiles) {
                // 获取文件名
                String filename = flagFile.getName();
                System.out.println("处理文件 " + filename);

                String jsonFilePath = exeDir + "/post/req/" + filename + ".json";
                File jsonFile = new File(jsonFilePath);
                // 创建一个Gson实例
                Gson gson = new Gson();

                try {

                    // 读取JSON文件内容
                    String content = new String(Files.readAllBytes(Paths.get(jsonFilePath)));

                    // 解析JSON数据
                    Map<String, Object> map = gson.fromJson(content, Map.class);

                    String baseUrl = (String) map.get("baseUrl");
                    String processPath = (String) map.get("processPath");
                    String requestArgsFileName = (String) map.get("requestArgsFileName");
                    String logPath = (String) map.get("logPath");

                    HttpMethods.postFiles(baseUrl, processPath, requestArgsFileName, logPath);

                    FileMethods.createFile(processPath + "/flag");


                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    // A missing or unparsable JSON, a wrong field type or a failed upload lands
                    // here; skipping the deletes leaves both files in place, so the job is retried
                    // on the next pass.
                    continue;
                }

                // 文件处理完
                flagFile.delete();
                jsonFile.delete();

                System.out.println(filename + " 处理结束，删除");
            }

            try {
                // The long literal keeps the millisecond product a long, e.g. 3 seconds gives 3000
                // ms.
                Thread.sleep(sleepSec * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.println("休眠" + sleepSec + " 秒");

        }
    }


}

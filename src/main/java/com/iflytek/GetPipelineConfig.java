/*
 * Downloads a pipeline's configuration into a freshly prepared directory, given base URL, pipeline
 * code, directory and file name, then writes a flag file there.
 */
package com.iflytek;

import com.iflytek.common.FileMethods;
import com.iflytek.common.HttpMethods;

public class GetPipelineConfig {
    public static void main(String[] args) throws Exception {


        String baseUrl = args[0];
        String pipelineCode = args[1];
        String path = args[2];
        String configFileName = args[3];

        if (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }

        // 创建目录
        FileMethods.createDirectory(path);

        // 删除文件
        FileMethods.deleteFiles(path);

        // 远程获取配置文件
        HttpMethods.getPipelineConfig(baseUrl, pipelineCode, path + "/" + configFileName);

        // 创建文件作为flag
        FileMethods.createFile(path + "/flag");

    }


}

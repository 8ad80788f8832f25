/*
 * Wraps the two HTTP calls used by the entry points, each with its own Apache HttpClient that is
 * closed before a normal return. getPipelineConfig fetches a pipeline's configuration and saves
 * the "data" object of the JSON reply as a pretty-printed file. postFiles sends the files of a
 * process directory, together with fields read from a JSON arguments file in that directory, as
 * one multipart POST, logging each step through FileMethods.writeToFile.
 */
package com.iflytek.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpMethods {
    static String baseUrl = "http://172.31.185.62:10001";

    /**
     * Writes the reply's data member as pretty-printed UTF-8 JSON to fileName, replacing any
     * existing file; throws if the reply is not a JSON object or has no "data" object.
     */
    public static void getPipelineConfig(String baseUrl, String pipelineCode, String fileName) throws Exception {
        // 创建 HttpClient
        CloseableHttpClient httpClient = HttpClients.createDefault();


        // 添加参数到 URL
        HttpGet httpGet = new HttpGet(baseUrl + "/pipeline/config?pipelineCode=" + pipelineCode);

        // 执行请求并获取响应
        CloseableHttpResponse response = httpClient.execute(httpGet);
        // The body is read into a string before the response and client are closed, so the JSON
        // parsing below needs no open connection.
        String resStr = EntityUtils.toString(response.getEntity());

        // 消耗响应实体
        EntityUtils.consume(response.getEntity());

        response.close();

        httpClient.close();

        // 解析 JSON 字符串
        JsonObject jsonObject = JsonParser.parseString(resStr).getAsJsonObject();
        // 获取名为 "data" 的 JSON 对象
        JsonObject resData = jsonObject.get("data").getAsJsonObject();
        // 使用 Gson 美化输出
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String prettyJson = gson.toJson(resData);

        // 将字符串写入文件
        Files.write(Paths.get(fileName), prettyJson.getBytes(StandardCharsets.UTF_8));


    }


    /**
     * Does nothing when path/requestArgsFileName is not an existing regular file; otherwise every
     * other entry of path except one named flag is uploaded as a "files" part, alongside text
     * parts taken from the arguments JSON.
     */
    public static void postFiles(String baseUrl, String path, String requestArgsFileName, String logPath) throws IOException {

        // path 中的requestArgsFileName文件存在才执行，否则return
        // 构建文件对象
        File requestArgsFile = new File(path + "/" + requestArgsFileName);
        if (!requestArgsFile.exists() || !requestArgsFile.isFile()) {
            return;
        }


        // 创建 HttpClient
        CloseableHttpClient httpClient = HttpClients.createDefault();


        // 创建 POST 请求
        HttpPost uploadFile = new HttpPost(baseUrl + "/inspection/upload");

        // 创建MultipartEntityBuilder对象
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // 创建一个 File 对象来表示 path 目录
        File directory = new File(path);
        // 获取 path 目录下的所有文件和文件夹
        File[] files = directory.listFiles();
        // 遍历列出所有文件
        for (File file : files) {
            // Excludes the arguments file and the flag, so a directory holding a.jpg, args.json
            // and flag, with args.json as arguments, sends only a.jpg.
            if (!file.getName().equals(requestArgsFileName) && !file.getName().equals("flag")) {
                // 添加文件到MultipartEntity
                builder.addBinaryBody("files", file, ContentType.MULTIPART_FORM_DATA, file.getName());
                FileMethods.writeToFile(logPath, "File " + path + "/" + file.getName() + " is added.");
            }
        }

        // 创建一个Gson实例
        Gson gson = new Gson();

        // 读取JSON文件内容
        String content = new String(Files.readAllBytes(Paths.get(path + "/" + requestArgsFileName)));

        System.out.println("JSON string: " + content);
        FileMethods.writeToFile(logPath, "JSON string: " + content);

        // 解析JSON数据
        Map<String, Object> map = gson.fromJson(content, Map.class);

        // Each element of the content array becomes its own "content" text part, so ["x","y"]
        // sends two parts with the same name.
        List<String> contents = (List<String>) map.get("content");
        if (contents != null) {
            for (String item : contents) {
                builder.addTextBody("content", item, ContentType.TEXT_PLAIN);
            }
        }

        // Each string field below becomes a text part only when present; a JSON null or a missing
        // key adds nothing.
        String pipelineCode = (String) map.get("pipelineCode");
        if (pipelineCode != null) {
            builder.addTextBody("pipelineCode", pipelineCode, ContentType.TEXT_PLAIN);
        }

        String processesCode = (String) map.get("processesCode");
        if (processesCode != null) {
            builder.addTextBody("processesCode", processesCode, ContentType.TEXT_PLAIN);
        }
        String processesTemplateCode = (String) map.get("processesTemplateCode");
        if (processesTemplateCode != null) {
            builder.addTextBody("processesTemplateCode", processesTemplateCode, ContentType.TEXT_PLAIN);
        }
        String productSn = (String) map.get("productSn");
        if (productSn != null) {
            builder.addTextBody("productSn", productSn, ContentType.TEXT_PLAIN);
        }
        String productSnCode = (String) map.get("productSnCode");
        if (productSnCode != null) {
            builder.addTextBody("productSnCode", productSnCode, ContentType.TEXT_PLAIN);
        }
        String productSnModel = (String) map.get("productSnModel");
        if (productSnModel != null) {
            builder.addTextBody("productSnModel", productSnModel, ContentType.TEXT_PLAIN);
        }
        Object sampleTime = map.get("sampleTime");
        if (sampleTime != null) {
            // Gson reads untyped JSON numbers as Double, so 1234567890123 arrives as
            // 1.234567890123E12; casting to long sends it as "1234567890123" and drops any
            // fraction. Values of other types are ignored.
            if (sampleTime.getClass() == Double.class) {
                builder.addTextBody("sampleTime", Long.toString((long) ((double) sampleTime)), ContentType.TEXT_PLAIN);
            } else if (sampleTime.getClass() == String.class) {
                builder.addTextBody("sampleTime", (String) sampleTime, ContentType.TEXT_PLAIN);
            }
        }

        // 生成HttpEntity
        HttpEntity multipart = builder.build();
        uploadFile.setEntity(multipart);

        // 执行请求并获取响应
        CloseableHttpResponse response = httpClient.execute(uploadFile);
        // 将响应实体转换为字符串
        String result = EntityUtils.toString(response.getEntity());
        // The response body is printed and logged whatever the HTTP status; no status check is
        // made.
        System.out.println("Result: " + result);
        FileMethods.writeToFile(logPath, "Result: " + result);

        // 消耗响应实体
        EntityUtils.consume(response.getEntity());

        response.close();

        httpClient.close();


    }


}

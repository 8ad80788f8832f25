// 检测后端的替身（真后端这里拿不到）：只做三个程序调用的两个接口，只听 127.0.0.1。
// 启动：java stubs/BackEndStub.java <port> <dataDir>
//   GET  /pipeline/config?pipelineCode=X  读 <dataDir>/pipelines/X.json，答 {"code":0,"data":…}，没有则 404
//   POST /inspection/upload               存 files 到 <dataDir>/uploads/<productSn>/，答收到的文件名和字段

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackEndStub {

    public static void main(String[] args) throws Exception {
        Path dataDir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        server.createContext("/pipeline/config", ex -> {
            String query = ex.getRequestURI().getQuery();
            String code = query != null && query.startsWith("pipelineCode=") ? query.substring(13) : "";
            Path file = dataDir.resolve("pipelines").resolve(code + ".json");
            if (Files.isRegularFile(file)) {
                reply(ex, 200, "{\"code\":0,\"data\":" + new String(Files.readAllBytes(file), StandardCharsets.UTF_8) + "}");
            } else {
                reply(ex, 404, "{\"code\":404,\"msg\":\"unknown pipelineCode " + esc(code) + "\",\"data\":null}");
            }
        });

        server.createContext("/inspection/upload", ex -> {
            // 按 ISO-8859-1 读，字节一一对应
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            Map<String, byte[]> files = new LinkedHashMap<>();
            Map<String, List<String>> fields = new LinkedHashMap<>();
            for (String part : body.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String value = part.substring(split + 4, part.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                name.find();
                if (name.group(1).equals("files") && fileName.find()) {
                    files.put(Paths.get(fileName.group(1)).getFileName().toString(), value.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    fields.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(value);
                }
            }

            List<String> productSn = fields.get("productSn");
            Path dir = dataDir.resolve("uploads").resolve(productSn != null ? productSn.get(0) : "no-productSn");
            Files.createDirectories(dir);
            StringBuilder res = new StringBuilder("{\"code\":0,\"data\":{\"files\":[");
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                Files.write(dir.resolve(f.getKey()), f.getValue());
                res.append(res.charAt(res.length() - 1) == '[' ? "" : ",").append('"').append(esc(f.getKey())).append('"');
            }
            res.append("],\"fields\":{");
            for (Map.Entry<String, List<String>> f : fields.entrySet()) {
                res.append(res.charAt(res.length() - 1) == '{' ? "" : ",").append('"').append(esc(f.getKey())).append("\":[");
                for (int i = 0; i < f.getValue().size(); i++) {
                    res.append(i > 0 ? "," : "").append('"').append(esc(f.getValue().get(i))).append('"');
                }
                res.append(']');
            }
            reply(ex, 200, res.append("}}}").toString());
        });

        server.start();
        System.out.println("BackEndStub 监听 127.0.0.1:" + args[0] + "，数据目录 " + dataDir.toAbsolutePath());
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] res = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, res.length);
        ex.getResponseBody().write(res);
        ex.close();
    }
}

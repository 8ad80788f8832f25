/*
 * Runs the main methods of GetPipelineConfig, PostFiles and KeepPosting end to end against an
 * in-process HttpServer on loopback. The server records each request's method, URI and body in a
 * shared list and replies with JSON whose data echoes the query string. The list is cleared before
 * each test, so upload() can demand exactly one POST, and assertUploaded then checks that
 * request's multipart parts. KeepPosting runs in a separate JVM, and the test drives it by
 * dropping request and flag files and polling for their effects.
 */
package com.iflytek;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

// 三个程序各走一遍自己的 main，对着本机 127.0.0.1 上的测试服务器
public class ProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static HttpServer server;
    static String baseUrl;
    // 服务器收到的请求："方法 URI\n请求体"
    static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and baseUrl reads it back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on a server thread while tests read the list, hence the
            // copy-on-write list.
            received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + body);
            // For ?pipelineCode=P1 the data is {"asked":"pipelineCode=P1","steps":[1,2]}. A POST
            // has no query, so asked becomes the text null.
            byte[] res = ("{\"code\":0,\"data\":{\"asked\":\"" + ex.getRequestURI().getQuery() + "\",\"steps\":[1,2]}}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, res.length);
            ex.getResponseBody().write(res);
            ex.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clear() {
        received.clear();
    }

    @Test
    public void getPipelineConfigWritesDataAndFlag() throws Exception {
        File dir = new File(tmp.getRoot(), "cfg");
        dir.mkdirs();
        write(new File(dir, "old.json"), "{}");

        GetPipelineConfig.main(new String[]{baseUrl, "P1", dir.getPath() + "/", "config.json"});

        String config = read(new File(dir, "config.json"));
        // Comparing parsed JSON ignores formatting, and the next line then separately requires
        // two-space pretty printing.
        assertEquals(JsonParser.parseString("{\"asked\":\"pipelineCode=P1\",\"steps\":[1,2]}"), JsonParser.parseString(config));
        assertTrue(config.contains("\n  \"asked\""));
        // Files already in the output folder must be gone before the config is written.
        assertFalse(new File(dir, "old.json").exists());
        assertTrue(new File(dir, "flag").exists());
    }

    @Test
    public void postFilesUploadsFilesAndFields() throws Exception {
        File dir = dataFolder("proc");
        File log = new File(tmp.getRoot(), "post.log");

        PostFiles.main(new String[]{baseUrl, dir.getPath(), "req.json", log.getPath()});

        assertUploaded(upload());
        String logText = read(log);
        // The logged path is processPath joined to the file name with "/".
        assertTrue(logText.contains("File " + dir.getPath() + "/a.txt is added."));
        assertTrue(logText.contains("Result: {\"code\":0"));
        assertTrue(logText.contains("PostFiles is done."));
        assertTrue(new File(dir, "flag").exists());
    }

    @Test
    public void postFilesWithoutRequestArgsPostsNothing() throws Exception {
        File dir = tmp.newFolder("empty");
        write(new File(dir, "a.txt"), "aaa");

        // No log path is passed here. Because the folder has no req.json, nothing is posted, yet
        // the flag is still made, leaving exactly a.txt and flag (2 entries).
        PostFiles.main(new String[]{baseUrl, dir.getPath(), "req.json"});

        assertTrue(received.isEmpty());
        assertTrue(new File(dir, "flag").exists());
        assertEquals(2, dir.list().length);
    }

    @Test
    public void keepPostingHandlesFlag() throws Exception {
        File exeDir = tmp.newFolder("exe");
        File reqDir = new File(exeDir, "post/req");
        File flagDir = new File(exeDir, "post/flag");
        reqDir.mkdirs();
        flagDir.mkdirs();
        File dir = dataFolder("proc");
        File log = new File(tmp.getRoot(), "keep.log");
        File out = new File(tmp.getRoot(), "keep.out");

        // Uses the same java binary and classpath as the test. Stdout and stderr both go to
        // keep.out, which is polled below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.iflytek.KeepPosting", exeDir.getPath(), "1")
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            // 坏的 JSON 只跳过，监视不能退出
            write(new File(reqDir, "bad.json"), "{");
            write(new File(flagDir, "bad"), "");
            // Waits up to 300 × 100 ms = 30 s for the log line about flag bad. Only then is the
            // real job sent, so its success shows the watcher survived the bad file.
            for (int i = 0; i < 300 && !read(out).contains("处理文件 bad"); i++) {
                Thread.sleep(100);
            }
            write(new File(reqDir, "job1.json"), "{\"baseUrl\":\"" + baseUrl + "\",\"processPath\":\"" + dir.getPath()
                    + "\",\"requestArgsFileName\":\"req.json\",\"logPath\":\"" + log.getPath() + "\"}");
            write(new File(flagDir, "job1"), "");
            // KeepPosting deleting the job1 flag is the completion signal, with the same 30 s
            // limit.
            for (int i = 0; i < 300 && new File(flagDir, "job1").exists(); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Killing the child JVM in finally stops it outliving the test, even when a wait timed
            // out.
            p.destroyForcibly().waitFor();
        }

        assertUploaded(upload());
        assertTrue(new File(dir, "flag").exists());
        // The handled request file must have been removed from post/req.
        assertFalse(new File(reqDir, "job1.json").exists());
        assertTrue(read(log).contains("Result: "));
    }

    // 两个数据文件加请求参数 JSON
    private File dataFolder(String name) throws Exception {
        File dir = tmp.newFolder(name);
        write(new File(dir, "a.txt"), "aaa");
        write(new File(dir, "b.jpg"), "bbb");
        // sampleTime is a JSON number and must arrive as its digits, 1700000000123.
        write(new File(dir, "req.json"), "{\"content\":[\"c1\",\"c2\"],\"pipelineCode\":\"P1\",\"productSn\":\"SN9\",\"sampleTime\":1700000000123}");
        return dir;
    }

    private static String upload() {
        assertEquals(1, received.size());
        String r = received.get(0);
        assertTrue(r.startsWith("POST /inspection/upload\n"));
        return r;
    }

    private static void assertUploaded(String body) {
        assertTrue(body.contains("name=\"files\"; filename=\"a.txt\""));
        assertTrue(body.contains("name=\"files\"; filename=\"b.jpg\""));
        // Neither the request-args file nor the flag may be uploaded as a file.
        assertFalse(body.contains("filename=\"req.json\""));
        assertFalse(body.contains("filename=\"flag\""));
        assertEquals("c1,c2", fields(body, "content"));
        assertEquals("P1", fields(body, "pipelineCode"));
        assertEquals("SN9", fields(body, "productSn"));
        assertEquals("1700000000123", fields(body, "sampleTime"));
    }

    // 取出同名文本字段的值，逗号相连
    private static String fields(String body, String name) {
        // Skips any further header lines after the name line up to the blank line, then captures
        // one value line. For example, two content parts carrying c1 and c2 yield "c1,c2". Parts
        // named files do not match, because their name line continues with a filename.
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:.+\r\n)*\r\n(.*)\r\n").matcher(body);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            sb.append(sb.length() > 0 ? "," : "").append(m.group(1));
        }
        return sb.toString();
    }

    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

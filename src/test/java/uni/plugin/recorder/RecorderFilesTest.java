/*
 * Drives the recorder plugin end to end through the inherited request helper, sending an action
 * name and a JSON argument string, and checks either the success value or the error message. The
 * tests cover plugin info, the JS log listener, writing, appending, seeking and reading files,
 * copying, moving, listing, resolving and deleting paths. They also check how the store, cache,
 * __doc and file path roots map onto real directories. Each test builds its own files, and later
 * steps read what earlier steps wrote, so the order inside a test matters.
 */
package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import uni.UNIEAB863E.example.HostTest;
import uni.UNIEAB863E.example.UniAppHost;

public class RecorderFilesTest extends HostTest {

    /**
     * NO_WRAP keeps line breaks out of the encoding, so the result can be spliced into a quoted
     * argument and compared directly with the plugin's data field.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The whole answer is the assertion message, so a failed call shows its error text; on success
     * the payload sits under value.
     */
    private JSONObject ok(String action, String args) throws Exception {
        JSONObject answer = request(action, args);
        assertEquals(answer.toJSONString(), "success", answer.getString("status"));
        return answer.getJSONObject("value");
    }

    /**
     * A failed call is recognised by an empty-string status, and the human-readable reason comes
     * back in message.
     */
    private String error(String action, String args) throws Exception {
        JSONObject answer = request(action, args);
        assertEquals(answer.toJSONString(), "", answer.getString("status"));
        return answer.getString("message");
    }

    @Test
    public void getInfoAnswersThePluginAndPackage() throws Exception {
        JSONObject info = ok("getInfo", null);
        assertEquals("RecorderNativePlugin/LM:2026-05-19", info.getString("info"));
        assertEquals("uni.UNIEAB863E", info.getString("bundleId"));
    }

    @Test
    public void jsCallListenerGetsLogsAndIsReplacedWithNoop() throws Exception {
        // Registering twice shows the replacement rule: the first listener is answered with a noop
        // action, and the new one has no answer yet.
        listen();
        assertEquals("request.noSuchAction不存在", error("noSuchAction", null));
        List<JSONObject> logs = events("onLog", null);
        assertEquals("request.noSuchAction不存在", logs.get(logs.size() - 1).getString("message"));
        assertTrue(logs.get(logs.size() - 1).getBooleanValue("isError"));
        UniAppHost.Call first = listener;
        listen();
        assertEquals("noop", first.answer.getString("action"));
        assertEquals(null, listener.answer);
    }

    @Test
    public void writeAppendSeekAndReadBack() throws Exception {
        // The file grows in three steps. "hello" is 5 bytes, appending " world" makes "hello
        // world" at 11 bytes, and writing "J" at seekOffset '0' overwrites the first byte. The
        // result is "Jello world", still 11 bytes.
        String path = ok("writeFile", "{path:'store://w/a.txt', dataBase64:'" + b64("hello") + "'}").getString("fullPath");
        ok("writeFile", "{path:'store://w/a.txt', dataBase64:'" + b64(" world") + "', append:true}");
        ok("writeFile", "{path:'store://w/a.txt', dataBase64:'" + b64("J") + "', seekOffset:'0'}");
        assertEquals("Jello world", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        JSONObject text = ok("readFile", "{path:'store://w/a.txt', type:'text'}");
        assertEquals("Jello world", text.getString("data"));
        assertEquals(11, text.getIntValue("totalSize"));
        // Without a type the data comes back as base64. Offset 6 with size 3 takes bytes 6 to 8 of
        // "Jello world", which are "wor".
        JSONObject chunk = ok("readFile", "{path:'store://w/a.txt', chunkOffset:6, chunkSize:3}");
        assertEquals(b64("wor"), chunk.getString("data"));
        assertEquals(b64("Jello world"), ok("readFile", "{path:'store://w/a.txt'}").getString("data"));
        // Chunked reads are refused in text mode, and the message mentions base64.
        assertTrue(error("readFile", "{path:'store://w/a.txt', type:'text', chunkSize:3}").contains("base64"));

        // A missing file is still a success, with isExists false and empty data rather than an
        // error.
        JSONObject missing = ok("readFile", "{path:'cache://nothing.txt'}");
        assertFalse(missing.getBooleanValue("isExists"));
        assertEquals("", missing.getString("data"));
    }

    @Test
    public void writeRefusesEmptyPathNullAndBadData() throws Exception {
        assertTrue(error("writeFile", "{path:'', dataBase64:'AA=='}").endsWith("文件路径不能为空"));
        assertTrue(error("writeFile", "{path:'store://x'}").endsWith("文件内容Base64不能为null"));
        // 'AAAAA' has five characters, which is not valid base64 length, so the append fails at
        // decoding.
        assertTrue(error("writeFile", "{path:'store://x', dataBase64:'AAAAA', append:true}").startsWith("追加保存文件失败"));
    }

    @Test
    public void copyMoveListResolveAndDelete() throws Exception {
        ok("writeFile", "{path:'store://d/a.txt', dataBase64:'" + b64("abc") + "'}");
        ok("writeFile", "{path:'store://d/sub/b.txt', dataBase64:'" + b64("b") + "'}");
        String copy = ok("copyFile", "{fromPath:'store://d/a.txt', path:'cache://c/a2.txt'}").getString("fullPath");
        assertEquals("abc", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));
        String moved = ok("moveFile", "{fromPath:'cache://c/a2.txt', path:'__doc://m/a3.txt'}").getString("fullPath");
        assertFalse(new File(copy).exists());
        assertTrue(moved.endsWith("/__doc/m/a3.txt"));
        assertTrue(error("copyFile", "{fromPath:'store://d/a.txt', path:'store://d/a.txt'}").contains("不能和源文件路径相同"));
        assertTrue(error("moveFile", "{fromPath:'store://none.txt', path:'store://d/a.txt'}").startsWith("重命名文件失败"));

        // listPath splits entries into files, each with a name and byte size, and dirs, given as
        // bare names; sub was created implicitly by the nested write.
        JSONObject list = ok("listPath", "{path:'store://d'}");
        assertEquals("a.txt", list.getJSONArray("files").getJSONObject(0).getString("name"));
        assertEquals(3, list.getJSONArray("files").getJSONObject(0).getIntValue("size"));
        assertEquals("sub", list.getJSONArray("dirs").getString(0));

        JSONObject info = ok("resolvePath", "{path:'__doc://m/a3.txt', pathInfo:true}").getJSONObject("pathInfo");
        assertTrue(info.getBooleanValue("isExists"));
        assertTrue(info.getBooleanValue("isFile"));
        assertEquals(3, info.getIntValue("size"));
        // pathInfo is added only when requested.
        assertFalse(ok("resolvePath", "{path:'store://d/'}").containsKey("pathInfo"));

        // deleteFile checks the isDir flag against what the path really is, in both directions.
        assertTrue(error("deleteFile", "{path:'store://d'}").endsWith("此路径为文件夹"));
        assertTrue(error("deleteFile", "{path:'store://d/a.txt', isDir:true}").endsWith("此路径为文件"));
        ok("deleteFile", "{path:'store://d/a.txt'}");
        String dir = ok("deleteFile", "{path:'store://d', isDir:true}").getString("fullPath");
        assertFalse(new File(dir).exists());
    }

    @Test
    public void pathsResolveInTheirRootsAndNoClimbingOut() throws Exception {
        // A bare path falls back to the store root, the scheme is matched case-insensitively, and
        // __doc lives under the store directory.
        String store = ok("resolvePath", "{path:'store://x'}").getString("fullPath");
        assertEquals(store, ok("resolvePath", "{path:'x'}").getString("fullPath"));
        assertEquals(host.activity.getExternalFilesDir(null).getPath() + "/x", store);
        assertEquals(host.activity.getExternalCacheDir().getPath() + "/y", ok("resolvePath", "{path:'CACHE://y'}").getString("fullPath"));
        assertEquals(host.activity.getExternalFilesDir(null).getPath() + "/__doc/z", ok("resolvePath", "{path:'__doc://z'}").getString("fullPath"));
        assertEquals("/tmp/f", ok("resolvePath", "{path:'file:///tmp/f'}").getString("fullPath"));
        // The Java literal yields JSON text with doubled backslashes, which parses to \tmp\g;
        // backslashes become slashes, giving an absolute path.
        assertEquals("/tmp/g", ok("resolvePath", "{path:'\\\\tmp\\\\g'}").getString("fullPath"));

        // Any ".." that climbs above a root's directory is refused with the root's name in the
        // message.
        assertTrue(error("resolvePath", "{path:'store://../x'}").endsWith("路径超出了store://的目录范围"));
        assertTrue(error("resolvePath", "{path:'__doc://../x'}").endsWith("路径超出了__doc://的目录范围"));
        assertTrue(error("resolvePath", "{path:'file://tmp'}").endsWith("必须是/"));
        assertTrue(error("resolvePath", "{path:'cache:///tmp'}").endsWith("不能是/"));
        assertTrue(error("resolvePath", "{path:'ftp://a'}").endsWith("不支持ftp://路径"));
        assertTrue(error("readFile", "{path:''}").endsWith("文件路径不能为空"));
        // An absent path gives different wording per action: empty for deleteFile, null for
        // listPath.
        assertTrue(error("deleteFile", "{}").endsWith("路径不能为空"));
        assertTrue(error("listPath", "{}").endsWith("路径不能为null"));
    }

    @Test
    public void debugInfoAnswersMemoryUsage() throws Exception {
        assertTrue(ok("debugInfo", null).containsKey("appMemoryUsage"));
    }
}

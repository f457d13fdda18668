/*
 * Drives the file picker through the example host against six files written into a temporary
 * folder before each case. choose calls a ChooseFile method with a selection count and that folder
 * as the only path, then runs the host briefly. rows reads the shown texts back, keeping only
 * those shaped like a file name. The cases cover the tabs, checking up to the count, confirming,
 * sorting, recreation, back, and the dialog shown when file access is missing.
 */
package com.example.choosefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.choosefile.activity.MainActivity;
import com.example.choosefile.adapter.FolderDataRecycleAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import uni.UNIEAB863E.example.ExampleRun;
import uni.UNIEAB863E.example.HostTest;
import uni.UNIEAB863E.example.UniAppHost;

public class ChooseFileTest extends HostTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void makeFiles() throws Exception {
        // chooseList is static, so selections left by an earlier case are cleared before the files
        // are made.
        FolderDataRecycleAdapter.chooseList.clear();
        // Sizes in bytes and ages in seconds give fixed orders. By size: a.txt 9, d.zip 300, b.JPG
        // 5000, c.mp3 20000. By time, newest first: c.mp3, b.JPG, a.txt, d.zip. empty.pdf has no
        // bytes and x.unknown has an unknown suffix.
        write("a.txt", 9, 3000);
        write("sub/b.JPG", 5000, 2000);
        write("c.mp3", 20000, 1000);
        write("d.zip", 300, 4000);
        write("empty.pdf", 0, 0);
        write("x.unknown", 10, 0);
    }

    private void write(String name, int size, long ageSeconds) throws Exception {
        File f = new File(folder.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        // setLastModified takes milliseconds, hence the factor of 1000.
        f.setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
    }

    private UniAppHost.Call choose(String method, int count) throws Exception {
        JSONObject options = new JSONObject();
        options.put("count", count);
        options.put("paths", new JSONArray(List.of(folder.getRoot().getPath())));
        UniAppHost.Call call = host.call("ChooseFile", method, options);
        host.run(300);
        return call;
    }

    private List<Object> texts() {
        return ExampleRun.show(host.top()).getJSONArray("texts");
    }

    /** The file names that the current tab shows, in order. */
    private String rows() {
        StringBuilder names = new StringBuilder();
        for (Object text : texts()) {
            // The pattern keeps texts like b.JPG and drops tab names, labels such as 确认 (0/2), and
            // sizes such as 9B, which have no dot.
            if (text.toString().matches("[a-zA-Z]+\\.[a-zA-Z]\\w*")) names.append(text).append(' ');
        }
        return names.toString().trim();
    }

    private void click(String text) {
        ExampleRun.click(host.top(), text);
        host.run(300);
    }

    @Test
    public void chooseSyncScansThenShowsTheSixTabs() throws Exception {
        step("{grant:['android.permission.MANAGE_EXTERNAL_STORAGE']}");
        choose("chooseSync", 2);
        host.run(1500);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(texts().containsAll(List.of("全部", "文档", "图片", "视频", "音频", "压缩包", "确认 (0/2)")));
        // The rows pattern would also match empty.pdf and x.unknown, so this expects the picker to
        // leave both out; sorted is used because the default order is not under test.
        assertEquals("a.txt b.JPG c.mp3 d.zip", sorted(rows()));
        click("图片");
        assertEquals("b.JPG", rows());
        click("压缩包");
        assertEquals("d.zip", rows());
    }

    private static String sorted(String names) {
        // A TreeSet sorts the names and drops repeats.
        return String.join(" ", new java.util.TreeSet<>(List.of(names.split(" "))));
    }

    @Test
    public void chooseAsyncShowsTabsAtOnceAndFillsThem() throws Exception {
        step("{grant:['android.permission.MANAGE_EXTERNAL_STORAGE']}");
        choose("chooseAsync", 1);
        assertTrue(texts().containsAll(List.of("全部", "压缩包", "<iv_loading>")));
        host.run(2500);
        assertFalse(texts().contains("<iv_loading>"));
        assertEquals("a.txt b.JPG c.mp3 d.zip", sorted(rows()));
    }

    @Test
    public void checkingRowsStopsAtCountAndConfirmAnswersThem() throws Exception {
        step("{grant:['android.permission.MANAGE_EXTERNAL_STORAGE']}");
        UniAppHost.Call call = choose("chooseSync", 2);
        host.run(1500);
        ExampleRun.check(host.top(), "a.txt");
        ExampleRun.check(host.top(), "c.mp3");
        // The size line sums the checked files: 9 + 20000 = 20009 bytes, and 20009 / 1024 gives
        // 19.54KB.
        assertTrue(texts().containsAll(List.of("确认 (2/2)", "已选择：19.54KB")));
        ExampleRun.check(host.top(), "d.zip");
        assertEquals("不能在选了!", ShadowToast.getTextOfLatestToast());
        // The third check is refused while two are held, so the d.zip row stays unchecked and the
        // count stays 2/2.
        assertTrue(texts().containsAll(List.of("[ ] ", "确认 (2/2)")));
        ExampleRun.check(host.top(), "c.mp3");
        ExampleRun.check(host.top(), "d.zip");
        // Unchecking c.mp3 frees a place for d.zip: 9 + 300 = 309 bytes, shown as 309B.
        assertTrue(texts().containsAll(List.of("确认 (2/2)", "已选择：309B")));

        click("确认");
        JSONObject answer = call.answer;
        assertEquals("success", answer.getString("code"));
        // Entries follow the order of checking, so a.txt comes before d.zip; each entry has
        // exactly five keys.
        JSONObject first = answer.getJSONArray("res").getJSONObject(0);
        assertEquals("a.txt", first.getString("fileName"));
        assertEquals(new File(folder.getRoot(), "a.txt").getPath(), first.getString("filePath"));
        assertEquals(9, first.getIntValue("fileSize"));
        assertEquals("9B", first.getString("fileSizeHelp"));
        assertEquals(5, first.size());
        assertEquals("d.zip", answer.getJSONArray("res").getJSONObject(1).getString("fileName"));
        assertTrue(host.screens.isEmpty());
    }

    @Test
    public void theSortDialogReordersByTimeOrSize() throws Exception {
        step("{grant:['android.permission.MANAGE_EXTERNAL_STORAGE']}");
        choose("chooseSync", 1);
        host.run(1500);
        click("时间");
        click("大小");
        click("升序");
        // Ascending size gives 9, 300, 5000, 20000 bytes, and the sort button then shows the
        // chosen type.
        assertEquals("a.txt d.zip b.JPG c.mp3", rows());
        assertTrue(texts().contains("大小"));
        click("大小");
        click("时间");
        click("降序");
        // Descending time lists the newest first: ages of 1000, 2000, 3000 and 4000 seconds.
        assertEquals("c.mp3 b.JPG a.txt d.zip", rows());
        assertTrue(texts().contains("时间"));
    }

    @Test
    public void sortingBeforeTheScanHasBuiltTheTabsKeepsThePickerOpen() throws Exception {
        JSONObject options = new JSONObject();
        options.put("count", 1);
        host.call("ChooseFile", "chooseSync", options);
        // There is no storage grant and only a single host step, so the scan has not built the
        // tabs when the sort is picked.
        host.step();
        ExampleRun.click(host.top(), "时间");
        ExampleRun.click(host.top(), "升序");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void withoutPathsTheDefaultFoldersAreScanned() throws Exception {
        step("{grant:['android.permission.MANAGE_EXTERNAL_STORAGE']}");
        host.call("ChooseFile", "chooseSync", new JSONObject());
        host.run(1500);
        assertTrue(texts().containsAll(List.of("全部", "压缩包")));
    }

    @Test
    public void aRecreatedPickerScansAgain() throws Exception {
        step("{grant:['android.permission.MANAGE_EXTERNAL_STORAGE']}");
        choose("chooseSync", 1);
        host.run(1500);
        // Recreating the picker screen must start a new scan that fills the rows again.
        host.screens.get(0).recreate();
        host.run(1500);
        assertEquals("a.txt b.JPG c.mp3 d.zip", sorted(rows()));
    }

    @Test
    public void backClosesWithoutAnswer() throws Exception {
        step("{grant:['android.permission.MANAGE_EXTERNAL_STORAGE']}");
        UniAppHost.Call call = choose("chooseSync", 1);
        step("{back:true}");
        assertTrue(host.screens.isEmpty());
        // Back answers nothing: the call keeps a null answer while every screen closes.
        assertNull(call.answer);
    }

    @Test
    public void withoutFileAccessTheDialogOpensTheSettings() throws Exception {
        // Without the MANAGE_EXTERNAL_STORAGE grant the picker shows the permission dialog instead
        // of scanning.
        choose("chooseSync", 1);
        JSONObject shown = ExampleRun.show(host.top());
        assertEquals(List.of("没有权限!", "请允许读取手机文件!", "取消", "确认"), shown.getJSONArray("dialog"));
        click("确认");
        assertTrue(host.screens.isEmpty());
    }
}

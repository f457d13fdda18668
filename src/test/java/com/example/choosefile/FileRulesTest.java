/*
 * Checks the file picker's plain rules without a host: suffix matching for the file classes, byte
 * counts as text, and SortComparator's orders over three files with distinct sizes and times.
 */
package com.example.choosefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.choosefile.model.FileInfo;
import com.example.choosefile.model.SortComparator;
import com.example.choosefile.utils.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileRulesTest {

    @Test
    public void suffixClassesIgnoreCaseAndAllHoldsEveryClass() {
        assertTrue(FileUtil.checkSuffix("Report.DOCX", FileUtil.DOCUMENT));
        assertTrue(FileUtil.checkSuffix("a.wmf", new String[]{"WMF"}));
        // A name equal to a suffix but without a dot does not match, and a null name matches
        // nothing, not even ALL.
        assertFalse(FileUtil.checkSuffix("docx", FileUtil.DOCUMENT));
        assertFalse(FileUtil.checkSuffix("a.mp3", FileUtil.VIDEO));
        assertFalse(FileUtil.checkSuffix(null, FileUtil.ALL));
        // Every suffix of each class must also appear in ALL.
        for (String[] kind : new String[][]{FileUtil.DOCUMENT, FileUtil.IMAGE, FileUtil.VIDEO, FileUtil.AUDIO, FileUtil.COMPRESS}) {
            assertTrue(Arrays.asList(FileUtil.ALL).containsAll(Arrays.asList(kind)));
        }
    }

    @Test
    public void sizesAsText() {
        assertEquals("0B", FileUtil.FormetFileSize(0));
        // Below 1024 the count stays in bytes with no decimals. Above that it uses two decimals:
        // 1536 / 1024 = 1.50KB.
        assertEquals("1023B", FileUtil.FormetFileSize(1023));
        assertEquals("1.50KB", FileUtil.FormetFileSize(1536));
        assertEquals("2.00MB", FileUtil.FormetFileSize(2 * 1048576));
        assertEquals("1.00GB", FileUtil.FormetFileSize(1073741824));
    }

    private static FileInfo file(String name, long size, long time) {
        FileInfo f = new FileInfo();
        f.setFileName(name);
        f.setFileSize(size);
        f.setTimestamp(time);
        return f;
    }

    private static String order(SortComparator.SortEnum direction, String type) {
        // Sizes a 5, b 9, c 1 and times a 30, b 10, c 20 make every order distinct: size ascending
        // gives cab, time ascending gives bca.
        List<FileInfo> list = new ArrayList<>(List.of(file("a", 5, 30), file("b", 9, 10), file("c", 1, 20)));
        list.sort(new SortComparator(direction, type));
        StringBuilder names = new StringBuilder();
        for (FileInfo f : list) names.append(f.getFileName());
        return names.toString();
    }

    @Test
    public void sortOrders() {
        assertEquals("cab", order(SortComparator.SortEnum.ASC, SortComparator.SORT_TYPE_SIZE));
        assertEquals("bac", order(SortComparator.SortEnum.DESC, SortComparator.SORT_TYPE_SIZE));
        assertEquals("bca", order(SortComparator.SortEnum.ASC, SortComparator.SORT_TYPE_TIME));
        assertEquals("acb", order(SortComparator.SortEnum.DESC, SortComparator.SORT_TYPE_TIME));
        // An unknown sort type leaves the list in the order it was built.
        assertEquals("abc", order(SortComparator.SortEnum.DESC, ""));
    }
}

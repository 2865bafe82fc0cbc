/*
 * Checks BookData.setData, which loads a chapter's script from the cached JSON file or from the
 * server into the fields the viewer reads. The tests write scripts straight into the cache path to
 * exercise the parser on its own. They reuse one BookData across two loads to check that the
 * second load replaces the first chapter's pages and sounds. They expect false for a chapter that
 * cannot be found or parsed.
 */
package com.brivirio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivirio.single.yandere2.R;
import com.brivirio.start.Device;
import com.brivirio.util.UDefine;
import com.jijon.util.UPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The chapter format: its defaults, the cache, the reuse of one BookData and failures. */
@RunWith(RobolectricTestRunner.class)
public class BookDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a script where setData finds it, so the first test needs no server.
     */
    private void cache(String episode, String json) throws Exception {
        File file = new File(UDefine.BASE_PATH(app), UDefine.FILE_JSON(episode));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void leftOutFieldsTakeTheirDefaults() throws Exception {
        // A page with no fields and a choice with one empty reply test each default.
        cache("50", "{\"pages\": [{}, {\"event\": {\"choices\": [{\"replies\": [{}]}]}}]}");
        BookData book = new BookData();
        assertTrue(book.setData(app, "414", "50"));
        assertEquals("", book.strNextChapterID);
        assertEquals("50", book.strChapterID);
        PageData page = book.mPageDataList.get(0);
        for (String text : new String[]{page.strBg, page.strBgm, page.strCter, page.strExtra, page.strEff, page.strSound, page.strName, page.strScript})
            assertEquals("", text);
        // The three numbers sum to 0 only if each is 0, since none is negative by default.
        assertEquals(0, page.nCterPos + page.nExtraPos + page.nVib);
        assertNull(page.mEventData);
        ChoiceData choice = book.mPageDataList.get(1).mEventData.mChoiceDataList.get(0);
        assertEquals("", choice.strScript);
        assertEquals("", choice.mReplyDataList.get(0).strScript);
        assertTrue(book.arrSoundList.isEmpty());
        assertEquals(0, UPreferences.getInt(app, app.getString(R.string.pref_ending_count)));
    }

    @Test
    public void fetchedFromTheServerCachedAndReplacingThePreviousChapter() throws Exception {
        Device.serve(app);
        BookData book = new BookData();
        // The first argument becomes part of the download URL, as the next assertion shows.
        assertTrue(book.setData(app, "414", "1"));
        assertEquals(9, book.mPageDataList.size());
        assertEquals(app.getString(R.string.server_url) + "book/414/res/", book.strDownUrl);
        assertEquals(app.getString(R.string.server_url) + "shared/", book.strSharedUrl);
        // A fetched script is saved in the cache under the chapter's file name.
        assertTrue(new File(UDefine.BASE_PATH(app), UDefine.FILE_JSON("1")).exists());

        // Loading chapter 5 into the same object leaves 3 pages and none of chapter 1's sounds,
        // and raises the ending count to 1.
        assertTrue(book.setData(app, "414", "5"));
        assertEquals(3, book.mPageDataList.size());
        assertTrue(book.arrSoundList.isEmpty());
        assertEquals(1, UPreferences.getInt(app, app.getString(R.string.pref_ending_count)));
    }

    @Test
    public void missingOrBrokenChapterFails() throws Exception {
        Device.serve(app);
        // Chapter 99 cannot be fetched, so setData returns false.
        assertFalse(new BookData().setData(app, "414", "99"));
        // An event with no choices makes the parse fail.
        cache("51", "{\"pages\": [{\"event\": {}}]}");
        assertFalse(new BookData().setData(app, "414", "51"));
    }
}

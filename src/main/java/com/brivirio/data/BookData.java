/*
 * Loads one chapter's JSON script into plain fields and a tree of PageData, EventData and
 * ChoiceData. setData looks for the script in the base folder under the episode's file name. If it
 * is absent, setData downloads it once from the server's book path, so later calls reuse the
 * cached file. readPage reads pages recursively, since each choice carries its own reply pages.
 * strDownUrl and strSharedUrl are set as server base URLs for per-book and shared files.
 */
package com.brivirio.data;

import android.content.Context;

import com.brivirio.single.yandere2.R;
import com.brivirio.util.UDefine;
import com.jijon.util.UPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * One chapter of the book. The chapter format is described in the README.
 */
public class BookData {
    public String strChapterID = "";
    public String strTitle = "";
    public String strNextChapterID = "";
    public String strDownUrl = "";
    public String strSharedUrl = "";
    public List<String> arrSoundList = new ArrayList<String>();
    public List<PageData> mPageDataList = new ArrayList<PageData>();

    /**
     * Reads the chapter's script from its cached file, fetching it from the book server first when
     * it is not there. False when it can't be fetched or read.
     */
    public boolean setData(Context context, String nid, String episode) {
        try {
            String strServer = context.getString(R.string.server_url);
            // FILE_JSON(episode) names the file both locally and on the server. With server url S
            // and nid 7, the request goes to S + "book/7/" + that name.
            File file = new File(UDefine.BASE_PATH(context), UDefine.FILE_JSON(episode));
            if (!file.exists())
                fetch(context, strServer + "book/" + nid + "/" + UDefine.FILE_JSON(episode), file);

            // Parsing comes before the clears, so text that isn't JSON leaves the previous
            // chapter's lists untouched.
            JSONObject object = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            arrSoundList.clear();
            mPageDataList.clear();

            strChapterID = episode;
            strTitle = object.optString("title", "");
            strNextChapterID = object.optString("next", "");
            // Only a positive value is stored, replacing the previous count; 0 or a missing key
            // leaves it as it was.
            int nEnding = object.optInt("ending", 0);
            if (nEnding > 0)
                UPreferences.setInt(context, context.getString(R.string.pref_ending_count), nEnding);

            JSONArray sounds = object.optJSONArray("sounds");
            // sounds is optional; a missing array leaves the list empty.
            for (int i = 0; sounds != null && i < sounds.length(); i++)
                arrSoundList.add(sounds.getString(i));

            // pages is required: getJSONArray throws when it is absent, and setData returns false.
            JSONArray pages = object.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++)
                mPageDataList.add(readPage(pages.getJSONObject(i)));

            // Set only after a full parse, so these keep their previous values when loading fails.
            strDownUrl = strServer + "book/" + nid + "/res/";
            strSharedUrl = strServer + "shared/";
            return true;
        } catch (Exception e) {
            // Any failure, network or JSON, becomes false, and the exception is dropped.
            return false;
        }
    }

    /**
     * Missing keys become "" or 0. An event must have a choices array. Each choice's optional
     * replies go through readPage again, so a reply can hold an event of its own.
     */
    private PageData readPage(JSONObject object) throws Exception {
        PageData page = new PageData();
        page.strBg = object.optString("bg", "");
        page.strBgm = object.optString("bgm", "");
        page.strCter = object.optString("cter", "");
        page.strExtra = object.optString("extra", "");
        page.strEff = object.optString("eff", "");
        page.strSound = object.optString("sound", "");
        page.strName = object.optString("name", "");
        page.strScript = object.optString("script", "");
        page.nCterPos = object.optInt("cterpos", 0);
        page.nExtraPos = object.optInt("extrapos", 0);
        page.nVib = object.optInt("vib", 0);

        JSONObject event = object.optJSONObject("event");
        if (event != null) {
            page.mEventData = new EventData();
            page.mEventData.nType = event.optInt("type", 0);
            page.mEventData.nIndex = event.optInt("index", 0);
            page.mEventData.nSelectCount = event.optInt("selectcount", 0);

            JSONArray choices = event.getJSONArray("choices");
            for (int i = 0; i < choices.length(); i++) {
                JSONObject item = choices.getJSONObject(i);
                ChoiceData choice = new ChoiceData();
                choice.strScript = item.optString("script", "");
                choice.strSound = item.optString("sound", "");
                choice.nHeartPoint = item.optInt("heart", 0);

                JSONArray replies = item.optJSONArray("replies");
                for (int j = 0; replies != null && j < replies.length(); j++)
                    choice.mReplyDataList.add(readPage(replies.getJSONObject(j)));
                page.mEventData.mChoiceDataList.add(choice);
            }
        }
        return page;
    }

    /**
     * Fetches the file on a worker thread, since the caller may be the main thread, and waits for
     * it.
     */
    private void fetch(final Context context, final String strUrl, final File file) throws Exception {
        // A one-slot array carries the worker's IOException back, because an anonymous class can
        // only capture final locals.
        final IOException[] error = new IOException[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = UDefine.getHeader(context).newCall(new Request.Builder().url(strUrl).build()).execute()) {
                    // A non-2xx reply writes no file, so the next setData tries the download
                    // again.
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code() + " for " + strUrl);
                    // Creates the base folder when it is not there yet.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(response.body().bytes());
                    }
                } catch (IOException e) {
                    error[0] = e;
                }
            }
        });
        thread.start();
        // join blocks the caller until the worker ends, so setData goes on only once the download
        // has finished or failed.
        thread.join();
        if (error[0] != null)
            throw error[0];
    }
}

package com.brivirio.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.brivirio.data.BookMarkData;
import com.brivirio.signle.delicious.BuildConfig;
import com.brivirio.single.yandere2.R;
import com.jijon.util.UPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {
    /** The name a resource file is saved under: "" for an empty name, else the MD5 of the name in hex. */
    public static String getHashCode(String name) {
        // TextUtils.isEmpty covers null as well as "".
        if (TextUtils.isEmpty(name))
            return "";
        // Signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so the result is
        // always 32 hex digits.
        return String.format("%032x", new BigInteger(1, md5(name)));
    }

    /** Undoes the server's AES (ECB, PKCS5), keyed by the MD5 of the app code. */
    public static byte[] getByteDecrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The MD5 digest is 16 bytes, which makes an AES-128 key.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(BuildConfig.APP_CODE), "AES"));
        // Input encrypted with another key, or badly padded, throws to the caller.
        return cipher.doFinal(data);
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every Java platform provides MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /** True once the full version is bought. */
    public static boolean isCharge(Context context) {
        // Set by PaymentActivity once a purchase is paid.
        return UPreferences.getBoolean(context, context.getString(R.string.pref_full_version_payment));
    }

    public static String getGachaEpisodeNo(Context context) {
        return UPreferences.getString(context, context.getString(R.string.pref_gacha_episode));
    }

    /** The file names of the book's ending images. */
    public static List<String> getEndingImage(Context context) {
        // Arrays.asList gives a fixed-size list, so add and remove throw.
        return Arrays.asList(context.getResources().getStringArray(R.array.ending_images));
    }

    public static List<BookMarkData> getBookMarkData(Context context) {
        List<BookMarkData> list = new ArrayList<BookMarkData>();
        // Builds a new list on each call, in the order of the resource array.
        for (String strChapterID : context.getResources().getStringArray(R.array.bookmarks)) {
            BookMarkData data = new BookMarkData();
            data.strChapterID = strChapterID;
            list.add(data);
        }
        return list;
    }

    public static void showToast(Context context, String text) {
        showCustomToast(context, text, Toast.LENGTH_SHORT, false).show();
    }

    /** A toast for the caller to show, centred on the screen when isCenter is set. */
    public static Toast showCustomToast(Context context, String text, int duration, boolean isCenter) {
        Toast toast = Toast.makeText(context, text, duration);
        if (isCenter)
            toast.setGravity(Gravity.CENTER, 0, 0);
        // The toast is returned without being shown. The caller calls show().
        return toast;
    }
}

package com.brivirio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import okhttp3.Request;
import okhttp3.Response;

/** The folders, and the client that sends the app's headers. */
@RunWith(RobolectricTestRunner.class)
public class UDefineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void foldersLieUnderTheAppsFiles() {
        String files = app.getExternalFilesDir(null).getPath();
        assertEquals(files + "/7317/", UDefine.BASE_PATH(app));
        assertEquals(files + "/7317/res/", UDefine.RES_PATH(app));
        assertEquals(files + "/shared/", UDefine.SHARED_PATH(app));
        assertTrue(UDefine.isSharedFile("ee01.png") && UDefine.isSharedFile("gg01.png"));
        assertFalse(UDefine.isSharedFile("aee.png"));
    }

    @Test
    public void clientSendsTheAppsHeaders() throws Exception {
        Headers[] received = new Headers[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received[0] = exchange.getRequestHeaders();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try (Response response = UDefine.getHeader(app).newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build()).execute()) {
            assertEquals(204, response.code());
        } finally {
            server.stop(0);
        }
        assertEquals("bp_single_yandere2", received[0].getFirst("Z-BOOKPAL-COMICS-APPCODE"));
        assertEquals("1.1.2", received[0].getFirst("Z-BOOKPAL-COMICS-APPVER"));
        assertEquals("1", received[0].getFirst("Z-BOOKPAL-COMICS-MARKET"));
        assertEquals("7317", received[0].getFirst("Z-BOOKPAL-COMICS-BID"));
        assertFalse(received[0].getFirst("Z-BOOKPAL-COMICS-DEVICEID").isEmpty());
    }
}

/*
 * Tests the cloud side against a local CloudServer, started on a free port before each test and
 * stopped after it, with ASWear initialised so the storage folders exist. The tests check that a
 * saved user loads back field for field, that encryptPasswd gives fixed hex strings, and that face
 * images download into the face folder and are reused once cached. They also check that CloudMsg
 * survives a JSON round trip with key lookup that ignores case and with bean mapping. Requests
 * must return the echoed reply or a CloudException carrying the HTTP status or -1. Callback
 * results are collected in queues while the main looper is idled so that work posted to it runs.
 */
package com.teltetec.ascloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.teltetec.aswear.ASWear;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ASCloudTest {
    private File served;
    private CloudServer server;

    /**
     * Each test gets its own temporary folder and server, so files written to served can be
     * fetched through server.url().
     */
    @Before
    public void start() throws Exception {
        ASWear.init(RuntimeEnvironment.getApplication());
        served = Files.createTempDirectory("served").toFile();
        server = new CloudServer(served, 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void userSavedLoadsBack() {
        UserInfo user = new UserInfo();
        user.Account = "13900000000";
        user.ID = 12;
        user.Password = "p";
        user.UserName = "Li";
        user.Birthday = "1985-03-04";
        user.Gender = "M";
        user.High = 180;
        user.Weight = 75;
        user.FaceUrl = "http://h/f.png";
        user.save();
        UserInfo loaded = new UserInfo();
        loaded.load();
        // ID comes back as a long and High and Weight as doubles, which is why the expected list
        // uses 12L and 180.0.
        assertEquals(Arrays.asList("13900000000", 12L, "p", "Li", "1985-03-04", "M", 180.0, 75.0, "http://h/f.png"),
                Arrays.asList(loaded.Account, loaded.ID, loaded.Password, loaded.UserName, loaded.Birthday,
                        loaded.Gender, loaded.High, loaded.Weight, loaded.FaceUrl));
        // The year comes from the saved birthday string 1985-03-04.
        assertEquals(1985, loaded.getBirthYear());
    }

    @Test
    public void passwordDigestIsMd5Hex() {
        assertEquals("9098b617171e5464c43a69093fed6963", UserInfo.encryptPasswd("abc"));
        assertEquals("06ae4817652ef6c940bcdeeb5520a229", UserInfo.encryptPasswd("pw21"));
    }

    /**
     * Returns the file on success, the string error on failure, or null when neither callback ran
     * within about 5 seconds of idling the main looper.
     */
    private Object face(UserInfo user) throws InterruptedException {
        final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
        user.getFaceImg(new FileCallback() {
            public void success(File file) {
                result.add(file);
            }

            public void error() {
                result.add("error");
            }
        });
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.poll();
    }

    @Test
    public void faceImage() throws Exception {
        Files.write(new File(served, "me.png").toPath(), "png".getBytes());
        UserInfo user = new UserInfo();
        user.FaceUrl = server.url() + "me.png";
        File file = (File) face(user);
        // The image is saved in the face folder under the last path segment of FaceUrl.
        assertEquals(new File(ASWear.getFaceImageDir(), "me.png"), file);
        user.FaceUrl = server.url() + "missing.png";
        assertEquals("error", face(user));
        user.FaceUrl = server.url() + "me.png";
        // The earlier file still holds the served bytes after the failed download of missing.png.
        assertEquals("png", new String(Files.readAllBytes(file.toPath())));

        // cached: returned without a download
        server.stop();
        assertEquals(file, face(user));

        // An empty FaceUrl gives error rather than a file.
        user.FaceUrl = "";
        assertEquals("error", face(user));
    }

    /**
     * Plain fields of several types plus a nested map of beans, for putBean and getBean to map to
     * and from JSON.
     */
    public static class Bean {
        String name = "";
        int age = 0;
        double height = 0;
        Map<String, Bean> friends = new HashMap<>();
    }

    @Test
    public void cloudMsgRoundTrip() throws Exception {
        CloudMsg msg = new CloudMsg("http://h/");
        msg.put("Name", "belt");
        msg.put("Count", 3L);
        msg.put("Rate", 1.5);
        msg.put("On", true);
        CloudMsg inner = new CloudMsg("");
        inner.put("Id", 9L);
        msg.put("Inner", inner);
        msg.put("Items", Arrays.asList(inner, inner));
        Bean bean = new Bean();
        bean.name = "x";
        bean.age = 30;
        bean.height = 1.75;
        bean.friends.put("pal", new Bean());
        bean.friends.get("pal").name = "y";
        CloudMsg beanMsg = new CloudMsg("");
        beanMsg.putBean(bean);
        msg.put("Bean", beanMsg);

        // Parsing the serialised text back checks that every value put in, nested messages and
        // lists included, survives toString.
        CloudMsg back = new CloudMsg(new JSONObject(msg.toString()));
        // Lookups ignore key case: Name is read as name and Count as COUNT.
        assertEquals("belt", back.getString("name"));
        assertEquals(3, back.getLong("COUNT"));
        assertEquals(1.5, back.getDouble("rate"), 0);
        assertEquals(9, back.getObject("inner").getLong("id"));
        List<CloudMsg> items = back.getList("items");
        assertEquals(2, items.size());
        assertEquals(9, items.get(1).getLong("Id"));
        // getObjectData keeps each key exactly as it was put, with its original case.
        assertEquals(true, back.getObjectData().get("On"));
        Bean got = new Bean();
        back.getObject("Bean").getBean(got);
        assertEquals(Arrays.asList("x", 30, 1.75), Arrays.asList(got.name, got.age, got.height));
        assertEquals("y", back.getObject("Bean").getObject("friends").getObject("pal").getString("name"));
        // A null age in the JSON does not make getBean fail, and height is still set from 2.
        new CloudMsg(new JSONObject("{\"age\":null,\"height\":2}")).getBean(got);
        assertEquals(2.0, got.height, 0);
        try {
            back.getString("Missing");
            fail();
        } catch (CloudException e) {
            // A missing key raises a CloudException with code -1 rather than returning null.
            assertEquals(-1, e.getErrorCode());
        }
    }

    private static Object requestAsync(CloudMsg msg) throws InterruptedException {
        final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
        ASCloud.request(msg, new CloudCallback() {
            public void success(CloudMsg reply) {
                result.add(reply);
            }

            public void error(CloudException e) {
                result.add(e);
            }
        });
        // Waits up to 10 seconds and gives null if neither callback ran.
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void requestGetsTheServersReply() throws Exception {
        CloudMsg msg = new CloudMsg(server.url() + "login");
        msg.put("Account", "a");
        // The server echoes the posted JSON, so the reply holds the same Account.
        assertEquals("a", ASCloud.request(msg).getString("Account"));

        assertEquals("{\"Account\":\"a\"}", requestAsync(msg).toString());
    }

    @Test
    public void refusedOrFailedRequestsGiveCloudException() throws Exception {
        // A server with no contexts answers every request with 404, which post throws as a
        // CloudException carrying that status.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.start();
        String url = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
        try {
            ASCloud.request(new CloudMsg(url));
            fail();
        } catch (CloudException e) {
            assertEquals(404, e.getErrorCode());
        }
        empty.stop(0);

        // Once that server is stopped the connection fails, post turns that into -1, and the
        // asynchronous form passes it to error.
        Object o = requestAsync(new CloudMsg(url));
        assertTrue(o instanceof CloudException);
        assertEquals(-1, ((CloudException) o).getErrorCode());
    }
}

/*
 * Tests the google_drive channel through a fresh FlutterHost, whose Drive server receives the
 * uploads. setUp signs out first, so every test starts with signIn opening its screens, whatever
 * an earlier test left. A test signs in by answering the account screen and then the consent
 * screen. It then checks each operation by the value the plug-in replies with. Replies are read
 * from FlutterHost.Reply after call returns, or after answer when signIn is held back by a screen.
 */
package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.FlutterHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleDrivePluginTest {
    /**
     * The values are strings because finish turns every extra into a String. The test expects the
     * same values back under the same keys in the account JSON.
     */
    private static final Map<String, String> ANN = Map.of("name", "Ann", "email", "ann@example.com", "id", "1001",
            "photo_url", "https://example.com/ann.png");
    private final FlutterHost host = new FlutterHost();

    @Before
    public void setUp() throws Exception {
        host.start();
        drive("signOut", null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Object drive(String method, Object arguments) {
        // This is null when the reply was an error or notImplemented, or when call returned
        // because a screen opened.
        return host.call("google_drive", method, arguments).value;
    }

    private void signIn() {
        // The first answer goes to the account screen and the second, with no extras, to the
        // consent screen; each answer takes the next open screen.
        drive("signIn", null);
        host.answer(ANN);
        host.answer(Map.of());
    }

    private String upload(String name, String data) {
        return (String) drive("upload", Map.of("name", name, "data", data));
    }

    @Test
    public void signInAnswersAfterTheScreenThenAsksConsentThenAnswersAtOnce() throws Exception {
        FlutterHost.Reply reply = host.call("google_drive", "signIn", null);
        // Nothing has arrived yet: call returned because the account screen opened.
        assertNull(reply.value);
        host.answer(ANN);
        JSONObject account = new JSONObject((String) reply.value);
        assertEquals("Ann", account.getString("name"));
        assertEquals("ann@example.com", account.getString("email"));
        assertEquals("1001", account.getString("id"));
        assertEquals("https://example.com/ann.png", account.getString("photo_url"));
        // The scopes come from the consent screen, which opened once the first answer was given.
        // screen only peeks, so that screen is still there for the answer below.
        assertArrayEquals(new String[] {"https://www.googleapis.com/auth/drive.file",
                "https://www.googleapis.com/auth/drive.appdata", "email"}, host.screen().getStringArrayExtra("scopes"));
        host.answer(Map.of());
        assertNull(host.screen());
        // Once signed in, signIn replies at once with the same account JSON, without opening a
        // screen.
        assertEquals(reply.value, drive("signIn", null));
    }

    @Test
    public void signInScreenAnsweredWithNoAccountOrBackedOutOfIsAnError() {
        FlutterHost.Reply reply = host.call("google_drive", "signIn", null);
        // Answering with no account extras gives the same sign_in error as backing out with
        // cancel.
        host.answer(Map.of());
        assertEquals("sign_in", reply.code);
        FlutterHost.Reply backedOut = host.call("google_drive", "signIn", null);
        host.cancel();
        assertEquals("sign_in", backedOut.code);
    }

    @Test
    public void signOutMakesTheNextSignInOpenTheScreen() {
        signIn();
        assertEquals("Sign out success", drive("signOut", null));
        assertNull(drive("signIn", null));
        assertNotNull(host.screen());
    }

    @Test
    public void uploadKeepsOnlyTheSevenNewestFiles() {
        signIn();
        String oldest = upload("0.txt", "0");
        String second = upload("1.txt", "1");
        for (int i = 2; i < 8; i++) {
            upload(i + ".txt", "" + i);
        }
        // Eight uploads are made, 0.txt to 7.txt, and only the seven newest are kept. 0.txt is
        // gone, so deleting it gives false, while 1.txt is still there, so deleting it gives true.
        assertEquals(false, drive("deleteFile", Map.of("fileId", oldest)));
        assertEquals(true, drive("deleteFile", Map.of("fileId", second)));
    }

    @Test
    public void getFilesListsTheNewestFirst() throws Exception {
        signIn();
        upload("a.txt", "hello");
        String newest = upload("b.json", "{}");
        JSONArray files = new JSONArray((String) drive("getFiles", null));
        assertEquals(2, files.length());
        JSONObject file = files.getJSONObject(0);
        assertEquals(newest, file.getString("id"));
        assertEquals("b.json", file.getString("name"));
        // "{}" is two bytes, shown as "2 B".
        assertEquals(2, file.getLong("size"));
        assertEquals("2 B", file.getString("sizeReadable"));
        assertEquals("json", file.getString("fileExtension"));
        assertTrue(file.getString("createdTime").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
    }

    @Test
    public void downloadWritesTheFileAndFailsForAnUnknownId() throws Exception {
        signIn();
        String id = upload("d.txt", "some data");
        File dest = File.createTempFile("download", ".txt");
        assertEquals(true, drive("download", Map.of("fileId", id, "destPath", dest.getPath())));
        assertEquals("some data", Files.readString(dest.toPath()));
        assertEquals(false, drive("download", Map.of("fileId", "unknown", "destPath", dest.getPath())));
    }

    @Test
    public void readAsTextGivesTheTextOrNothingForAnUnknownId() {
        signIn();
        String id = upload("r.txt", "line 1\nline 2\n");
        // The trailing newline is dropped, and an unknown id gives an empty string, not an error.
        assertEquals("line 1\nline 2", drive("readAsText", Map.of("fileId", id)));
        assertEquals("", drive("readAsText", Map.of("fileId", "unknown")));
        // Both calls are sent before either reply is awaited, and each answer must still reach its
        // own Reply.
        FlutterHost.Reply first = host.send("google_drive", "readAsText", Map.of("fileId", id));
        FlutterHost.Reply second = host.send("google_drive", "readAsText", Map.of("fileId", "unknown"));
        host.await(first, second);
        assertEquals("line 1\nline 2", first.value);
        assertEquals("", second.value);
    }

    @Test
    public void updateReplacesTheContent() {
        signIn();
        String id = upload("u.txt", "old");
        assertEquals(id, drive("update", Map.of("fileId", id, "data", "new")));
        assertEquals("new", drive("readAsText", Map.of("fileId", id)));
    }

    @Test
    public void deleteFileRemovesItOnce() {
        signIn();
        String id = upload("x.txt", "x");
        assertEquals(true, drive("deleteFile", Map.of("fileId", id)));
        // The reply is the JSON text of an empty list, compared as a string.
        assertEquals("[]", drive("getFiles", null));
        assertEquals(false, drive("deleteFile", Map.of("fileId", id)));
    }

    @Test
    public void callsNeedAnActivityAndAKnownMethod() throws Exception {
        assertTrue(host.call("google_drive", "unknown", null).notImplemented);
        // This host is attached to the engine only, so signIn is refused with no_activity.
        // tearDown does not stop this host, so the test stops it itself.
        FlutterHost detached = new FlutterHost();
        detached.attachToEngine();
        assertEquals("no_activity", detached.call("google_drive", "signIn", null).code);
        detached.stop();
    }

    @Test
    public void theChannelAnswersAfterAConfigurationChange() {
        // After rotate, screen looks at the new activity, so the screen must be opened from the
        // reattached one.
        host.rotate();
        drive("signIn", null);
        assertNotNull(host.screen());
    }
}

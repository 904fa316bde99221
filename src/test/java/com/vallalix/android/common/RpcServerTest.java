/*
 * Drives the app's JSON RPC receiver under Robolectric the way the QA tool does: each test
 * broadcasts a request, runs the main looper, and then reads the broadcasts sent after it. setUp
 * gives this app and the QA tool package the same signature. The tests expect the server to answer
 * only when both the reply package name and that signature match. An answered request is expected
 * to get an ACK broadcast, then a RESPONSE or ERROR broadcast, both addressed to the reply package
 * and carrying the request id. The cases cover listing files, running file operations, killing the
 * process, refusing other senders and reporting failures.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RpcServerTest implements RpcConstants {
    private static final String QA_TOOL = "com.vallalix.android.qatool";
    private static final Signature APP_SIGNATURE = new Signature(new byte[] {1, 2, 3});
    private Application app;
    private File files;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's own package info gets a signature here, so that a sender's signature has
        // something to be compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {APP_SIGNATURE};
        install(QA_TOOL, APP_SIGNATURE);
        files = app.getFilesDir();
    }

    private void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Sends a request as the QA tool does and returns the broadcasts sent back. */
    private List<Intent> call(String replyTo, String method, String json) {
        // Only broadcasts sent after this count belong to this request, because the shadow keeps
        // every broadcast sent in the test.
        int before = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(new Intent(ACTION_JSON_METHOD)
                .putExtra(EXTRA_REQUEST_METHOD, method)
                .putExtra(EXTRA_REQUEST_JSON, json)
                .putExtra(EXTRA_REPLY_PACKAGE_NAME, replyTo)
                .putExtra(EXTRA_REPLY_CLASS_NAME, replyTo + ".Replies")
                .putExtra(EXTRA_REQ_ID, "r1"));
        // The receiver runs only when the main looper is idled, so the replies exist only after
        // this call.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The + 1 skips the request broadcast itself, which the shadow also records; with 3
        // earlier broadcasts, the request is at index 3 and the replies start at index 4.
        return new ArrayList<Intent>(sent.subList(before + 1, sent.size()));
    }

    private JSONObject response(String method, String json) throws Exception {
        List<Intent> replies = call(QA_TOOL, method, json);
        // Index 1 is read because index 0 is expected to be the ACK.
        assertEquals(ACTION_RESPONSE, replies.get(1).getAction());
        return new JSONObject(replies.get(1).getStringExtra(EXTRA_RESPONSE_JSON));
    }

    private File write(String name) throws Exception {
        File file = new File(files, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    @Test
    public void filesListShowsANamedRootOneLevelOrAll() throws Exception {
        write("top.txt");
        write("sub/inner.txt");
        String root = files.getAbsolutePath();
        // The "{internal}/files" path is expected to resolve to getFilesDir, whose absolute path
        // keys the result; without recursion a file maps to null and a folder to an empty object.
        JSONObject flat = response("files.list", "{\"path\":\"{internal}/files\"}").getJSONObject("result").getJSONObject(root);
        assertTrue(flat.isNull("top.txt"));
        assertEquals(0, flat.getJSONObject("sub").length());
        // The same folder named by its absolute path with recursive true is expected to list the
        // folder's contents as well.
        JSONObject deep = response("files.list", "{\"path\":\"" + root + "\",\"recursive\":true}").getJSONObject("result").getJSONObject(root);
        assertTrue(deep.getJSONObject("sub").isNull("inner.txt"));
    }

    @Test
    public void filesDoDeletesThenCopiesAndMoves() throws Exception {
        File gone = write("gone.txt");
        File source = write("source.txt");
        File folder = write("folder/inner.txt").getParentFile();
        // The operations run in order, so the move finds the copy that the step before it made.
        JSONObject result = response("files.do", "{\"operations\":["
                + "{\"op\":\"delete\",\"file\":\"{internal}/files/gone.txt\"},"
                + "{\"op\":\"delete\",\"quiet\":true,\"file\":\"{internal}/files/folder\"},"
                + "{\"op\":\"copy\",\"file\":\"{internal}/files/source.txt\",\"dst\":\"{internal}/files/copy.txt\"},"
                + "{\"op\":\"move\",\"file\":\"{internal}/files/copy.txt\",\"dst\":\"{internal}/files/moved.txt\"}]}");
        assertTrue(result.getBoolean("success"));
        assertEquals(4, result.getJSONArray("operations").length());
        assertFalse(gone.exists());
        // The folder still holds inner.txt, so the delete is expected to remove a non-empty
        // folder.
        assertFalse(folder.exists());
        assertTrue(source.exists());
        assertFalse(new File(files, "copy.txt").exists());
        // write stores each file's own name as its content, so "source.txt" shows that the moved
        // file came from source.txt.
        assertEquals("source.txt", new String(Files.readAllBytes(new File(files, "moved.txt").toPath())));
    }

    @Test
    public void filesDoStopsAtTheFirstFailureUnlessToldNotTo() throws Exception {
        // Three failing steps: an unknown op, a delete of a missing file and a copy of that
        // missing file.
        String operations = "\"operations\":[{\"op\":\"rename\",\"file\":\"a\"},"
                + "{\"op\":\"delete\",\"quiet\":true,\"file\":\"{internal}/files/missing.txt\"},"
                + "{\"op\":\"copy\",\"file\":\"{internal}/files/missing.txt\",\"dst\":\"{internal}/files/b.txt\"}]";
        JSONObject stopped = response("files.do", "{" + operations + "}");
        assertFalse(stopped.getBoolean("success"));
        JSONArray one = stopped.getJSONArray("operations");
        // By default the run stops after the first failure, so only the rename's result is listed.
        assertEquals(1, one.length());
        assertEquals("Unknown Operator: rename", one.getJSONObject(0).getString("exception"));
        // With stopOnFailure false, all three steps run and each reports its own failure.
        JSONArray all = response("files.do", "{\"stopOnFailure\":false," + operations + "}").getJSONArray("operations");
        assertEquals(3, all.length());
        assertFalse(all.getJSONObject(1).getBoolean("success"));
        assertTrue(all.getJSONObject(2).getString("exception").contains("FileNotFoundException"));
    }

    @Test
    public void killEndsTheProcess() throws Exception {
        // kill is expected to answer with an empty JSON object; ShadowProcess only records the
        // kill, so the test process keeps running.
        assertEquals(0, response("kill", "{}").length());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theApprovedQaToolIsAcknowledgedAndAnswered() {
        List<Intent> replies = call(QA_TOOL, "files.list", "{\"path\":\"{databases}\"}");
        assertEquals(2, replies.size());
        assertEquals(ACTION_ACK, replies.get(0).getAction());
        for (Intent reply : replies) {
            assertEquals(QA_TOOL, reply.getComponent().getPackageName());
            assertEquals("r1", reply.getStringExtra(EXTRA_REQ_ID));
        }
    }

    @Test
    public void otherSendersAreNotAnswered() {
        // A package with the right signature but another name gets no reply, not even an ACK.
        install("com.example.other", APP_SIGNATURE);
        assertTrue(call("com.example.other", "kill", "{}").isEmpty());
        // Installing the QA tool again replaces its package info, so the right name with another
        // signature is refused too.
        install(QA_TOOL, new Signature(new byte[] {9}));
        assertTrue(call(QA_TOOL, "kill", "{}").isEmpty());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aFailingRequestIsReportedAsAnError() {
        List<Intent> replies = call(QA_TOOL, "files.format", "{}");
        assertEquals(ACTION_ERROR, replies.get(1).getAction());
        // An unknown method is expected to come back as an ERROR whose message wraps the
        // exception's text.
        assertEquals("Failed: java.lang.RuntimeException: Unsupported RPC method: 'files.format'",
                replies.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));
        // A body that is not valid JSON is expected to produce an ERROR rather than a RESPONSE.
        assertEquals(ACTION_ERROR, call(QA_TOOL, "files.list", "not json").get(1).getAction());
    }
}

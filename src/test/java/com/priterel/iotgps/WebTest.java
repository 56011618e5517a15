/*
 * Exercises the app's web layer under Robolectric against two local HTTP servers: a JDK HttpServer
 * built for each test, and the login server that TestSupport starts once. The per-test server
 * records an upload and serves a fixed file. The helper send runs one WebProc request, checks that
 * the loading dialog is up, then pumps the main looper until the result listener has filled
 * answer. Other tests drive the login and update parsers and the ltk they share through
 * DataManager. The rest cover the dialog helpers, the downloader, Util_File, and PointMiniGraph
 * drawing onto a Canvas that records its arcs.
 */
package com.priterel.iotgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.priterel.iotgps.bt.Util_File;
import com.priterel.iotgps.service.DataManager;
import com.priterel.iotgps.view.PointMiniGraph;
import com.priterel.iotgps.web.CommonDialogs;
import com.priterel.iotgps.web.DownloadManager;
import com.priterel.iotgps.web.LodingDialog;
import com.priterel.iotgps.web.ProcBase;
import com.priterel.iotgps.web.ProcLogin;
import com.priterel.iotgps.web.ProcUpdate;
import com.priterel.iotgps.web.SimpleDialog;
import com.priterel.iotgps.web.WEBDefine;
import com.priterel.iotgps.web.WebProc;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** WebProc, its parsers and dialogs, downloads, Util_File and PointMiniGraph. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Body served at /rp_cam2.zip, compared byte for byte with the downloaded file.
     */
    private static final byte[] FILE = "PK zipped track log".getBytes(StandardCharsets.UTF_8);
    private Activity activity;
    private HttpServer server;
    /**
     * Raw multipart body of the last /upload request; it is set on the server's thread and read
     * only after waitFor has seen the answer.
     */
    private String uploaded;
    /**
     * send's listener fills this with exactly cmd, value, flag and message in that order, so tests
     * read them as indexes 0 to 3.
     */
    private final List<Object> answer = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system pick a free port, which local() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers flag true so that WebProc reports the upload as a success.
        server.createContext("/upload", exchange -> {
            uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, "{\"flag\":\"true\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/rp_cam2.zip", exchange -> reply(exchange, FILE));
        server.start();
    }

    /**
     * Sends the exact body length before the body; closing the stream ends the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String local(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs one request to completion: it clears the previous answer, sends under cmd "login", and
     * checks the loading dialog is showing before the looper is pumped. It then waits up to 10 s
     * for the listener.
     */
    private void send(String url, HashMap<String, String> params, HashMap<String, String> files) {
        answer.clear();
        WebProc proc = new WebProc(activity, new WebProc.OnResultListener() {
            public void OnWebReturnInBackground(String cmd, String value) { }
            public void OnWebReturn(String cmd, String value, boolean flag, String msg) {
                answer.addAll(Arrays.asList(cmd, value, flag, msg));
            }
        }, true);
        proc.setURL(url);
        proc.SendWeb("login", params, files, "로딩 중");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LodingDialog && ShadowDialog.getLatestDialog().isShowing());
        TestSupport.waitFor(() -> !answer.isEmpty());
    }

    /**
     * Throws ClassCastException if the view with that id isn't a TextView, and
     * NullPointerException if the dialog has no such view.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void webProcHandsOnFlagAndMessageAndShowsErrors() {
        HashMap<String, String> params = new ProcLogin().GetParm("demo", "demo1234", null, "push-id", WEBDefine.VER);
        String login = "http://127.0.0.1:" + TestSupport.PORT + "/mobile" + ProcLogin.URL;
        // Two back-to-back requests from one WebProc with a null listener. The test only waits for
        // every dialog they showed to close again, so overlapping requests must not leave a
        // loading dialog up.
        WebProc twice = new WebProc(activity, null, false);
        twice.setURL(login);
        twice.SendWeb("login", params, "1");
        twice.SendWeb("login", params, "2");
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // The same parameters through send must come back with cmd "login", flag true, and a raw
        // JSON value that holds an ltk.
        send(login, params, null);
        assertEquals(Arrays.asList("login", true), Arrays.asList(answer.get(0), answer.get(2)));
        assertTrue(((String) answer.get(1)).contains("\"ltk\""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // params is the map GetParm built. With a wrong password the login server answers flag
        // E0101, and the test expects the resulting message both in the listener and in the error
        // dialog.
        params.put("uInfo_pw", "wrong");
        send(login, params, null);
        assertEquals(Arrays.asList(false, "인증 실패."), answer.subList(2, 4));
        assertEquals("인증 실패.", text(ShadowDialog.getLatestDialog(), R.id.tv_msg));

        // No context is registered for /nothing, so the JDK server answers 404, and WebProc is
        // expected to report the connection-error string.
        send(local("/nothing"), params, null);
        assertEquals(activity.getString(R.string.err_cnnt_server), answer.get(3));
    }

    @Test
    public void webProcSendsFiles() throws Exception {
        File track = File.createTempFile("track", ".log");
        Files.write(track.toPath(), "GPS-TRACK-LOG".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> params = new HashMap<>();
        params.put("uInfo_ID", "demo");
        HashMap<String, String> files = new HashMap<>();
        // The file map goes from form field name to local path; the part is sent under that field
        // name.
        files.put("log_file", track.getPath());
        send(local("/upload"), params, files);
        assertEquals(true, answer.get(2));
        // Each form field is a multipart part: its name header, a blank line (CRLF CRLF), then the
        // value. The file part also carries the temp file's name.
        assertTrue(uploaded.contains("name=\"uInfo_ID\"\r\n\r\ndemo"));
        assertTrue(uploaded.contains("name=\"log_file\"; filename=\"" + track.getName() + "\""));
        assertTrue(uploaded.contains("GPS-TRACK-LOG"));
    }

    @Test
    public void loginAndUpdateParsersKeepTheLtkOfAGoodAnswerOnly() {
        // Both parsers are held to the same rules, so one loop checks each.
        for (ProcBase proc : new ProcBase[]{new ProcLogin(), new ProcUpdate()}) {
            // Clearing the shared ltk first keeps a value left by another test from passing the
            // check below.
            DataManager.getIntance().setLtk(null);
            assertFalse(proc.Parsing(null));
            assertTrue(proc.Parsing("{\"flag\":\"true\",\"ltk\":\"abc\"}"));
            assertEquals("abc", DataManager.getIntance().getLtk());
            // An error flag gives false and sets the error message, and the ltk in that failed
            // answer must not replace "abc".
            assertFalse(proc.Parsing("{\"flag\":\"E0103\",\"ltk\":\"other\"}"));
            assertEquals("존재하지 않는 ID입니다.", proc.GetLastErrMsg());
            assertEquals("abc", DataManager.getIntance().getLtk());
        }
    }

    @Test
    public void commonDialogsShowTheirTextAndCallTheirListeners() {
        CommonDialogs dialogs = new CommonDialogs(activity);
        List<String> clicks = new ArrayList<>();
        DialogInterface.OnClickListener ok = (d, which) -> clicks.add("ok");
        DialogInterface.OnClickListener cancel = (d, which) -> clicks.add("cancel");

        // String variant: the title and message land in tv_title and tv_msg, and btn_ok runs the
        // ok listener and closes the dialog.
        dialogs.showAlertDialog(activity, "GPS", "Tracker offline", ok, cancel);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("GPS", "Tracker offline"), Arrays.asList(text(dialog, R.id.tv_title), text(dialog, R.id.tv_msg)));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        // Resource-id variant resolves both strings. btn_no runs cancel, so clicks ends as ok then
        // cancel, with each listener called once.
        dialogs.showAlertDialog(activity, R.string.app_name, R.string.per1, ok, cancel);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_name), text(dialog, R.id.tv_title));
        assertEquals(activity.getString(R.string.per1), text(dialog, R.id.tv_msg));
        dialog.findViewById(R.id.btn_no).performClick();
        assertEquals(Arrays.asList("ok", "cancel"), clicks);

        // The one-argument variant is a SimpleDialog that shows only a message; its title and
        // second button are GONE.
        dialogs.showAlertDialog(activity, "Saved");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SimpleDialog);
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_no).getVisibility());
        assertEquals("Saved", text(dialog, R.id.tv_msg));

        // clickOnItem(1) calls the listener with which = 1, which adds "item1" as the third click.
        AlertDialog list = dialogs.showListDialog("Devices", new String[]{"IOT GPS", "Spare"}, (d, which) -> clicks.add("item" + which));
        shadowOf(list).clickOnItem(1);
        assertEquals("item1", clicks.get(2));
        // Only the title and items of the multi-select list are checked; its listener does
        // nothing.
        list = dialogs.showListDialogMultSelect("Alerts", new String[]{"Speed", "Zone"}, (d, which, checked) -> { });
        assertEquals("Alerts", shadowOf(list).getTitle().toString());
        assertEquals("Zone", list.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void downloadLandsInExternalStorage() throws Exception {
        // The file is expected in external storage under the same name as the served path.
        File target = new File(Environment.getExternalStorageDirectory(), "rp_cam2.zip");
        new DownloadManager().downloadData(activity, local("/rp_cam2.zip"));
        // The download finishes asynchronously. The test waits for this toast text as the sign of
        // completion before comparing bytes with FILE.
        TestSupport.waitFor(() -> "다운로드완료2".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void utilFileWritesAndReadsBack() throws Exception {
        Util_File util = new Util_File();
        File file = File.createTempFile("firmware", ".bin");
        byte[] data = {1, 2, 3, 4, 5};
        // Writing with length 4 stores only the first 4 of the 5 bytes. read returns the whole
        // file, and a missing file reads as null.
        assertTrue(util.write(file.getPath(), data, 4));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, util.read(file.getPath()));
        assertNull(util.read(new File(file.getParent(), "missing.bin")));
    }

    @Test
    public void pointMiniGraphDrawsTheValueArc() {
        List<float[]> arcs = new ArrayList<>();
        // Records the start, sweep and colour of each arc. The colour int becomes a float on both
        // sides of the comparison, so the exact match with delta 0 holds.
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                arcs.add(new float[]{start, sweep, paint.getColor()});
            }
        };
        PointMiniGraph graph = new PointMiniGraph(activity);
        // The angle range 135 to 405 spans 270 degrees over values 0 to 100, so value 50 gives a
        // sweep of 50 / 100 × 270 = 135 from start 135. That value arc is drawn second, after a
        // full 0 to 360 circle.
        graph.setAngleRange(135, 405, false);
        graph.setValueRange(0, 100, false);
        graph.setValue(50, true);
        graph.draw(canvas);
        assertArrayEquals(new float[]{0, 360, 0xFFEFEFEF}, arcs.get(0), 0);
        assertArrayEquals(new float[]{135, 135, 0xFFF03E00}, arcs.get(1), 0);
        // setAngle sets start 90 and sweep 45 directly, replacing the arc derived from the value.
        graph.setAngle(90, 45, true);
        arcs.clear();
        graph.draw(canvas);
        assertArrayEquals(new float[]{90, 45, 0xFFF03E00}, arcs.get(1), 0);
    }
}

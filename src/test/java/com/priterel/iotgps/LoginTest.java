package com.priterel.iotgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.priterel.iotgps.bt.BTManager;
import com.priterel.iotgps.service.DataManager;
import com.priterel.iotgps.web.WEBDefine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login against the backend stand-in, the web screens beside it and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        assertNotNull(TestSupport.backend); // the stand-in runs before LoginRequest reads WEBDefine.URL
        DataManager.getIntance().setLtk(null);
    }

    private LoginActivity login(String id, String pw) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_id)).setText(id);
        ((EditText) activity.findViewById(R.id.et_pw)).setText(pw);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    private static void assertOpensMain(Activity activity) {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNotNull(DataManager.getIntance().getLtk());
    }

    @Test
    public void knownAccountLogsInAndOpensMain() {
        assertOpensMain(login("demo", "demo1234"));
        assertEquals("", DataManager.getPw(app));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_id)).setText("demo");
        ((EditText) activity.findViewById(R.id.et_pw)).setText("demo1234");
        activity.findViewById(R.id.ll_auto).performClick();
        activity.findViewById(R.id.btn_login).performClick();
        assertOpensMain(activity);
        assertEquals("demo", DataManager.getId(app));
        assertEquals("demo1234", DataManager.getPw(app));
        assertTrue(DataManager.isAuto(app));
    }

    @Test
    public void threeWrongPasswordsLockLoginForThirtyMinutes() {
        LoginActivity activity = login("demo", "wrong");
        TextView err = activity.findViewById(R.id.tv_err);
        for (int count = 1; count <= 3; count++) {
            String expected = app.getString(R.string.login_err, count);
            TestSupport.waitFor(() -> expected.equals(err.getText().toString()));
            if (count < 3) activity.findViewById(R.id.btn_login).performClick();
        }
        assertFalse(activity.findViewById(R.id.btn_login).isClickable());
        assertTrue(DataManager.getErrTime(app) > 0);

        DataManager.setErrTime(app, System.currentTimeMillis() - 29 * 60000);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.btn_login).isClickable());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_err).getVisibility());

        DataManager.setErrTime(app, System.currentTimeMillis() - 31 * 60000);
        again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.btn_login).isClickable());
        assertEquals(0, DataManager.getErrTime(app));
    }

    @Test
    public void emptyPasswordSendsNothing() throws Exception {
        LoginActivity activity = login("demo", "");
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.tv_err).getVisibility());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void autoLoginLogsInByItselfUntilLogout() {
        DataManager.setId(app, "demo");
        DataManager.setPw(app, "demo1234");
        DataManager.setAuto(app, true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo", ((EditText) activity.findViewById(R.id.et_id)).getText().toString());
        assertOpensMain(activity);

        Intent logout = new Intent(app, LoginActivity.class).putExtra("islogout", true);
        activity = Robolectric.buildActivity(LoginActivity.class, logout).setup().get();
        assertFalse(DataManager.isAuto(app));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_id)).getText().toString());
    }

    @Test
    public void unreachableBackendToasts() {
        TestSupport.backend.stop();
        try {
            login("demo", "demo1234");
            TestSupport.waitFor(() -> "연결에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestSupport.startBackend();
        }
    }

    @Test
    public void webScreensLoadTheirPagesAndCloseOnTheMobileHome() {
        String host = app.getString(R.string.HOST);
        Class<?>[] screens = {IDFindActivity.class, PWFindActivity.class, JoinActivity.class};
        String[] paths = {"account/find_id", "account/find_pw", "account/join"};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            WebView web = screen.findViewById(R.id.wb_view);
            assertEquals(host + paths[i] + "?param_apps=100", shadowOf(web).getLastLoadedUrl());
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, host + "account/step2"));
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, host + "mobile/?param_apps=100"));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void mainScreenOpensThePushUrlElseTheMobileHome() {
        TestSupport.bindBleService(app);
        String[] urls = {"https://app.example/mobile/notice?id=7", null};
        for (String url : urls) {
            Intent intent = new Intent(app, LoginActivity.class);
            if (url != null) intent.putExtra("url", url);
            Robolectric.buildActivity(LoginActivity.class, intent).setup();
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(url != null ? url : WEBDefine.URL, shadowOf((WebView) main.findViewById(R.id.wb_view)).getLastLoadedUrl());
            BTManager.releaseInstance();
        }
    }
}

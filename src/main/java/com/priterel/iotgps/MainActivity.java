package com.priterel.iotgps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priterel.iotgps.bt.BTListener;
import com.priterel.iotgps.bt.BTManager;
import com.priterel.iotgps.bt.EnumBTState;
import com.priterel.iotgps.service.DataManager;
import com.priterel.iotgps.web.WEBDefine;

/**
 * The screen after login: the web page a push handed on, else the mobile home, and the state of
 * the Bluetooth link to the device.
 */
public class MainActivity extends AppCompatActivity implements BTListener {
    WebView wbView;
    TextView tvBtState;
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvBtState = findViewById(R.id.tv_bt_state);
        wbView = findViewById(R.id.wb_view);
        wbView.getSettings().setJavaScriptEnabled(true);
        wbView.setWebViewClient(new WebViewClient());
        String url = DataManager.getIntance().getUrl();
        wbView.loadUrl(url == null || url.equals("") ? WEBDefine.URL : url);

        BTManager btManager = BTManager.getInstance(this, handler);
        btManager.setBtListener(this);
        btManager.connect(BTManager.BTNAME, BTManager.UUID_NOTIFY, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BTManager.releaseInstance();
    }

    @Override
    public void onReceive(byte[] buf) {
    }

    @Override
    public void onChanged(byte[] buf) {
    }

    @Override
    public void setBleMtu(int mtu) {
    }

    @Override
    public void onBTState(final EnumBTState state) {
        // GATT callbacks come on other threads
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBtState.setText(BTManager.BTNAME + ": " + state.name());
            }
        });
    }
}

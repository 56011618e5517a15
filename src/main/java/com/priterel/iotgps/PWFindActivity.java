package com.priterel.iotgps;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class PWFindActivity extends AppCompatActivity {
    WebView wbView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwfind);

        wbView = findViewById(R.id.wb_view);
        wbView.getSettings().setJavaScriptEnabled(true);
        wbView.getSettings().setLoadWithOverviewMode(true);
        wbView.getSettings().setUseWideViewPort(true);
        wbView.loadUrl(String.format(getResources().getString(R.string.HOST)) + "account/find_pw?param_apps=" + 100);
        wbView.setWebViewClient(new AccountWebViewClient());
    }
    private class AccountWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String Url) {
            Log.e("url", Url);
            // the site returns to its mobile home page when the flow is done
            if(Url.contains("https://app.example/mobile/?param_apps=")){
                finish();
                return true;
            }
            return false;
        }
    }
}

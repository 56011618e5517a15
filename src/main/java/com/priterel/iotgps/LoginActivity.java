/*
 * Login screen that sends id, password and the stored FCM refid through a Volley LoginRequest. On
 * a response carrying an ltk value it saves the session in DataManager and opens MainActivity.
 * Failed attempts are counted, and the third stores an error time in DataManager that onStart
 * checks to keep the login button disabled for 30 minutes. The auto-login toggle decides whether
 * credentials are saved; when it is on, onCreate fills the fields and logs in at once. OnWebReturn
 * is a second result path, for WebProc replies keyed "login", applying the same success and
 * failure rules.
 */
package com.priterel.iotgps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.priterel.iotgps.service.DataManager;
import com.priterel.iotgps.web.LoginRequest;
import com.priterel.iotgps.web.ProcLogin;
import com.priterel.iotgps.web.WEBDefine;
import com.priterel.iotgps.web.WebProc;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements WebProc.OnResultListener, View.OnClickListener {
    EditText etId;
    EditText etPw;
    TextView tvAuto;
    Button btnLogin;
    LinearLayout llJoin;
    TextView btnFindid;
    TextView btnFindpw;
    TextView tvErr;
    WebProc webProc;
    private RequestQueue queue;
    ProcLogin mProcLogin;
    /**
     * Failed attempts in this instance; the third triggers the lockout. Reset on success, in
     * onCreate and when onStart finds no active lockout.
     */
    int err_count;
    boolean err = false;
    ImageView ivAuto;
    RelativeLayout llAuto;
    String url = "";
    /**
     * Lockout length in milliseconds: 1,800,000 ms is 30 minutes.
     */
    long Errtime = 1800000;
    Intent intent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etId = findViewById(R.id.et_id);
        etPw = findViewById(R.id.et_pw);
        tvAuto = findViewById(R.id.tv_auto);
        ivAuto = findViewById(R.id.iv_auto);
        llAuto = findViewById(R.id.ll_auto);
        btnLogin = findViewById(R.id.btn_login);
        llJoin = findViewById(R.id.ll_join);
        btnFindid = findViewById(R.id.btn_findid);
        btnFindpw = findViewById(R.id.btn_findpw);
        tvErr = findViewById(R.id.tv_err);


        llAuto.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        llJoin.setOnClickListener(this);
        btnFindid.setOnClickListener(this);
        btnFindpw.setOnClickListener(this);





        webProc = new WebProc(this, this, false);

        mProcLogin = new ProcLogin();

        tvErr.setVisibility(View.GONE);
        err_count = 0;
        // A logout hand-off turns auto-login off before the check below, so the user is not logged
        // straight back in.
        if(getIntent().getBooleanExtra("islogout", false)){
            DataManager.setAuto(this, false);
        }

        if(getIntent().getStringExtra("url") != null){
            url = getIntent().getStringExtra("url");
        }

        // Stores the forwarded url, or clears it, so a value from an earlier launch does not
        // linger in the DataManager instance.
        if(url.equals("")) {
            DataManager.getIntance().setUrl("");
        }else{
            DataManager.getIntance().setUrl(url);
        }

        // isauto is set before setLogin so a successful reply saves the credentials again and
        // keeps auto mode on.
        if(DataManager.isAuto(this)){
            isauto = true;
            etId.setText(DataManager.getId(this));
            etPw.setText(DataManager.getPw(this));
            setAuto(true);
            setLogin();
        }else{
            setAuto(false);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Example: an error time set at t and a start at t + 10 minutes is below t + 30 minutes,
        // so the message shows a count of 3 and the button stays unclickable; at t + 31 minutes
        // the error time is cleared and the counter reset.
        long time = System.currentTimeMillis();

        if (DataManager.getErrTime(this) != 0) {
            if (time < DataManager.getErrTime(this) + Errtime){
                tvErr.setVisibility(View.VISIBLE);
                tvErr.setText(String.format(getResources().getString(R.string.login_err), 3));
                btnLogin.setClickable(false);
            } else {
                DataManager.setErrTime(this, 0);
                tvErr.setVisibility(View.GONE);
                err_count = 0;
                btnLogin.setClickable(true);
            }
        } else {
            DataManager.setErrTime(this, 0);
            tvErr.setVisibility(View.GONE);
            err_count = 0;
            btnLogin.setClickable(true);
        }



    }


    public void setLogin(){



        // Success means the body parses as JSON with an ltk field; any exception, from bad JSON or
        // a missing key, goes to the failure branch as a wrong login.
        Response.Listener<String> reponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean result = true;
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    DataManager.getIntance().setLtk(jsonObject.getString(WEBDefine.RES_PRM_LTK));

                } catch (Exception e){
                    e.printStackTrace();
                    result = false;
                }

                if(result){
                    // Credentials are saved only with auto-login on, but the auto flag is saved
                    // either way, so turning it off stops the next automatic login.
                    if (isauto) {
                        DataManager.setId(LoginActivity.this, etId.getText().toString());
                        DataManager.setPw(LoginActivity.this, etPw.getText().toString());
                    }

                    tvErr.setVisibility(View.GONE);
                    err_count = 0;
                    DataManager.setAuto(LoginActivity.this, isauto);
                    LoginActivity.this.startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    LoginActivity.this.finish();

                } else {
                    err_count++;

                    tvErr.setVisibility(View.VISIBLE);
                    tvErr.setText(String.format(getResources().getString(R.string.login_err), err_count));

                    // The third failure in a row records the current time and disables the button
                    // until onStart finds the 30 minutes over.
                    if (err_count >= 3) {
                        DataManager.setErrTime(LoginActivity.this, System.currentTimeMillis());
                        btnLogin.setClickable(false);
                    }
                }
            }
        };
        // Network or HTTP errors only show a toast and do not count toward the three-failure
        // lockout.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", error.toString());
                Toast.makeText(LoginActivity.this, "연결에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        };

        LoginRequest loginRequest = new LoginRequest(etId.getText().toString(), etPw.getText().toString(), DataManager.getRefid(this), reponseListener, errorListener) ;
        // The queue is created on first use and reused for later attempts from this activity.
        if(queue == null){
            queue = Volley.newRequestQueue(this);
        }
        queue.add(loginRequest);
    }
    boolean isauto = false;
    /**
     * Only repaints the checkbox text and image; callers keep isauto in step themselves.
     */
    public void setAuto(boolean mode){
        if(mode) {
            tvAuto.setTextColor(getResources().getColor(R.color.auto_on));
            ivAuto.setImageResource(R.drawable.logon_check);
        } else {

            tvAuto.setTextColor(getResources().getColor(R.color.et_hint));
            ivAuto.setImageResource(R.drawable.logoff_check);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_auto:
                // setAuto gets the new value before isauto is flipped, so the picture and the flag
                // end up matching.
                setAuto(!isauto);
                isauto = !isauto;
                break;
            case R.id.btn_login:
                // An empty id or password is ignored, with no message and no request.
                if(!etId.getText().toString().equals("") && !etPw.getText().toString().equals("")) {
                    setLogin();
                }
                break;
            case R.id.btn_findid:
                intent = new Intent(LoginActivity.this, IDFindActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_findpw:
                intent = new Intent(LoginActivity.this,PWFindActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_join:
                intent = new Intent(LoginActivity.this,JoinActivity.class);
                startActivity(intent);
                break;
        }
    }

    Handler handler = new Handler();
    Runnable clickagain = new Runnable(){
        public void run(){
            handler.removeCallbacks(clickagain);
            btnLogin.setClickable(true);
        }
    };
    @Override
    public void onDestroy(){
        super.onDestroy();
        handler.removeCallbacks(clickagain);
    }
    @Override
    public void OnWebReturn(String key, String msg, boolean result, String data) {
        if(key == "login"){
            if (result) {
                if (mProcLogin.Parsing(msg)) {

                    if (isauto) {
                        DataManager.setId(this, etId.getText().toString());
                        DataManager.setPw(this, etPw.getText().toString());
                    }

                    tvErr.setVisibility(View.GONE);
                    err_count = 0;
                    DataManager.setAuto(this, isauto);
                    LoginActivity.this.startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    LoginActivity.this.finish();

                } else {
                    err_count++;

                    tvErr.setVisibility(View.VISIBLE);
                    tvErr.setText(String.format(getResources().getString(R.string.login_err), err_count));

                    if (err_count >= 3) {
                        DataManager.setErrTime(this, System.currentTimeMillis());
                        btnLogin.setClickable(false);
                    }
                }
            } else {
                err_count++;

                tvErr.setVisibility(View.VISIBLE);
                tvErr.setText(String.format(getResources().getString(R.string.login_err), err_count));

                if (err_count >= 3) {
                    DataManager.setErrTime(this, System.currentTimeMillis());
                    btnLogin.setClickable(false);
                }
            }
        }
    }
    @Override
    public void OnWebReturnInBackground(String key, String msg) {

    }
}

/*
 * Shows a QR code that another device scans to hand over login credentials, then starts a portal
 * login with them. On creation it shows a progress dialog and runs CreateQrcode, which posts MAC,
 * IP, a timestamp and an HMAC-SHA1 signature to Config.HU_BEI_URL. parseJson takes the url,
 * sessionid and token from the reply, and createQrcodeImage draws the code and sets isSetView.
 * IsScan then long-polls the server with sessionid and token, starting itself again while the
 * reply is a pending record; on success the payload is AES-decrypted, split into user and pass,
 * and handed to PortalAndroidClient by callConnect. The login result comes back through callback,
 * is posted to myHandler, and either swaps in BroadbandFragment or shows a failure dialog, while
 * closeNet cancels whatever tasks and polling calls are still pending.
 */
package com.seltevo.wenat.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltevo.wenat.Config;
import com.seltevo.wenat.ErrorText;
import com.seltevo.wenat.PortalAndroidClient;
import com.seltevo.wenat.R;
import com.seltevo.wenat.SAXHuBeiErr;
import com.seltevo.wenat.activitys.HelpActivity;
import com.seltevo.wenat.activitys.TabActivity;
import com.seltevo.wenat.log.LogActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrcodeFragment extends Fragment {

    /**
     * Static, so it is shared by every instance and is also usable from the static aesDecrypt.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoginFragment.class);

    private ImageView iv_qrcode;
    private TextView tv_QrChoose;
    ProgressDialog progressDialog = null;
    private IsScan isScan = null;
    private CreateQrcode createQrcode = null;
    /**
     * user and pass are static and str2byte appends to them, so they must be empty before each
     * decode; callConnect resets both to "" after handing them to the client.
     */
    static String user="";
    static  String pass="";
    /**
     * Passed only to aesDecrypt for the scanned payload, which rejects any key whose length is not
     * exactly 16 characters.
     */
    private static final String SCAN_KEY = "1234567890123456"; // 128 bit key
    /**
     * sessionid and token are written by parseJson as a side effect and read when CreateQrcode
     * starts the first IsScan.
     */
    private static String sessionid = null;
    private static String token = null;
    /**
     * Set true by createQrcodeImage once a bitmap is on screen; CreateQrcode checks and clears it,
     * so polling starts only after a code was actually drawn and only once per drawn code.
     */
    private static boolean isSetView = false;
    /**
     * Holds the most recent failure dialog so its button listeners can cancel it; each new dialog
     * overwrites this field.
     */
    AlertDialog alertDialog_loginfailuer;
    PortalAndroidClient client = PortalAndroidClient.getInstance();
    private String myMac = null;
    /**
     * Packs the result ordinal, errcode and description into a Message so that handling happens on
     * myHandler's thread instead of the thread the client calls back on.
     */
    PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
        @Override
        public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {
            Message msg = new Message();
            msg.what = result.ordinal();
            Bundle data = new Bundle();
            data.putInt("errcode", errcode);
            data.putString("description", description);
            msg.setData(data);
            myHandler.sendMessage(msg);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment, so
     * the dialog and fragment work in handleMessage runs on that thread.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the enum ordinal, so this lookup stays correct only while callback
            // and this line use the same LoginResult order.
            PortalAndroidClient.LoginResult result = PortalAndroidClient.LoginResult.values()[msg.what];
            int errcode = msg.getData().getInt("errcode");
            String description = msg.getData().getString("description");
            logger.error("handleMessage____" + result.name() + ":" + errcode);
            // A result that arrives after this page left its activity has nowhere to show.
            if (getActivity() == null) {
                return;
            }

            // Only LOGIN_END is acted on: errcode 0 means success, and any other value goes to
            // connectFailure together with the server's description.
            switch (result) {
                case LOGIN_END:
                    if (errcode == 0) {
                        connectSuccess();
                    } else {
                        connectFailure(errcode,description);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Sets TabActivity's save and state callbacks, its local IP and Wi-Fi MAC, and the decoded
     * credentials on the shared client before starting connect with this fragment's callback.
     * Clearing user and pass afterwards keeps the next str2byte from appending to old values, and
     * iv_qrcode is disabled once the login is under way.
     */
    private void callConnect()
    {
        if (user != null && pass != null) {
            TabActivity tabActivity = (TabActivity) getActivity();
            client.setSaveCallBack(tabActivity.saveCallBack);
            client.setStateCallBack(tabActivity.callback);
            client.setIp(tabActivity.getLocalIpAddress());
            client.setMac(tabActivity.getWifiMacAddress());
            client.setcredentials(user, pass);
            client.connect(10, callback);
            user = "";
            pass = "";
            iv_qrcode.setEnabled(false);
        }
    }
    /**
     * Marks the host intent online through EXTRA_ISONLINE and replaces the fg_Qrcode container
     * with BroadbandFragment; commitAllowingStateLoss lets this asynchronous result commit even if
     * the activity has already saved its state.
     */
    private void connectSuccess ()
    {
        TabActivity tabActivity = (TabActivity) getActivity();
        tabActivity.getIntent().putExtra(TabActivity.EXTRA_ISONLINE, "true");
        FragmentManager fragmentManager = tabActivity.getSupportFragmentManager();
        //开启事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fg_Qrcode, new BroadbandFragment(),null);
        transaction.commitAllowingStateLoss();
    }
    /**
     * Works out the code and text for the failure dialog. When Config.vpn_portal_flag is off,
     * portal codes 1, 3, 4 and 5 become 101, 103, 104 and 105 while 2 stays "2"; when it is on,
     * code_dest is looked up in LoginFragment.errortext_map by the raw code. The dialog is shown
     * only when SAXHuBeiErr.checkDescription returns an ErrorText for the description.
     */
    private void connectFailure (int code, String description) {
        if (progressDialog != null ) {
            progressDialog.dismiss();
            closeNet();
        }
        // 默认错误码设置为portal错误码
        String code_text = String.valueOf(code);
        String code_dest = null;
        // Example: code 1 with the flag off gives code_text "101"; code 7 matches no branch and
        // stays "7".
        if (!Config.vpn_portal_flag) {
            if (code == 1) {
                code_text = "101";
            } else if (code == 5) {
                code_text = "105";
            } else if (code == 2) {
                // 错误码2保持原值
            } else if (code == 3) {
                code_text = "103";
            } else if (code == 4) {
                code_text = "104";
            }
        } else {
            if (LoginFragment.errortext_map == null || LoginFragment.errortext_map.size() <= 0) {
                logger.error("errortext_map is invalid");
            } else {
                code_dest = LoginFragment.errortext_map.get(String.valueOf(code));
                if (null == code_dest || code_dest.isEmpty()) {
                    logger.error("errString is invalid__" + code);
                }
            }
        }
        SAXHuBeiErr sax_error = new SAXHuBeiErr(getActivity());
        ErrorText errorText = sax_error.checkDescription(description);
        // If the ErrorText's code differs from code_text, its code and text replace both;
        // otherwise the text is the errortext_map entry for code_text (empty when absent, via
        // defaultString), a space, then the raw description. Example: code 3 with the flag off
        // gives "103", and if ErrorText also says "103" the text becomes map("103") + " " +
        // description.
        if (errorText != null) {
            // 用过度表达dest保存被替换后的错误码下标，未被替换时 destCode=code_text
            String destCode = code_text;
            if (!code_text.equals(errorText.getCode())) {
                destCode = errorText.getCode();
            }
            if (destCode != null && !destCode.equals(code_text)) {
                code_text = destCode;
                code_dest = errorText.getText();
            } else {
                code_dest = StringUtils.defaultString(LoginFragment.errortext_map.get(code_text)) + " " + description;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());//定义对象
            LayoutInflater inflaterFailure = getActivity().getLayoutInflater();//指定填充器
            View viewFailure = inflaterFailure.inflate(R.layout.loginfailuretitle, null);//找到布局控件id

            TextView failure_title2 = viewFailure.findViewById(R.id.failure_title2);
            // In the else branch above code_dest always holds at least a space, so the title lines
            // are filled; only an empty ErrorText text leaves them unset.
            if (null != code_dest && !code_dest.isEmpty()) {
                TextView failure_title3 = viewFailure.findViewById(R.id.failure_title3);
                code_text = "错误号：" + code_text;
                failure_title2.setText(code_text);
                failure_title3.setText(code_dest);
            }

            // For portal code 2 the code line is hidden and the help button reads "安装"; the
            // failure_item3 handler below then skips HelpActivity for that same case.
            if (!Config.vpn_portal_flag && code == 2) {
                TextView failure_help = viewFailure.findViewById(R.id.help);
                failure_title2.setVisibility(View.INVISIBLE);
                failure_help.setText("安装");
            }

            viewFailure.findViewById(R.id.failure_item2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog_loginfailuer.cancel();
                }
            });
            // Opens HelpActivity with the raw, unmapped code, except for portal code 2; a failed
            // launch is caught and printed so the tap cannot crash the page.
            viewFailure.findViewById(R.id.failure_item3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog_loginfailuer.cancel();
                    try {
                        if (Config.vpn_portal_flag || code != 2) {
                            TabActivity mainActivity = (TabActivity) getActivity();//获得父activity
                            Intent i = new Intent();
                            i.setClass(mainActivity, HelpActivity.class);
                            i.putExtra(HelpActivity.EXTRA_HELPCODE, String.valueOf(code));
                            startActivity(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setView(viewFailure);
            // Back cannot dismiss the dialog, so only its two buttons close it.
            builder.setCancelable(false);
            alertDialog_loginfailuer = builder.create();
            alertDialog_loginfailuer.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress dialog appears at once and stays until CreateQrcode or IsScan dismisses it;
        // callCreateQr casts the host to TabActivity, so this page only works inside that
        // activity.
        View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("加载中");
        progressDialog.setMessage("正在连接服务器，请稍候...");
        progressDialog.setCancelable(false);
        progressDialog.show();


        iv_qrcode = view.findViewById(R.id.iv_qrcode);
        tv_QrChoose = view.findViewById(R.id.tv_QrChoose);
        callCreateQr();
        // Switching to password login first cancels pending QR work so no late result acts on this
        // page, then replaces fg_login_qr with LoginFragment; disabling the link stops a double
        // tap from committing a second transaction.
        tv_QrChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNet();
                TabActivity tabActivity = (TabActivity) getActivity();
                FragmentManager fragmentManager = tabActivity.getSupportFragmentManager();
                //开启事务
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fg_login_qr, new LoginFragment(), null);
                transaction.commitAllowingStateLoss();
                tv_QrChoose.setEnabled(false);
            }
        });
        return view;
    }

    /**
     * Cancels every call on the polling client, including IsScan's blocking long poll, then
     * cancels and drops both tasks; nulling each field makes a repeated call do nothing.
     * CreateQrcode builds its own local client, so its request is stopped only through task
     * cancellation.
     */
    private void closeNet() {
        if (null != okHttpClient) {
            okHttpClient.dispatcher().cancelAll();
            logger.error("okHttpClient cancel all");
            okHttpClient = null;
        }
        if (null != isScan) {
            isScan.cancel(true);
            isScan = null;
        }
        if (null != createQrcode) {
            createQrcode.cancel(true);
            createQrcode = null;
        }
    }

    OkHttpClient okHttpClient = null;
    private void callCreateQr() {
        // myMac is kept so later IsScan polls send the same MAC that was used to request the code.
        myMac = ((TabActivity) getActivity()).getWifiMacAddress();
        logger.error("mac=" + myMac);
        createQrcode = new CreateQrcode(((TabActivity) getActivity()).getWifiMacAddress(),
                ((TabActivity) getActivity()).getLocalIpAddress());
        createQrcode.execute();
    }
    public class CreateQrcode extends AsyncTask<Void, Void, String> {
        private String mac;
        private String ip;

        CreateQrcode(String strMac, String strIp) {
            mac = strMac;
            ip = strIp;

        }
        @Override
        protected String doInBackground(Void... voids) {
            // HMAC key for the request signature; hmacSha1 uses it on this line's value.
            String key = "test";
            String baseUrl = Config.HU_BEI_URL ;
            String json = null;
            try {

                String timeStamp = String.valueOf(System.currentTimeMillis());
                String oriStr = mac + "$portal$" + ip + "$" + timeStamp;
                String signature = hmacSha1(oriStr,key);
                OkHttpClient client = new OkHttpClient();//创建OkHttpClient对象

                FormBody.Builder formBuilder = new FormBody.Builder();//创建表单请求体
                FormBody body = formBuilder
                        .add("type", "getQrcode")
                        .add("strMAC", mac)
                        .add("dialType", "portal")
                        .add("ip", ip)
                        .add("timestamp", timeStamp)
                        .add("signature", signature)
                        .build();

                Request request = new Request.Builder()
                        .url(baseUrl)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();//得到Response 对象
                logger.error("post response--->"+response);
                // The body is read once into a string; any IOException, such as a network failure
                // or timeout, yields null, which onPostExecute reports as a failed fetch.
                json = response.body().string();
                logger.error("post json--->"+json);
                response.body().close();
                response.isSuccessful();
            } catch (IOException e) {
                logger.error("IOException--->"+ e.toString());
                json = null;
            }
            return json;
        }


        @Override
        protected void onPostExecute(String s) {
            logger.error("post onPostExecute s------>"+s);
            // Three outcomes: no reply, a reply parseJson rejects, or a url to draw; the two
            // failure toasts appear only while progressDialog exists.
            if (s == null)
            {
                if (progressDialog != null ) {
                    progressDialog.dismiss();
                    closeNet();
                    Toast.makeText(getActivity(), "二维码获取失败", Toast.LENGTH_LONG).show();
                }
            }
            else {
                String qrurl = parseJson(s);
                if (qrurl != null) {
                    if (progressDialog != null ) {
                        progressDialog.dismiss();
                        // closeNet runs before the new IsScan is created, so it cancels only this
                        // finished task; creating the poll first would have it cancelled and
                        // nulled here.
                        closeNet();
                    }
                    createQrcodeImage(qrurl);
                    // isSetView is true only if createQrcodeImage drew a bitmap, so an empty text
                    // or a WriterException means no polling starts.
                    if (isSetView) {
                        isSetView = false;
                        isScan = new IsScan(myMac, sessionid, token);
                        isScan.execute();
                    }
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                    closeNet();
                    Toast.makeText(getActivity(), "二维码获取失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * One long-poll GET that asks whether the code was scanned; onPostExecute either starts a
     * fresh IsScan or acts on a final answer.
     */
    private class IsScan extends AsyncTask<Void, Void, String> {
        private String strMac = null;
        private String sessionid = null;
        private String token = null;
        IsScan(String mac, String sessionid, String token) {
            strMac = mac;
            this.sessionid = sessionid;
            this.token = token;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The sessionid is appended straight after HU_BEI_URL and again as a parameter, e.g.
            // sessionid "s1", mac "m", token "t" gives HU_BEI_URL +
            // "s1?type=checkQrcode&strMAC=m&sessionid=s1&token=t".
            String baseUrl = Config.HU_BEI_URL + sessionid + "?type=checkQrcode&strMAC=" +strMac+"&sessionid="+ sessionid + "&token=" + token;
            // Stored in the outer field so closeNet can cancel this call; the 5-second connect
            // timeout and one-hour read timeout let the server hold the request open until a scan
            // happens.
            okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.HOURS)
                    .build();
            Request request = new Request.Builder().url(baseUrl).get().build();//创建Request 对象
            try {
                Call call = okHttpClient.newCall(request);
                logger.error("call is :" + call);
                Response response = okHttpClient.newCall(request).execute();
                logger.error("get success response is : " + response);
                String json = response.body().string();
                logger.error("get isScan json--->" + json);
                response.isSuccessful();
                return json;
            } catch (SocketTimeoutException socket) {
                logger.error("is scan qrcode SocketTimeoutException--->"+ socket.toString());
            } catch (IOException e) {
                logger.error("is scan qrcode IOException--->"+ e.toString());
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                // 服务器未返回扫描结果时继续轮询
                if (s.contains("sessionid") && s.contains("truncated") && s.contains("created_at") && s.contains("token")) {
                    isScan = new IsScan(strMac, sessionid, token);
                    isScan.execute();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int success = Integer.valueOf(jsonObject.getString("success"));
                        // 1 delivers credentials, 2 shows the scan-failed tip, 3 shows the
                        // expired-code tip, and any other value is ignored.
                        switch (success) {
                            case 1:
                                // entryptData is Base64 AES text that decrypts with SCAN_KEY into
                                // the "user$pass" form str2byte expects.
                                String userStr = jsonObject.getString("entryptData");
                                userStr = aesDecrypt(userStr, SCAN_KEY);
                                str2byte(userStr);
                                if (progressDialog != null ) {
                                    progressDialog.dismiss();
                                    closeNet();
                                }

                                callConnect();
                                break;
                            case 2:
                                scanTip("扫描失败，请重试！");
                                break;
                            case 3:
                                scanTip("该二维码已过期！");
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Splits at the first '$': characters before it are appended to user and those after it to
     * pass, e.g. "u1$pw$1" gives user "u1" and pass "pw$1". Text with no '$' leaves both
     * unchanged.
     */
    private void str2byte (String str){
        logger.error("into str2byte");
        char[] c = str.toCharArray();
        for (int i = 0; i < str.length(); i++) {
            if (c[i] == '$') {
                for (int j = 0; j < i ; j++)
                {
                    user = user + c[j];
                }
                for (int j = i + 1; j < str.length(); j++){
                    pass = pass + c[j];
                }
                break;
            }
        }
        logger.error("user=" + user);
    }
    /**
     * Shows a scan failure with the code line hidden; "重新获取" shows the progress dialog again and
     * requests a new code through callCreateQr. With Config.LOGSDISPLAY_SWITCH on, a layout with
     * an extra failure_item4 button that opens LogActivity is used.
     */
    private void scanTip(String reson) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());//定义对象
        LayoutInflater inflaterFailure = getActivity().getLayoutInflater();//指定填充器
        View viewFailure;
        if (Config.LOGSDISPLAY_SWITCH) {
            viewFailure = inflaterFailure.inflate(R.layout.loginfailuretitle2, null);//找到布局控件id
        } else {
            viewFailure = inflaterFailure.inflate(R.layout.loginfailuretitle, null);//找到布局控件id
        }
        TextView failure_title2 = viewFailure.findViewById(R.id.failure_title2);
        TextView failure_title3 = viewFailure.findViewById(R.id.failure_title3);
        TextView failure_help = viewFailure.findViewById(R.id.help);
        LinearLayout failure_item2 = viewFailure.findViewById(R.id.failure_item2);
        LinearLayout failure_item3 = viewFailure.findViewById(R.id.failure_item3);
        failure_title2.setVisibility(View.INVISIBLE);
        failure_title3.setText(reson);
        failure_help.setText("重新获取");
        failure_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
            }
        });
        failure_item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
                progressDialog.show();
                callCreateQr();
            }
        });
        if (Config.LOGSDISPLAY_SWITCH) {
            viewFailure.findViewById(R.id.failure_item4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog_loginfailuer.cancel();
                    Intent intent = new Intent(getActivity(), LogActivity.class);
                    startActivity(intent);
                }
            });
        }
        builder.setView(viewFailure);
        builder.setCancelable(false);
        alertDialog_loginfailuer = builder.create();
        alertDialog_loginfailuer.show();
    }
    /**
     * Computes HMAC-SHA1 of value under key, with both turned to bytes in the platform default
     * charset, and returns the 20-byte result as 40 lowercase hex characters; a missing algorithm
     * or bad key is only printed.
     */
    static String hmacSha1(String value, String key)
    {
        StringBuilder sb = null;
        try {
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(value.getBytes());

            sb = new StringBuilder();
            for(byte b : rawHmac){
                sb.append(byteToHex(b));
            }

        } catch (NoSuchAlgorithmException|InvalidKeyException e) {
            e.printStackTrace();
        }
        assert sb != null;
        return sb.toString();
    }
    /**
     * num is promoted to int with sign extension, so the shifted high nibble must be masked; e.g.
     * (byte)0xAB gives Digit[0xA] and Digit[0xB], which is "ab".
     */
    private static String byteToHex(byte num) {
        char[] Digit= {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        char[] ob = new char[2];
        ob[0] = Digit[(num>>>4) & 0X0F];
        ob[1] = Digit[num& 0X0F];
        return new String(ob);
    }
    /**
     * Accepts only success "1" with checkMessage "通过", stores sessionid and token, and returns url
     * + "$$" + sessionid as the QR text, e.g. url "u" and session "s" give "u$$s". A missing key
     * throws JSONException and yields null.
     */
    private String parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String url = null;
            if (jsonObject.getString("success").equals("1") && jsonObject.getString("checkMessage").equals("通过")) {
                url = jsonObject.getString("url");
                sessionid = jsonObject.getString("sessionid");
                token = jsonObject.getString("token");
                logger.error("CREATE QRCODE url is---->" + url);
                logger.error("CREATE QRCODE sessionid is---->" + sessionid);
                url = url + "$$" + sessionid;
                return url;
            }
        } catch (JSONException e) {
            logger.error("parseJson JSONException  :"+e.toString());
        }
        return null;
    }
    /**
     * ZXing encodes straight to a 180×180 matrix so no scaling blurs it; each module becomes an
     * opaque black or white ARGB pixel at index y*width+x in row-major order, and isSetView is set
     * only after the image is shown.
     */
    private void createQrcodeImage(String text) {

        try {
            //判断URL合法性
            if (text == null || "".equals(text) || text.length() < 1) {
                return;
            }

            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            //编码，解决中文乱码
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new
                    QRCodeWriter().encode(text,
                    BarcodeFormat.QR_CODE,
                    180, 180, hst);

            int cont_width = 180;
            int cont_height = 180;
            int[] pixels = new int[cont_width * cont_height];

            for (int y = 0; y < cont_height; y++) {
                for (int x = 0; x < cont_width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * cont_width + x] = 0xff000000;
                    } else {
                        pixels[y * cont_width + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(cont_width, cont_height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, cont_width, 0, 0, cont_width, cont_height);

            iv_qrcode.setImageBitmap(bitmap);
            isSetView = true;
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Base64-decodes the source with DEFAULT flags, then decrypts with AES/ECB/PKCS5Padding using
     * the key's UTF-8 bytes and returns the plaintext as UTF-8. A null key, a key that is not 16
     * characters, bad Base64 or a padding error all return null.
     */
    public static String aesDecrypt(String sSrc, String sKey) {
        try {
            // 判断Key是否正确
            if (sKey == null) {
                logger.error("Key为空null");
                return null;
            }
            // 判断Key是否为16位
            if (sKey.length() != 16) {
                logger.error("Key长度不是16位");
                return null;
            }
            byte[] raw = sKey.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted1 = Base64.decode(sSrc,Base64.DEFAULT);//先用base64解码
            try {
                byte[] original = cipher.doFinal(encrypted1);
                return new String(original, "utf-8");
            } catch (Exception e) {
                logger.error("Exception e--->"+ e.toString());
                return null;
            }
        } catch (Exception ex) {
            logger.error("Exception ex--->"+ ex.toString());
            return null;
        }
    }
}

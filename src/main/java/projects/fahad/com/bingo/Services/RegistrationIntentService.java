package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.a;
import com.google.android.gms.iid.e;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.util.Map;

import org.json.JSONObject;

import projects.fahad.com.bingo.request.MultipartRequest;

public class RegistrationIntentService extends IntentService {
    private static final String logTag = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(logTag);
    }

    private static String postToServer(ContentValues... values) {
        String clientError = "ERROR";
        String status = null;
        BufferedReader reader = null;
        ContentValues Postdata = values[0];
        HttpURLConnection con = null;
        try {
            String webserviceUrl = "http://203.0.113.10/bingo/includes/index.php";
            URL url = new URL(webserviceUrl);
            url.toString();
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(90000);
            con.setConnectTimeout(90000);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestProperty("ENCTYPE", "multipart/form-data");
            String twoHyphens = "--";
            String lineEnd = "\r\n";
            String boundary = "*****";
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            OutputStream outputStream = con.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            // One form-data part per content value
            for (Map.Entry<String, Object> valueEntry : Postdata.valueSet()) {
                String key = valueEntry.getKey();
                String value = String.valueOf(valueEntry.getValue());
                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd + lineEnd + value + lineEnd);
            }


            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dataOutputStream.flush();
            dataOutputStream.close();
            outputStream.close();

            int status_code = con.getResponseCode();
                if (status_code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = con.getInputStream();
                    StringBuilder buffer = new StringBuilder();
                    if (inputStream == null) {
                        return null;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    if (buffer.length() == 0) {
                        return null;
                    }
                    Thread.sleep(3000);
                    status = buffer.toString();
                } else {
                    status = clientError;
                }

        } catch (Exception e) {
            // The request failed; null is returned.
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    // Failures while closing are ignored.
                }
            }
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
        try {

            a instanceID = a.c(this);
            String token = null;
            Boolean shouldCache = true;
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw new IOException("MAIN_THREAD");
            }
            // A new token is requested when the app version changed or the cached one is older than a week.
            String appVersion = a.c.a("appVersion");
            boolean shouldToken = true;
            if (appVersion != null && appVersion.equals(a.h)) {
                String lastToken = a.c.a("lastToken");
                if (lastToken == null) {
                    shouldToken = true;
                } else {
                    Long lastTokenTime = Long.parseLong(lastToken);
                    if ((System.currentTimeMillis() / 1000L) - lastTokenTime > 604800L) {
                        shouldToken = true;
                    } else {
                        shouldToken = false;
                    }
                }
            }

            if (shouldToken) {
                token = null;
            } else {
                token = a.c.a(instanceID.f, "453254324605", "GCM");
            }

            if (token == null) {
                Bundle extras = new Bundle();
                if (extras.getString("ttl") != null) shouldCache = false;

                if ("jwt".equals(extras.getString("type"))) shouldCache = false;

                extras.putString("scope", "GCM");
                extras.putString("sender", "453254324605");

                String subtype = "".equals(instanceID.f) ? "453254324605" : instanceID.f;

                if (!extras.containsKey("legacy.register")) {
                    extras.putString("subscription", "453254324605");
                    extras.putString("subtype", subtype);
                    extras.putString("X-subscription", "453254324605");
                    extras.putString("X-subtype", subtype);
                }
                e util = a.d;
                KeyPair keyPair = instanceID.e;
                if (keyPair == null) {
                    instanceID.e = a.c.d(instanceID.f);
                }
                keyPair = instanceID.e;
                if (keyPair == null) {
                    instanceID.g = System.currentTimeMillis();
                    instanceID.e = a.c.a(instanceID.f, instanceID.g);
                }
                keyPair = instanceID.e;

                Intent registrationIntent = util.a(extras, keyPair);
                Intent resp = registrationIntent;
                if (!(registrationIntent == null || !registrationIntent.hasExtra("google.messenger"))) {
                    resp = util.a(extras, keyPair);
                }
                token = e.a(resp);

                if (token != null && shouldCache) {
                    a.c.a(instanceID.f, "453254324605", "GCM", token, a.h);
                }

            }
            sharedPreferences.edit().putString("tokenreceived", token).apply();

            SharedPreferences sharedPreferences_id = getSharedPreferences("USERPREFERENCE",Context.MODE_PRIVATE);
            try{
                int id_returned = sharedPreferences_id.getInt("id",0);
                if(id_returned!=0){
                    String[] Paramaeter_names = {"tag","id","gcmtoken"};
                    String[] value_poting = {"gcmregister",String.valueOf(id_returned), token};
                    ContentValues values = MultipartRequest.buildContentValues(Paramaeter_names,value_poting);
                    String info = postToServer(values);
                    SharedPreferences sharedPreferences_final = getSharedPreferences("USERPREFERENCE",Context.MODE_PRIVATE);
                    try{
                        if(info!=null){
                            JSONObject jsonObject = new JSONObject(info);
                            int return_value = jsonObject.getInt("success");

                            String tag = jsonObject.getString("tag");
                            if(tag.equals("gcmregister")) {
                                if (return_value == 0) {
                                    sharedPreferences_final.edit().putBoolean("tokensenttoserver", true).apply();
                                } else {
                                    sharedPreferences_final.edit().putBoolean("tokensenttoserver", false).apply();
                                }
                            }
                        }else{
                            sharedPreferences_final.edit().putBoolean("tokensenttoserver", false).apply();
                        }
                    }catch (Exception e){
                        sharedPreferences_final.edit().putBoolean("tokensenttoserver", false).apply();
                    }
                }else{
                    sharedPreferences_id.edit().putBoolean("tokensenttoserver", false).apply();
                }
            }catch (Exception e){
                sharedPreferences_id.edit().putBoolean("tokensenttoserver", false).apply();
            }
        } catch (Exception e) {
            sharedPreferences.edit().putString("tokenreceived", "null").apply();
        }

        Intent registrationComplete = new Intent("registrationcomplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}

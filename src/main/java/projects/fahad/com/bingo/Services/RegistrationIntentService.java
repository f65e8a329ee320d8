/*
 * Obtains a GCM token for this app instance, stores it, and reports it to the server together with
 * the stored user id. onHandleIntent runs on the IntentService worker thread. It fetches the token
 * and saves it under "tokenreceived". Only when a nonzero "id" is stored does it post a multipart
 * form through postToServer, recording the outcome as the "tokensenttoserver" flag. All of this
 * state lives in the "USERPREFERENCE" shared preferences. A local "registrationcomplete" broadcast
 * is sent at the end whatever happened, so listeners must read the preference flags to learn the
 * result.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

import projects.fahad.com.bingo.request.MultipartRequest;

public class RegistrationIntentService extends IntentService {
    private static final String logTag = RegistrationIntentService.class.getSimpleName();

    /**
     * IntentService needs a name for its worker thread; the class's simple name is passed.
     */
    public RegistrationIntentService() {
        super(logTag);
    }

    /**
     * Sends the first ContentValues as a multipart/form-data POST to MultipartRequest.serverUrl()
     * and returns the body, with a newline appended after each line read. Any status other than
     * 200 gives "ERROR". An absent or empty body, or any exception inside the try, gives null.
     * Arguments after the first are ignored, and with none, values[0] throws before the try and
     * reaches the caller.
     */
    private static String postToServer(ContentValues... values) {
        String clientError = "ERROR";
        String status = null;
        BufferedReader reader = null;
        ContentValues Postdata = values[0];
        HttpURLConnection con = null;
        try {
            String webserviceUrl = projects.fahad.com.bingo.request.MultipartRequest.serverUrl();
            URL url = new URL(webserviceUrl);
            con = (HttpURLConnection) url.openConnection();
            // Connect and read each wait up to 90 seconds, so one call can block the worker thread
            // for minutes.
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
            // The boundary declared here must match the delimiters written below: each part opens
            // with "--*****" and the body ends with "--*****--".
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            OutputStream outputStream = con.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            // One form-data part per content value
            for (Map.Entry<String, Object> valueEntry : Postdata.valueSet()) {
                String key = valueEntry.getKey();
                // String.valueOf turns a null value into the text "null" rather than failing.
                String value = String.valueOf(valueEntry.getValue());
                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // For key "tag" and value "gcmregister" this writes "Content-Disposition:
                // form-data; name="tag"", a blank line, then "gcmregister", each line ending in
                // CRLF.
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd + lineEnd + value + lineEnd);
            }


            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dataOutputStream.flush();
            dataOutputStream.close();
            outputStream.close();

            // getResponseCode completes the request and blocks until the status line arrives.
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
                    // Waits three seconds before returning the body, which delays the caller by
                    // that long on every successful post.
                    Thread.sleep(3000);
                    status = buffer.toString();
                } else {
                    status = clientError;
                }

        } catch (Exception e) {
            // The request failed; null is returned.
        } finally {
            // Disconnect runs on every path, including the early null returns.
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

        // A failure anywhere in token fetch or reporting is caught at the bottom, so the broadcast
        // below is still sent.
        SharedPreferences sharedPreferences = getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking network call. If it throws, the outer catch stores the string "null" under
            // "tokenreceived".
            String token = instanceID.getToken("453254324605", "GCM", null);
            sharedPreferences.edit().putString("tokenreceived", token).apply();

            SharedPreferences sharedPreferences_id = getSharedPreferences("USERPREFERENCE",Context.MODE_PRIVATE);
            try{
                int id_returned = sharedPreferences_id.getInt("id",0);
                // An id of 0 means no user id is stored, so nothing is posted and the flag is set
                // false.
                if(id_returned!=0){
                    String[] Paramaeter_names = {"tag","id","gcmtoken"};
                    String[] value_poting = {"gcmregister",String.valueOf(id_returned), token};
                    ContentValues values = MultipartRequest.buildContentValues(Paramaeter_names,value_poting);
                    // info is null on exceptions or an empty body, and "ERROR" on a non-200
                    // status.
                    String info = postToServer(values);
                    SharedPreferences sharedPreferences_final = getSharedPreferences("USERPREFERENCE",Context.MODE_PRIVATE);
                    try{
                        if(info!=null){
                            // "ERROR" is not JSON, so it throws here and the flag is set false in
                            // the catch below.
                            JSONObject jsonObject = new JSONObject(info);
                            int return_value = jsonObject.getInt("success");

                            String tag = jsonObject.getString("tag");
                            // A reply with any other tag leaves "tokensenttoserver" unchanged.
                            if(tag.equals("gcmregister")) {
                                // A success value of 0 is recorded as sent; any other value as not
                                // sent.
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
            // Stores the literal string "null", not a null value, so readers see a non-null token
            // string.
            sharedPreferences.edit().putString("tokenreceived", "null").apply();
        }

        // Sent on every path, successful or not.
        Intent registrationComplete = new Intent("registrationcomplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}

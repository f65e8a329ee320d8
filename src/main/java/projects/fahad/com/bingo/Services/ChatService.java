package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract.GameChatContract;
import projects.fahad.com.bingo.request.MultipartRequest;

//THIS SERVICE STORES A CHAT MESSAGE LOCALLY AND SENDS IT TO THE SERVER
public class ChatService extends IntentService {
    private final static String TAG = ChatService.class.getSimpleName();

    public ChatService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // STORE THE MESSAGE IN THE CHAT TABLE

        ContentValues data_to_send = intent.getParcelableExtra("add_values");
        Uri chatUri = GameChatContract.CONTENT_URI;
        // The message is stored before it is posted, so it stays in the chat table even if sending
        // fails.
        Uri returnUri = getContentResolver().insert(chatUri, data_to_send);
        // The new row's id is kept so that only this message gets marked as sent.
        long chatRowId = GameChatContract.getIdFromUri(returnUri);

       //FORWARD TO WEB SERVER
        ContentValues postData = intent.getParcelableExtra("request_content_values");
        String requestTag = intent.getStringExtra("request_tag");  // GET TAG
        String response = MultipartRequest.postMultipart(postData);

        try{
            final JSONObject chatResponse = new JSONObject(response);
            int success = chatResponse.getInt("success");
            if(success==500){
                SharedPreferences sharedPref = getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
                SharedPreferences.Editor appEditor = sharedPref.edit();
                appEditor.putBoolean("appdeprecated", true);
                appEditor.commit();
            }
            String tag = chatResponse.getString("tag");// EXTRACT THE TAG
            if(tag.equals("sendmessage")) {    // message TAG
                if (success == 0) {     // MESSAGE SENT
                    //UPDATE THE DATABASE AT RECEIVED ROWID
                    ContentValues updateValues = new ContentValues();
                    // Set only when the tag is sendmessage and success is 0; otherwise the row
                    // keeps whatever the insert stored.
                    updateValues.put("messagesent",1);// 1 MEANS MESSAGE HAS BEEN SENT
                    String uri_selection = "_id = ?";
                    String[] uri_selectionargs = {String.valueOf(chatRowId)};
                    getContentResolver().update(chatUri,updateValues,uri_selection,uri_selectionargs);
                }
            }
        }catch (Exception e){
        }

        /*
        SEND INTENT BACK TO THE LISTENERS
        */
        Intent intent2 = new Intent("chat_intent");
        // Always sent and carries only the tag, so listeners must re-read the chat table to learn
        // whether the message went out.
        intent2.putExtra("request_tag", requestTag); //THE TAG
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

    }
}

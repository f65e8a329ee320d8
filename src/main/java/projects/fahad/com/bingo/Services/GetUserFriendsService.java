/*
 * Searches the local friends table for approved friends whose username starts with the given text,
 * and broadcasts them as Friend2 objects on user_friends_intent, sorted by name ignoring case.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.model.Friend2;

//THIS SERVICE IS RESPONSIBLE FOR FETCHING USER FRIENDS FROM DATABASE
public class GetUserFriendsService extends IntentService {

    private final static String TAG = GetUserFriendsService.class.getSimpleName();

    public GetUserFriendsService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Cursor cursor;
        int myid = intent.getIntExtra("id",0);
        String searchname = intent.getStringExtra("searchname");
        ArrayList<Friend2> friendList = new ArrayList<Friend2>();
        Uri uri = FriendsContract.CONTENT_URI;
        final String selection = "username LIKE ? AND friendid != ? AND status = ?";
        // Prefix match: searchname "al" becomes "al%", and an empty searchname gives "%", which
        // matches every approved friend. The user's own id is excluded, and status must be 1.
        final String[] selectionArgs={searchname+"%", String.valueOf(myid),"1"};
        final String[] FRIENDS_COLUMNS = {
                "friendid",
                "username",
                "email",
                "image"
        };
        cursor = getContentResolver().query(uri, FRIENDS_COLUMNS
                , selection, selectionArgs, "username COLLATE NOCASE");
        // A null cursor sends nothing, and no matches send an empty list.
        if(cursor==null){
        }else {
            while (cursor.moveToNext()) {
                int friendID = cursor.getInt(0);
                String friendUsername = cursor.getString(1);
                String friendEmail = cursor.getString(2);
                String friendImage = cursor.getString(3);
                Friend2 f1 = new Friend2(friendID,friendUsername,friendEmail,friendImage);
                friendList.add(f1);
            }
            Intent intent2 = new Intent("user_friends_intent");// BROADCAST BACK THE MATCHING FRIENDS
            intent2.putExtra("userFriends",friendList);//SEND BACK TO INVOKER
            // The tag is always createnewgame here, whatever the caller sent. searchname is echoed
            // so the receiver can tell which search the list answers.
            intent2.putExtra("request_tag","createnewgame");
            intent2.putExtra("searchname",searchname);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
            cursor.close();
        }
    }
}

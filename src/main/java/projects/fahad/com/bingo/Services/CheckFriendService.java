package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;

//THIS SERVICE EXECUTES A QUERY THAT CHECKS HOW MANY OFF THE PLAYERS PLAYING THIS GAME ARE OUR FRIENDS
public class CheckFriendService extends IntentService {
    private final static String TAG = CheckFriendService.class.getSimpleName();

    public CheckFriendService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // "friend_id_list" is a comma-separated list of ids placed inside the IN clause, e.g.
        // "4,9". friends_count should equal the number of ids in it.
        int friendcnt = intent.getIntExtra("friends_count",0);
        String friendIDs = intent.getStringExtra("friend_id_list");
        String requestTag = intent.getStringExtra("request_tag");
        Cursor cursor;
        Uri uri = FriendsContract.CONTENT_URI;
        final String selection = "friendid IN ("+friendIDs+")"
                + " AND status = ?"; // count in multi friends
        String[] selectionArgs = {"1"}; // Only approved friends
        // COUNT(*) collapses the matches into one row; the loop keeps the last value it reads.
        final String[] MY_FRIENDS_COLUMNS ={ "myfriends._id","COUNT(*) AS count"};
        cursor = getContentResolver().query(uri, MY_FRIENDS_COLUMNS, selection, selectionArgs, null);
        if (cursor == null) {
        } else {
            int count = 0;
            while (cursor.moveToNext()) {
                count = cursor.getInt(1);
            }
            cursor.close();
            // E.g. list "4,9" with count 2 where only 4 is approved gives 1, so nothing is
            // broadcast. A null cursor also sends nothing.
            if(count==friendcnt){
                // ALL GIVEN PLAYERS ARE FRIENDS, SIGNAL THAT THE GAME CAN BE PLAYED
                Intent intent2 = new Intent("play_intent");
                intent2.putExtra("request_tag", requestTag); //THE TAG
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
            }
        }
    }
}

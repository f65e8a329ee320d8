/*
 * Receives push messages whose "message" field is a JSON object and acts on its "tag": friend
 * requests, game invites, chat messages, game-waiting updates, moves in a running game and friend
 * image changes. Each branch reads its fields and brings the local content provider tables in
 * line, either directly through the content resolver or by handing a URI and values to
 * AddToDatabaseService. Every branch except image changes then sends an ordered broadcast limited
 * to this package, so the app can show a notification or refresh a screen. The user id saved in
 * "USERPREFERENCE" is used to find the local player's row, and any exception ends handling of that
 * message.
 */
package projects.fahad.com.bingo.Services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract;

public class MyGcmListenerService extends GcmListenerService {

    public MyGcmListenerService() { }

    /**
     * Runs once per push message and returns nothing, so the local tables and the broadcasts are
     * its only outputs. A tag that matches no branch falls through and nothing happens.
     */
    @Override
    public final void onMessageReceived(String from, final Bundle bundle) {
       try {
           //read json from gcm message
           String message = bundle.getString("message");
           // Text that is not valid JSON throws here and goes to the catch at the end, so the
           // whole message is dropped.
           JSONObject json_msg = new JSONObject(message);
           // getString throws when "tag" is absent, so every message must carry one to be handled
           // at all.
           String tag = json_msg.getString("tag");
           if(tag.equals("friend")) {
               int status = json_msg.getInt("status");
               int friend_id = json_msg.getInt("id");
               String username = json_msg.getString("username");
               String email = json_msg.getString("email");
               String image_url = json_msg.getString("image");
               //check whether a request from this friend already exists
               Uri uri = BingoContract.FriendsContract.buildFriendUri(friend_id);
               // Only the row count matters here, so the single "_id" column is enough.
               Cursor cursor = this.getContentResolver().query(uri, new String[]{"_id"},
                       null, null, null);
               //if previous request exist then only update the corresponding field in the table
               if (cursor!=null && cursor.getCount()!=0){
                   // The cursor is closed on both branches, before any write, so it is released
                   // whichever path is taken.
                   cursor.close();
                   //update contentvalues
                   ContentValues values = new ContentValues();
                   // On a repeat message only the status changes; a new username, email or image
                   // in that message is not stored.
                   values.put("status", status);
                   this.getContentResolver().update(uri, values, null, null);
               }
               else{
                   if (cursor != null) cursor.close();
                   //no such request exist, so it is a new request, add to component repository
                   ContentValues values= new ContentValues();
                   // The first message for a friend stores the whole profile, keyed by friendid.
                   values.put("friendid", friend_id);
                   values.put("username", username);
                   values.put("email", email);
                   values.put("image", image_url);
                   values.put("status", status);
                   this.getContentResolver().insert(BingoContract.FriendsContract.CONTENT_URI, values);
               }
               String noti_title, noti_message;
               // Status 1 is shown as an accepted request; any other value, including a repeated
               // pending status, is shown as a new request.
               if (status == 1){
                   noti_title = "Friend Request Accepted";
                   noti_message = "You and " + username + " are now friends";
               }
               else{
                   noti_title = "New Friend Request";
                   noti_message = username + " wants to be your friend";
               }
               // The newgame and newgamewaiting branches use the same action string, so receivers
               // tell these messages apart by the "tag" extra.
               Intent intent = new Intent("com.bingo.normal.orderedbroadcast");
               //bundle containing data
               Bundle sendbundle = new Bundle();
               // The friend's fields go into a nested bundle under "bundle", while the title and
               // text travel as top-level extras.
               sendbundle.putInt("id",friend_id);
               sendbundle.putString("username", username);
               sendbundle.putString("image", image_url);
               sendbundle.putInt("status",status);
               sendbundle.putString("email", email);

               intent.putExtra("bundle", sendbundle);
               intent.putExtra("message", noti_message);
               intent.putExtra("title", noti_title);
               intent.putExtra("tag", tag);
               // setPackage limits delivery to receivers inside this app, and the ordered send
               // lets those receivers run one after another, with any of them able to stop it.
               intent.setPackage(getPackageName());
               sendOrderedBroadcast(intent, null);
           }
           else if(tag.equals("newgame")){
               long newgameid = json_msg.getInt("game_id");
               int initiate_id = json_msg.getInt("initiateId");
               int newgameusers = json_msg.getInt("newgameusers");
               String game_owner = json_msg.getString("game_owner");
               //initialize notification text
               String noti_message = game_owner + " has invited you to join a Bingo game";

               //notify the app through an ordered broadcast
               Intent intent = new Intent("com.bingo.normal.orderedbroadcast");
               Bundle sendbundle = new Bundle();
               sendbundle.putLong("newgameid", newgameid);
               // initiate_id is an int but is stored with putLong, so a receiver has to read it
               // with getLong.
               sendbundle.putLong("initiateId", initiate_id);
               // The bundle carries one less than the received count; for example, newgameusers 4
               // is sent on as 3.
               sendbundle.putInt("newgameusers", newgameusers - 1);
               // newgamerequest marks this bundle as a fresh invitation; the friend bundles carry
               // no such key.
               sendbundle.putBoolean("newgamerequest", true);

               intent.putExtra("bundle", sendbundle);
               intent.putExtra("message", noti_message);
               intent.putExtra("title", "New Game Request");
               intent.putExtra("tag", tag);
               intent.setPackage(getPackageName());
               sendOrderedBroadcast(intent, null);
           }
           else if(tag.equals("newmessage")){
               long game_id = json_msg.getLong("game_id");
               int user_id = json_msg.getInt("id");
               String username = json_msg.getString("username");
               String chat_text = json_msg.getString("chattext");
               // The chat text arrives URL-encoded, so "%20" and "+" both become spaces before it
               // is stored. A bad escape throws, and then the message is not stored.
               chat_text = URLDecoder.decode(chat_text, "UTF-8");
               long chattime = json_msg.getLong("chattime");
               //insert into database a new entry for that message
               ContentValues values = new ContentValues();
               // messagesent is set to 1 for every message that arrives this way.
               values.put("messagesent", 1);
               values.put("message", chat_text);
               values.put("messagedate", chattime);
               values.put("game_id", game_id);
               values.put("user_id", user_id);
               values.put("username", username);

               // The message row is inserted before the counter update, so it stays stored even
               // when no matching game row exists.
               this.getContentResolver().insert(BingoContract.GameChatContract.CONTENT_URI, values);

               //update the number of messages in gametable
               Uri gameuri = BingoContract.GameContract.buildUriWithId(game_id);
               // Column 1 of this projection is no_of_messages, which is the column
               // cursor.getInt(1) reads below.
               Cursor cursor = this.getContentResolver().query(gameuri, new String[]{"_id",
                       "no_of_messages"}, null, null, null);
               if (cursor != null && cursor.getCount() > 0){
                   if (cursor.moveToFirst()){
                       int no_of_messages = cursor.getInt(1);
                       cursor.close();
                       ContentValues messageval = new ContentValues();
                       // The count is read and then written back; a stored count of 4 becomes 5.
                       // When no game row matches, the count is left alone and only the cursor is
                       // closed.
                       messageval.put("no_of_messages", no_of_messages+1);
                       this.getContentResolver().update(gameuri,messageval,null, null);
                   }
               } else if (cursor != null) cursor.close();

               String notification_message = username + " has sent you a message";
               // Chat messages use their own action string. The game id is sent as a top-level
               // extra and the bundle goes out empty.
               Intent intent = new Intent("com.bingo.chat.orderedbroadcast");
               //bundle containing data
               Bundle sendbundle = new Bundle();

               intent.putExtra("game_id", game_id);
               intent.putExtra("request_tag", tag);
               intent.putExtra("bundle", sendbundle);
               intent.putExtra("message", notification_message);
               intent.putExtra("title", "New Message");
               intent.putExtra("tag", tag);
               intent.setPackage(getPackageName());
               sendOrderedBroadcast(intent, null);
           }
           else if(tag.equals("newgamewaiting")){
               long game_id = json_msg.getLong("game_id");
               int user_id = json_msg.getInt("id");
               int status = json_msg.getInt("status");
               int game_status = json_msg.getInt("game_status");
               int initiate_id = json_msg.getInt("initiateId");
               int newgameusers = json_msg.getInt("newgameusers");
               //check whether the game already exists locally
               Uri mGame_uri = BingoContract.GameContract.buildUriWithId(game_id);
               String mProjection[] = {"_id",
                       "initiate_id",
                       "no_of_players"};
               // Only whether a row exists is used; the projected columns are never read.
               Cursor gamecursor = this.getContentResolver().query(mGame_uri, mProjection, null, null, null);

               // The broadcast is built before the existence check because both outcomes send it;
               // only the newgamerequest flag differs between them.
               Intent intent = new Intent("com.bingo.normal.orderedbroadcast");
               //bundle containing data
               Bundle sendbundle = new Bundle();
               sendbundle.putLong("newgameid", game_id);
               sendbundle.putLong("initiateId", initiate_id);
               sendbundle.putInt("newgameusers", newgameusers - 1);
               //check if already game request inserted
               if (gamecursor != null && gamecursor.getCount() > 0){
                   gamecursor.close();
                   //update the user status for that game
                   //player status update
                   Uri player_uri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(game_id, user_id);
                   ContentValues values = new ContentValues();
                   values.put("user_status", status);
                   Intent insertplayintent = new Intent(this, AddToDatabaseService.class);
                   insertplayintent.putExtra("add_uri", player_uri);
                   insertplayintent.putExtra("add_values", values);
                   insertplayintent.putExtra("update_db", true);
                   this.startService(insertplayintent);

                   //update game status
                   Uri game_uri = BingoContract.GameContract.buildUriWithId(game_id);
                   ContentValues gamevalues = new ContentValues();
                   gamevalues.put("game_status", game_status);
                   Intent insertgameintent = new Intent(this, AddToDatabaseService.class);
                   insertgameintent.putExtra("add_uri", game_uri);
                   insertgameintent.putExtra("update_db", true);
                   insertgameintent.putExtra("add_values", gamevalues);
                   this.startService(insertgameintent);
               }
               else{
                   if (gamecursor != null) gamecursor.close();
                   // For an unknown game nothing is written locally; the newgamerequest flag is
                   // the only sign in the broadcast that the game is not stored yet.
                   sendbundle.putBoolean("newgamerequest", true);
               }

               intent.putExtra("bundle", sendbundle);
               intent.putExtra("tag", tag);
               // The title and text are the same whether or not the game was already stored.
               intent.putExtra("title", "Game Invite Accepted");
               intent.putExtra("message", "Click to start playing Bingo");
               intent.setPackage(getPackageName());

               sendOrderedBroadcast(intent, null);
           }
           else if(tag.equals("playgameaction")){
               long game_id = json_msg.getLong("game_id");
               int startingID = json_msg.getInt("new_game_startingID");
               String number_clicked = json_msg.getString("number_clicked");
               String gamesuccess = json_msg.getString("game_success");
               // parseBoolean gives true only for "true" in any letter case, so any other text,
               // such as "1", counts as false.
               boolean game_success = Boolean.parseBoolean(gamesuccess);
               int player_id = json_msg.getInt("player_id");

               //get user id
               SharedPreferences sharedPreferences =
                       this.getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
               // Falls back to 0 when no user id has been saved.
               int user_id = sharedPreferences.getInt("id", 0);
               //Update the local game database component, with the new starting value
               //and the new game numbers
               //first get the old game numbers and starting id as well
               Uri gameplayer_uri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(game_id, user_id);
               String projection[] = {"gameplayers._id",
                       "gameplayers.user_id",
                       "gameplayers.username",
                       "gameplayers.image",
                       "gameplayers.game_numbers"};
               Cursor cursor = this.getContentResolver().query(gameplayer_uri, projection, null, null, null);

               // Only the first row is used. With no row the card is left as it is, but the
               // broadcast below is still sent.
               if (cursor != null && cursor.moveToNext()) {
                   String game_numbers_strokes = cursor.getString(4);
                   cursor.close();
                   // The stored value holds the card and its marks as "numbers|strokes", two comma
                   // lists. For "7,3,...|0,0,...", index is the position of the bar, the left part
                   // gives the numbers and the right part gives the 0/1 marks.
                   int index = game_numbers_strokes.indexOf("|");
                   String game_numbers = game_numbers_strokes.substring(0, index);
                   //create a giant strokes string
                   String strokes = game_numbers_strokes.substring(index + 1);
                   // Arrays.asList gives a fixed-size list that still allows set, and set is all
                   // the marking step needs.
                   List<String> game_numbers_list = Arrays.asList(game_numbers.split(","));
                   List<String> strokes_list = Arrays.asList(strokes.split(","));
                   //now strike out the number in number clicked
                   for (int i = 0; i < 25; i++) {
                       // The loop expects at least 25 cells. It marks the first cell whose text
                       // equals number_clicked, so with "3" clicked the example becomes
                       // "7,3,...|0,1,...". The match is by text, so "03" would not match "3", and
                       // a number not on the card leaves every mark unchanged.
                       if (game_numbers_list.get(i).equals(number_clicked)) {
                           strokes_list.set(i, "1");
                           break;
                       }
                   }
                   //now join both list again to form a giant gamenumbers strokes
                   String new_game_numbers_strokes = TextUtils.join(",", game_numbers_list)
                           + "|" + TextUtils.join(",", strokes_list);
                   //Now update these changes in the game players table
                   gameplayer_uri = BingoContract.GamePlayersContract.buildUriWithGameAndUser(game_id, user_id);
                   ContentValues values = new ContentValues();
                   values.put("game_numbers", new_game_numbers_strokes);
                   Intent insertplayintent = new Intent(this, AddToDatabaseService.class);
                   insertplayintent.putExtra("add_uri", gameplayer_uri);
                   insertplayintent.putExtra("add_values", values);
                   insertplayintent.putExtra("update_db", true);
                   this.startService(insertplayintent);


                   //update game starting id
                   Uri game_uri = BingoContract.GameContract.buildUriWithId(game_id);
                   ContentValues game_starting_values = new ContentValues();
                   game_starting_values.put("starting_id", startingID);
                   // When the move wins the game, the player who moved is stored as winner_id and
                   // game_status becomes 3, the same value PlayGameService writes for a winning
                   // reply.
                   if (game_success){
                       game_starting_values.put("winner_id", player_id);
                       game_starting_values.put("game_status", 3);
                   }

                   Intent insertgameintent = new Intent(this, AddToDatabaseService.class);
                   insertgameintent.putExtra("add_uri", game_uri);
                   insertgameintent.putExtra("add_values", game_starting_values);
                   insertgameintent.putExtra("update_db", true);
                   this.startService(insertgameintent);
               } else if (cursor != null) cursor.close();
               // This broadcast carries only the tag, the clicked number and the game id; the
               // updated card itself is not included.
               Intent intent = new Intent("com.bingo.playgame.orderedbroadcast");
               intent.putExtra("request_tag", tag);
               intent.putExtra("number_clicked", number_clicked);
               intent.putExtra("game_id", game_id);
               intent.setPackage(getPackageName());
               this.sendOrderedBroadcast(intent, null);
           }
           else if(tag.equals("changeimage")){
               int friend_id = json_msg.getInt("id");
               String image_url = json_msg.getString("image");
               //update friends table
               //only will get image if friend and it means image in table exist
               Uri friend_uri= BingoContract.FriendsContract.buildFriendUri(friend_id);
               ContentValues values = new ContentValues();
               values.put("image", image_url);
               this.getContentResolver().update(friend_uri, values, null, null);

               //now async download that image, there is no need to get the downloaded bitmap
               //just simply download that bitmap and insert into cache
               // Any exception thrown here lands in the outer catch after the friends row
               // has already been updated.
               Picasso.with(this).load(image_url).fetch();
           }

       }catch (Exception ex){
           // Errors are only printed. No broadcast is sent, and any writes made earlier in the
           // branch stay in place.
           ex.printStackTrace();
       }
    }
}

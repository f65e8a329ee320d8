/*
 * Defines the provider's authority and base content URI. For each of the four tables, a nested
 * class holds the URI path, MIME types, SQLite table and column names, and helpers that build or
 * parse row URIs. BingoDbHelper uses these names to create the tables, and BingoProvider uses them
 * to route and answer requests, so a rename here changes both the schema and the URIs. Table names
 * and path segments differ for friends (myfriends) and games (bingogame), and the provider's join
 * strings spell the table names out literally.
 */
package projects.fahad.com.bingo.Providers;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class BingoContract {
	/* --- Variables Global to Contract Class -- */

	// Content authority for the provider
	static final String AUTHORITY = "projects.example.com.bingo";

	// Base Content URI
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/* --- CONTRACTS - SQL TABLES --- */

	// Table containing the list of players for the Bingo Game
	public static final class GamePlayersContract implements BaseColumns {

		public static final Uri CONTENT_URI = BingoContract.CONTENT_URI.buildUpon().appendPath("gameplayers").build();
		/**
		 * BingoProvider.getType returns these strings; the dir form is for URIs that can yield
		 * many rows.
		 */
		static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "/gameplayers";
		static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY + "/gameplayers";
		static final String TABLE_NAME = "gameplayers";
		static final String COLUMN_USERID = "user_id";
		static final String COLUMN_USERNAME = "username";
		static final String COLUMN_USERSTATUS = "user_status";
		static final String COLUMN_GAMEID = "game_id";
		static final String COLUMN_USERNUMBERS = "game_numbers";
		static final String COLUMN_USER_IMAGE = "image";

		/**
		 * Segment 0 is the table path, so for gameplayers/7/3 this returns 7 and getUserIdFromUri
		 * returns 3. On gameplayers/rest/5, segment 1 is rest and Long.parseLong throws
		 * NumberFormatException.
		 */
		public static long getGameIdFromUri(Uri uri) {

			return Long.parseLong(uri.getPathSegments().get(1));
		}

		/**
		 * Gives the same gameplayers/<id> shape as buildUriWithGameId, because
		 * ContentUris.withAppendedId appends the number as one path segment.
		 */
		public static Uri buildUriWithId(long gameId) {

			return ContentUris.withAppendedId(CONTENT_URI, gameId);
		}

		public static Uri buildUriWithGameAndUser(long gameId, long userId) {
			return CONTENT_URI.buildUpon().appendPath(Long.toString(gameId)).appendPath(Long.toString(userId)).build();
		}

		public static long getUserIdFromUri(Uri uri) {
			return Long.parseLong(uri.getPathSegments().get(2));
		}

		public static Uri buildUriWithGameId(long gameId) {
			return CONTENT_URI.buildUpon().appendPath(Long.toString(gameId)).build();
		}

		/**
		 * Builds gameplayers/rest/<userId>, which the provider matches separately from the numeric
		 * game paths.
		 */
		public static Uri buildRestUri(long userId) {
			return CONTENT_URI.buildUpon().appendPath("rest").appendPath(Long.toString(userId)).build();
		}

	}

	// Table containing the chat messages of a game
	public static final class GameChatContract implements BaseColumns {

		public static final Uri CONTENT_URI = BingoContract.CONTENT_URI.buildUpon().appendPath("gamechat").build();
		static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "/gamechat";
		static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY + "/gamechat";
		static final String TABLE_NAME = "gamechat";
		static final String COLUMN_GAMEID = "game_id";
		static final String COLUMN_USERID = "user_id";
		static final String COLUMN_USERNAME = "username";
		static final String COLUMN_MESSAGE = "message";
		static final String COLUMN_MESSAGEDATE = "messagedate";
		static final String COLUMN_MESSAGESENT = "messagesent";

		/**
		 * For gamechat/12 this returns 12.
		 */
		public static long getIdFromUri(Uri uri) {

			return Long.parseLong(uri.getPathSegments().get(1));
		}

		public static Uri buildUriWithId(long gameId) {

			return ContentUris.withAppendedId(CONTENT_URI, gameId);
		}

	}

	// Table containing the list of friends
	public static final class FriendsContract implements BaseColumns {

		public static final Uri CONTENT_URI = BingoContract.CONTENT_URI.buildUpon().appendPath("friends").build();
		static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "/friends";
		static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY + "/friends";
		static final String TABLE_NAME = "myfriends";
		static final String COLUMN_FRIENDID = "friendid";
		static final String COLUMN_FRIENDEMAIL = "email";
		static final String COLUMN_FRIENDNAME = "username";
		static final String COLUMN_FRIENDIMAGE = "image";
		static final String COLUMN_STATUS = "status";

		public static long getIdFromUri(Uri uri) {

			return Long.parseLong(uri.getPathSegments().get(1));
		}

		public static Uri buildUriWithId(long friendId) {

			return ContentUris.withAppendedId(CONTENT_URI, friendId);
		}

		/**
		 * Returns the same URI as buildUriWithId for the same id.
		 */
		public static Uri buildFriendUri(long id) {

			return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
		}
	}

	// Table containing the list of games
	public static final class GameContract implements BaseColumns {

		public static final Uri CONTENT_URI = BingoContract.CONTENT_URI.buildUpon().appendPath("game").build();
		static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "/game";
		static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY + "/game";
		static final String TABLE_NAME = "bingogame";
		static final String COLUMN_GAMEID = "game_id";
		static final String COLUMN_NOOFPLAYERS = "no_of_players";
		static final String COLUMN_GAMESTATUS = "game_status";
		static final String COLUMN_WINNERID = "winner_id";
		static final String COLUMN_INITIATEID = "initiate_id";
		static final String COLUMN_STARTINGID = "starting_id";
		static final String COLUMN_NO_OF_MESSAGES = "no_of_messages";
		static final String COLUMN_DATEMODIFIED = "date_modified";

		/**
		 * For game/42 segment 1 is 42; for game/noncompleted it is not numeric and the parse
		 * throws NumberFormatException.
		 */
		public static long getIdFromUri(Uri uri) {

			return Long.parseLong(uri.getPathSegments().get(1));
		}

		public static Uri buildUriWithId(long id) {

			return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}
}

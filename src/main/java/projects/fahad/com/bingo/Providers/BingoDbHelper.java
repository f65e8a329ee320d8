/*
 * Creates and migrates the app's local SQLite file through SQLiteOpenHelper. The helper calls
 * onCreate when no database file exists and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. onCreate builds the friends, game, game players and chat tables at the current
 * schema from the names in BingoContract. onUpgrade brings older files to that schema by adding
 * columns in version order.
 */
package projects.fahad.com.bingo.Providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.Providers.BingoContract.GameChatContract;
import projects.fahad.com.bingo.Providers.BingoContract.GameContract;
import projects.fahad.com.bingo.Providers.BingoContract.GamePlayersContract;

public final class BingoDbHelper extends SQLiteOpenHelper {

	/* --- Constants --- */
	// Version number (increments upon modification of schema)
	private static final int DATABASE_VERSION = 3;
	// Database file name (on local device)
	private static final String DATABASE_NAME = "bingo.db";

	public BingoDbHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase sqLiteDatabase) {

		// friendid, not _id, is the INTEGER PRIMARY KEY and so SQLite's rowid alias; the value an
		// insert returns is therefore the friend id.
		final String SQL_FRIENDS_TABLE = "CREATE TABLE " + FriendsContract.TABLE_NAME + " (" + FriendsContract._ID + " INTEGER," + FriendsContract.COLUMN_FRIENDID + " INTEGER PRIMARY KEY," + FriendsContract.COLUMN_FRIENDNAME + " TEXT NOT NULL," + FriendsContract.COLUMN_FRIENDEMAIL + " TEXT NOT NULL," + FriendsContract.COLUMN_FRIENDIMAGE + " TEXT," + FriendsContract.COLUMN_STATUS + " INTEGER NOT NULL" + ");";

		// game_id is the rowid alias here, while _id is a plain nullable integer column.
		final String SQL_GAME_TABLE = "CREATE TABLE " + GameContract.TABLE_NAME + " (" + GameContract._ID + " INTEGER, " + GameContract.COLUMN_GAMEID + " INTEGER PRIMARY KEY, " + GameContract.COLUMN_NOOFPLAYERS + " INTEGER UNSIGNED NOT NULL, " + GameContract.COLUMN_GAMESTATUS + " INTEGER UNSIGNED NOT NULL, " + GameContract.COLUMN_WINNERID + " INTEGER UNSIGNED NOT NULL, " + GameContract.COLUMN_INITIATEID + " INTEGER UNSIGNED NOT NULL, " + GameContract.COLUMN_STARTINGID + " INTEGER UNSIGNED NOT NULL, " + GameContract.COLUMN_NO_OF_MESSAGES + " INTEGER UNSIGNED DEFAULT 0, " + GameContract.COLUMN_DATEMODIFIED + " INTEGER NOT NULL" + " );";

		// Players key on their own _id; a given game_id and user_id pair is not declared unique.
		final String SQL_GAME_PLAYERS_TABLE = "CREATE TABLE " + GamePlayersContract.TABLE_NAME + " (" + GamePlayersContract._ID + " INTEGER PRIMARY KEY, " + GamePlayersContract.COLUMN_GAMEID + " INTEGER UNSIGNED NOT NULL, " + GamePlayersContract.COLUMN_USERID + " INTEGER UNSIGNED NOT NULL, " + GamePlayersContract.COLUMN_USERNAME + " TEXT NOT NULL," + GamePlayersContract.COLUMN_USER_IMAGE + " TEXT NOT NULL," + GamePlayersContract.COLUMN_USERSTATUS + " INTEGER UNSIGNED NOT NULL, " + GamePlayersContract.COLUMN_USERNUMBERS + " TEXT, " + " FOREIGN KEY (" + GamePlayersContract.COLUMN_GAMEID + ") REFERENCES " + GameContract.TABLE_NAME + " (" + GameContract.COLUMN_GAMEID + ")" + ");";

		final String SQL_GAME_CHAT_TABLE = "CREATE TABLE " + GameChatContract.TABLE_NAME + " (" + GameChatContract._ID + " INTEGER PRIMARY KEY, " + GameChatContract.COLUMN_GAMEID + " INTEGER UNSIGNED NOT NULL, " + GameChatContract.COLUMN_USERID + " INTEGER UNSIGNED NOT NULL, " + GameChatContract.COLUMN_USERNAME + " TEXT NOT NULL, " + GameChatContract.COLUMN_MESSAGE + " TEXT NOT NULL, " + GameChatContract.COLUMN_MESSAGEDATE + " INTEGER NOT NULL, " + GameChatContract.COLUMN_MESSAGESENT + " INTEGER NULL, " + " FOREIGN KEY (" + GameChatContract.COLUMN_GAMEID + ") REFERENCES " + GameContract.TABLE_NAME + " (" + GameContract.COLUMN_GAMEID + ")" + ");";

		sqLiteDatabase.execSQL(SQL_FRIENDS_TABLE);
		sqLiteDatabase.execSQL(SQL_GAME_TABLE);
		sqLiteDatabase.execSQL(SQL_GAME_PLAYERS_TABLE);
		sqLiteDatabase.execSQL(SQL_GAME_CHAT_TABLE);

	}

	@Override
	public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Steps are cumulative: a version 1 file runs both blocks in order, and a version 2 file
		// runs only the second.
		if (oldVersion < 2) {
			sqLiteDatabase.execSQL("ALTER TABLE " + GameContract.TABLE_NAME + " ADD COLUMN " + GameContract.COLUMN_NO_OF_MESSAGES + " INTEGER UNSIGNED DEFAULT 0");

		}
		if (oldVersion < 3) {
			sqLiteDatabase.execSQL("ALTER TABLE " + FriendsContract.TABLE_NAME + " ADD COLUMN " + FriendsContract.COLUMN_FRIENDIMAGE + " TEXT");
			// ALTER TABLE adds image as nullable TEXT, so upgraded files accept null player images
			// where freshly created players tables declare NOT NULL.
			sqLiteDatabase.execSQL("ALTER TABLE " + GamePlayersContract.TABLE_NAME + " ADD COLUMN " + GamePlayersContract.COLUMN_USER_IMAGE + " TEXT");
		}
	}
}

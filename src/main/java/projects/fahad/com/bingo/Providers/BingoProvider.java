/*
 * Exposes the BingoDbHelper database to the app as a ContentProvider under the
 * projects.example.com.bingo authority. Each of query, insert, bulkInsert, update, delete and
 * getType maps the URI to a code with the shared static UriMatcher and switches on it to pick a
 * table and a row filter. Any code that a method has no case for throws
 * UnsupportedOperationException. Paths that carry ids replace the caller's selection with a
 * parameterised one, while directory paths pass the caller's selection through. Writes call
 * notifyChange on the request URI, and query cursors register for notifications on theirs, so
 * observers reload after changes.
 */
package projects.fahad.com.bingo.Providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import projects.fahad.com.bingo.Providers.BingoContract.FriendsContract;
import projects.fahad.com.bingo.Providers.BingoContract.GameChatContract;
import projects.fahad.com.bingo.Providers.BingoContract.GameContract;
import projects.fahad.com.bingo.Providers.BingoContract.GamePlayersContract;

public class BingoProvider extends ContentProvider {

	/* --- Members of this class --- */

	// Uri matcher codes
	private static final int FAMILY_FRIENDS = 100;
	private static final int FAMILY_FRIENDS_WITH_ID = 101;
	private static final int FAMILY_GAME_PLAYERS = 200;
	private static final int FAMILY_GAME_PLAYERS_WITH_GAME_ID = 201;
	private static final int FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID = 202;
	private static final int FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID_AND_NUMBERS = 203;
	private static final int FAMILY_GAME_PLAYERS_WITH_GAME_ID_WITH_JOIN = 204;
	private static final int FAMILY_GAME_PLAYERS_WITH_GAME_ID_WITHOUT_USER_ID = 205;
	private static final int FAMILY_GAME = 300;
	private static final int FAMILY_GAME_NONCOMPLETED = 301;
	private static final int FAMILY_GAME_COMPLETED = 302;
	private static final int FAMILY_GAME_WITH_ID = 303;
	private static final int FAMILY_GAME_CHAT = 400;
	private static final int FAMILY_GAME_CHAT_WITH_ID = 401;

	// Final Static Members
	private static final String TAG = BingoProvider.class.getSimpleName();
	/**
	 * buildUriMatcher reads only the int codes, which are compile-time constants, so they already
	 * hold their values when this initialiser runs.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();
	private static final SQLiteQueryBuilder friendsJoinQuery;
	/**
	 * Built once in the static block below and shared by all provider instances.
	 */
	private static final SQLiteQueryBuilder gamePlayersJoinQuery;

	// Other Members
	private BingoDbHelper dbHelper;

	// Code Blocks
	// Code Block - Build Uri matcher
	private static UriMatcher buildUriMatcher() {

		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Must equal BingoContract.AUTHORITY, or URIs built there will not match and every method
		// will throw.
		final String AUTHORITY = "projects.example.com.bingo";

		matcher.addURI(AUTHORITY, "friends", FAMILY_FRIENDS);
		// # matches one all-digit segment only, so game/noncompleted and game/completed never
		// collide with game/#, and gameplayers/starting/7 never matches gameplayers/#/#.
		matcher.addURI(AUTHORITY, "friends/#", FAMILY_FRIENDS_WITH_ID);
		matcher.addURI(AUTHORITY, "game", FAMILY_GAME);
		matcher.addURI(AUTHORITY, "game/noncompleted", FAMILY_GAME_NONCOMPLETED);
		matcher.addURI(AUTHORITY, "game/completed", FAMILY_GAME_COMPLETED);
		matcher.addURI(AUTHORITY, "game/#", FAMILY_GAME_WITH_ID);
		matcher.addURI(AUTHORITY, "gameplayers", FAMILY_GAME_PLAYERS);
		matcher.addURI(AUTHORITY, "gameplayers/#", FAMILY_GAME_PLAYERS_WITH_GAME_ID);
		matcher.addURI(AUTHORITY, "gameplayers/#/#", FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID);
		matcher.addURI(AUTHORITY, "gameplayers/#/#/numbers", FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID_AND_NUMBERS);
		matcher.addURI(AUTHORITY, "gameplayers/starting/#", FAMILY_GAME_PLAYERS_WITH_GAME_ID_WITH_JOIN);
		matcher.addURI(AUTHORITY, "gameplayers/rest/#", FAMILY_GAME_PLAYERS_WITH_GAME_ID_WITHOUT_USER_ID);
		matcher.addURI(AUTHORITY, "gamechat", FAMILY_GAME_CHAT);
		matcher.addURI(AUTHORITY, "gamechat/#", FAMILY_GAME_CHAT_WITH_ID);

		return matcher;

	}

	// Code Block - Build all join queries
	static {

		friendsJoinQuery = new SQLiteQueryBuilder();
		friendsJoinQuery.setTables("gameplayers INNER JOIN myfriends ON myfriends.friendid = gameplayers.user_id");

		gamePlayersJoinQuery = new SQLiteQueryBuilder();
		// Joining on game_id gives one row per player of each game, with that game's columns
		// repeated; game_id exists in both tables, so selections and projections must qualify it.
		gamePlayersJoinQuery.setTables("bingogame INNER JOIN gameplayers ON bingogame.game_id = gameplayers.game_id");

	}

	@Override
	public boolean onCreate() {

		// Only the helper is created here; SQLiteOpenHelper opens or creates the file on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new BingoDbHelper(getContext());
		return true;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor myCursor;
		// Codes without a case here, such as game/completed, gamechat/<id> and the numbers path,
		// reach the default branch and throw.
		switch (uriMatcher.match(uri)) {
		// friends table
		case FAMILY_FRIENDS:

			myCursor = dbHelper.getReadableDatabase().query(FriendsContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// friends table with id
		case FAMILY_FRIENDS_WITH_ID:

			// friends/15 yields 15, which is bound as an argument against friendid; the caller's
			// selection and args are dropped.
			long friendid = FriendsContract.getIdFromUri(uri);
			String friendidselection = FriendsContract.COLUMN_FRIENDID + " = ?";
			String[] friendidClause = { String.valueOf(friendid) };

			myCursor = dbHelper.getReadableDatabase().query(FriendsContract.TABLE_NAME, projection, friendidselection, friendidClause, null, null, sortOrder);
			break;

		// game table with id
		case FAMILY_GAME_WITH_ID:

			long gameid = GameContract.getIdFromUri(uri);
			String gameidselection = GameContract.COLUMN_GAMEID + " = ?";
			String[] gameidClause = { String.valueOf(gameid) };

			myCursor = dbHelper.getReadableDatabase().query(GameContract.TABLE_NAME, projection, gameidselection, gameidClause, null, null, sortOrder);
			break;

		// game table
		case FAMILY_GAME:

			myCursor = dbHelper.getReadableDatabase().query(GameContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// non completed games
		case FAMILY_GAME_NONCOMPLETED:

			// This is the same query as FAMILY_GAME; only the caller's selection decides which
			// games are returned.
			myCursor = dbHelper.getReadableDatabase().query(GameContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// game players with game id
		case FAMILY_GAME_PLAYERS_WITH_GAME_ID:

			// gameplayers/7 returns every player row of game 7, since each player has its own row.
			long gameQueryWithGameId = GamePlayersContract.getGameIdFromUri(uri);
			String gameidgpselection = GamePlayersContract.COLUMN_GAMEID + " = ?";
			String[] gameidstringgpClause = { String.valueOf(gameQueryWithGameId) };

			myCursor = dbHelper.getReadableDatabase().query(GamePlayersContract.TABLE_NAME, projection, gameidgpselection, gameidstringgpClause, null, null, sortOrder);
			break;

		// game players without user id
		case FAMILY_GAME_PLAYERS_WITH_GAME_ID_WITHOUT_USER_ID:

			// The user id in the path is not read; the caller's selection and args decide which
			// rows come back.
			myCursor = dbHelper.getReadableDatabase().query(GamePlayersContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// game players with game and user id
		case FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID:

			long gamePlayerGameId = GamePlayersContract.getGameIdFromUri(uri);
			long gamePlayerUserId = GamePlayersContract.getUserIdFromUri(uri);
			// For gameplayers/7/3 this binds 7 to game_id and 3 to user_id, in that order.
			String gameplayerSelectionWithBoth = GamePlayersContract.TABLE_NAME + '.' + GamePlayersContract.COLUMN_GAMEID + " = ? and " + GamePlayersContract.TABLE_NAME + '.'
					+ GamePlayersContract.COLUMN_USERID + " = ?";
			String[] gamePlayerParameters = { String.valueOf(gamePlayerGameId), String.valueOf(gamePlayerUserId), };

			myCursor = dbHelper.getReadableDatabase().query(GamePlayersContract.TABLE_NAME, projection, gameplayerSelectionWithBoth, gamePlayerParameters, null, null, sortOrder);
			break;

		// game players (all)
		case FAMILY_GAME_PLAYERS:

			myCursor = dbHelper.getReadableDatabase().query(GamePlayersContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// game chat (all)
		case FAMILY_GAME_CHAT:

			myCursor = dbHelper.getReadableDatabase().query(GameChatContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// starting player of a game, joined with the game table
		case FAMILY_GAME_PLAYERS_WITH_GAME_ID_WITH_JOIN:

			// For gameplayers/starting/7 the segments are gameplayers, starting and 7, so segment
			// 2 is the game id; it is bound as a string without parsing.
			String gameIdStartingPlayer = uri.getPathSegments().get(2);
			// The second condition compares two columns, so within the join it keeps only the
			// player whose user_id equals the game's starting_id; only the game id is a bound
			// argument.
			String selectionStartingPlayer = GameContract.TABLE_NAME + '.' + GameContract.COLUMN_GAMEID + " = ? AND " + GameContract.TABLE_NAME + '.' + GameContract.COLUMN_STARTINGID + " = "
					+ GamePlayersContract.TABLE_NAME + '.' + GamePlayersContract.COLUMN_USERID;
			String[] selectionArgsStartingPlayer = { gameIdStartingPlayer };

			myCursor = gamePlayersJoinQuery.query(dbHelper.getReadableDatabase(), projection, selectionStartingPlayer, selectionArgsStartingPlayer, null, null, sortOrder);
			break;

		default:

			throw new UnsupportedOperationException("Unknown URI: " + uri);
		}
		// Registering the cursor on the query URI lets later notifyChange calls on that URI mark
		// it for reload.
		if (getContext().getContentResolver() != null) {

			myCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return myCursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri outputUri;
		// The writable database is opened before matching, so an unknown URI still opens it before
		// throwing.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {

		case FAMILY_FRIENDS:

			long newFriendId = db.insert(FriendsContract.TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns -1 on failure. For friends and games, the returned
			// rowid is the friendid or game_id primary key, so the new URI carries that id.
			if (newFriendId > 0) {

				outputUri = FriendsContract.buildUriWithId(newFriendId);
			} else {

				throw new SQLException("Failed to insert row in " + uri);
			}
			break;

		case FAMILY_GAME:

			long gameId = db.insert(GameContract.TABLE_NAME, null, values);
			if (gameId > 0) {

				outputUri = GameContract.buildUriWithId(gameId);
			} else {

				throw new SQLException("Failed to insert row in " + uri);
			}
			break;

		case FAMILY_GAME_PLAYERS:

			long gamePlayerId = db.insert(GamePlayersContract.TABLE_NAME, null, values);
			if (gamePlayerId > 0) {

				// The returned URI carries the new row _id in the gameplayers/<id> shape.
				outputUri = GamePlayersContract.buildUriWithId(gamePlayerId);
			} else {

				throw new SQLException("Failed to insert row in " + uri);
			}
			break;

		case FAMILY_GAME_CHAT:

			long gameChatId = db.insert(GameChatContract.TABLE_NAME, null, values);
			if (gameChatId > 0) {

				// gamechat/<_id> matches FAMILY_GAME_CHAT_WITH_ID, which getType answers and query
				// has no case for.
				outputUri = GameChatContract.buildUriWithId(gameChatId);
			} else {

				throw new SQLException("Failed to insert row in " + uri);
			}
			break;

		default:

			throw new UnsupportedOperationException("Unknown URI: " + uri);
		}
		// Observers are told about the request URI, such as friends, not about the new row URI.
		if (getContext().getContentResolver() != null) {

			getContext().getContentResolver().notifyChange(uri, null);
		}
		return outputUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		int returnCount = 0;
		switch (uriMatcher.match(uri)) {

		case FAMILY_GAME_PLAYERS:

			// One transaction gives one commit for the whole batch instead of one per insert.
			db.beginTransaction();

			try {

				for (ContentValues myValues : values) {

					long _id = db.insert(GamePlayersContract.TABLE_NAME, null, myValues);
					// Rows whose insert returns -1 are skipped without aborting the batch: with
					// four values of which one is rejected, the other three are committed and 3 is
					// returned.
					if (_id != -1) {
						returnCount++;
					}
				}

				db.setTransactionSuccessful();
			} finally {

				// This runs in finally, so an exception from insert ends the transaction without
				// setTransactionSuccessful and rolls back every row of the batch.
				db.endTransaction();
			}

			if (getContext().getContentResolver() != null) {

				getContext().getContentResolver().notifyChange(uri, null);
			}

			break;

		default:

			// ContentProvider's default bulkInsert calls insert once per value, so other URIs keep
			// insert's routing and its per-row notifications.
			return super.bulkInsert(uri, values);
		}
		return returnCount;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int noOfRowsAffected;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		// update friends table
		case FAMILY_FRIENDS_WITH_ID:

			// As in query, the friend id from the path replaces the caller's selection.
			long friendid = FriendsContract.getIdFromUri(uri);
			String[] selectionArgsFriendTable = { String.valueOf(friendid) };
			String selectionFriendsTable = FriendsContract.COLUMN_FRIENDID + " = ?";

			noOfRowsAffected = db.update(FriendsContract.TABLE_NAME, values, selectionFriendsTable, selectionArgsFriendTable);
			break;

		// update game table
		case FAMILY_GAME:

			noOfRowsAffected = db.update(GameContract.TABLE_NAME, values, selection, selectionArgs);
			break;

		// update game table
		case FAMILY_GAME_WITH_ID:

			long gameid = GameContract.getIdFromUri(uri);
			String[] selectionArgsGameTable = { String.valueOf(gameid) };
			// Qualified with bingogame, which is the only table in this update.
			String selectionGameTable = GameContract.TABLE_NAME + '.' + GameContract.COLUMN_GAMEID + " = ?";

			noOfRowsAffected = db.update(GameContract.TABLE_NAME, values, selectionGameTable, selectionArgsGameTable);
			break;

		// update game players table (all)
		case FAMILY_GAME_PLAYERS:

			noOfRowsAffected = db.update(GamePlayersContract.TABLE_NAME, values, selection, selectionArgs);
			break;

		// update game players table with game and user id
		case FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID:

			long updateGameId = GamePlayersContract.getGameIdFromUri(uri);
			long updateUserId = GamePlayersContract.getUserIdFromUri(uri);
			String updateGameUserId = GamePlayersContract.TABLE_NAME + '.' + GamePlayersContract.COLUMN_GAMEID + " = ? and " + GamePlayersContract.TABLE_NAME + '.'
					+ GamePlayersContract.COLUMN_USERID + " = ?";
			String[] updateGameUserValues = { String.valueOf(updateGameId), String.valueOf(updateUserId) };

			noOfRowsAffected = dbHelper.getWritableDatabase().update(GamePlayersContract.TABLE_NAME, values, updateGameUserId, updateGameUserValues);
			break;

		// update game chat table
		case FAMILY_GAME_CHAT:

			noOfRowsAffected = db.update(GameChatContract.TABLE_NAME, values, selection, selectionArgs);
			break;

		default:

			throw new UnsupportedOperationException("Unknown URI : " + uri);
		}
		// SQLiteDatabase.update returns the row count, zero or more, so the change is announced
		// even when no row matched.
		if (noOfRowsAffected >= 0 && getContext().getContentResolver() != null) {

			getContext().getContentResolver().notifyChange(uri, null);
		}
		return noOfRowsAffected;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int deletedRows;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {

		case FAMILY_FRIENDS:

			// A null selection becomes "1", which deletes every row and still reports the number
			// deleted; the assignment also overwrites the parameter.
			deletedRows = db.delete(FriendsContract.TABLE_NAME, selection = selection == null ? "1" : selection, selectionArgs);
			break;

		case FAMILY_GAME:

			deletedRows = db.delete(GameContract.TABLE_NAME, selection = selection == null ? "1" : selection, selectionArgs);
			break;

		case FAMILY_GAME_PLAYERS:

			deletedRows = db.delete(GamePlayersContract.TABLE_NAME, selection = selection == null ? "1" : selection, selectionArgs);
			break;

		case FAMILY_GAME_CHAT:

			deletedRows = db.delete(GameChatContract.TABLE_NAME, selection = selection == null ? "1" : selection, selectionArgs);
			break;

		default:

			throw new UnsupportedOperationException("Unknown URI : " + uri);
		}
		// Unlike update, no notification is sent when nothing was deleted.
		if (deletedRows != 0 && getContext().getContentResolver() != null) {

			getContext().getContentResolver().notifyChange(uri, null);
		}
		return deletedRows;
	}

	@Override
	public String getType(Uri uri) {

		String returnType;
		// Each id-bearing URI answers with the item type, except gameplayers/<gameId>, which
		// answers the dir type because a game has many player rows.
		switch (uriMatcher.match(uri)) {

		case FAMILY_FRIENDS:

			returnType = FriendsContract.CONTENT_DIR_TYPE;
			break;

		case FAMILY_FRIENDS_WITH_ID:

			returnType = FriendsContract.CONTENT_ITEM_TYPE;
			break;

		case FAMILY_GAME:

			returnType = GameContract.CONTENT_DIR_TYPE;
			break;

		case FAMILY_GAME_WITH_ID:

			returnType = GameContract.CONTENT_ITEM_TYPE;
			break;

		case FAMILY_GAME_PLAYERS:

			returnType = GamePlayersContract.CONTENT_DIR_TYPE;
			break;

		case FAMILY_GAME_PLAYERS_WITH_GAME_ID:

			returnType = GamePlayersContract.CONTENT_DIR_TYPE;
			break;

		case FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID:

			returnType = GamePlayersContract.CONTENT_ITEM_TYPE;
			break;

		case FAMILY_GAME_PLAYERS_WITH_GAME_ID_AND_USER_ID_AND_NUMBERS:

			returnType = GamePlayersContract.CONTENT_ITEM_TYPE;
			break;

		case FAMILY_GAME_PLAYERS_WITH_GAME_ID_WITH_JOIN:

			returnType = GamePlayersContract.CONTENT_ITEM_TYPE;
			break;

		case FAMILY_GAME_CHAT:

			returnType = GameChatContract.CONTENT_DIR_TYPE;
			break;

		case FAMILY_GAME_CHAT_WITH_ID:

			returnType = GameChatContract.CONTENT_ITEM_TYPE;
			break;

		// game/noncompleted, game/completed and gameplayers/rest/<id> have no case and throw here,
		// even though query accepts two of them.
		default:

			throw new UnsupportedOperationException("Unknown Uri: " + uri);
		}
		return returnType;
	}
}

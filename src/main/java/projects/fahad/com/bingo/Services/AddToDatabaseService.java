/*
 * Writes one set of values through the content resolver: with update_db true it updates at
 * add_uri, otherwise it inserts there.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

//THIS SERVICE EXECUTES INSERT OR UPDATE TASK
public class AddToDatabaseService extends IntentService{
    private final static String TAG = AddToDatabaseService.class.getSimpleName();

    public AddToDatabaseService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri insUri = intent.getParcelableExtra("add_uri");
        ContentValues cv = intent.getParcelableExtra("add_values");
        boolean updateMethod = intent.getBooleanExtra("update_db",false);
        // The update passes no selection, so the rows changed are decided by the URI alone.
        if(updateMethod){
            getContentResolver().update(insUri,cv,null,null);
        }else{
            getContentResolver().insert(insUri,cv);
        }
    }
}

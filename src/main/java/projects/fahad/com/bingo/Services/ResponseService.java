/*
 * Runs one multipart POST per intent on the IntentService worker thread, one intent at a time. The
 * ContentValues under "request_content_values" go to MultipartRequest.postMultipart. The reply is
 * broadcast locally as "response_intent", echoing the caller's "request_tag" so that receivers can
 * match replies to their requests.
 */
package projects.fahad.com.bingo.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import projects.fahad.com.bingo.request.MultipartRequest;

public class ResponseService extends IntentService {
    private static final String logTag = ResponseService.class.getSimpleName();

    public ResponseService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentValues content_values = intent.getParcelableExtra("request_content_values");
        String tag = intent.getStringExtra("request_tag");
        String response = MultipartRequest.postMultipart(content_values);
        Intent completeIntent = new Intent("response_intent");
        // The response may be null; it is forwarded unchanged.
        completeIntent.putExtra("response_string", response);
        completeIntent.putExtra("request_tag", tag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(completeIntent);
    }
}

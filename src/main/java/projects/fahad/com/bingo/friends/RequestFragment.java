/*
 * Keeps at most one UploadTask alive across configuration changes by retaining this fragment,
 * passing the current Context to the task on attach and clearing the task's listener and context
 * on detach.
 */
package projects.fahad.com.bingo.friends;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import projects.fahad.com.bingo.request.UploadTask;

public final class RequestFragment extends Fragment {
    private UploadTask request;
    private Context context;

    public void onDetach() {
        super.onDetach();
        if (this.request != null) {
            this.request.listener = null;
            this.request.context = null;
        }
    }

    public void sendRequest(ContentValues data) {
        if (this.request != null) {
            this.request.cancel(true);
        }
        // Uses the context saved in onAttach, so sendRequest relies on the fragment being
        // attached; any earlier request is cancelled first.
        this.request = new UploadTask(context);
        ContentValues[] param = new ContentValues[1];
        param[0] = data;
        this.request.execute(param);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (request != null) {
            this.request.attach(context);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}

package projects.fahad.com.bingo.friends;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.m;

import projects.fahad.com.bingo.request.UploadTask;

public final class RequestFragment extends m {
    private UploadTask request;
    private Context context;

    public void a() {
        super.a();
        if (this.request != null) {
            UploadTask task = this.request;
            task.callback = null;
            task.context = null;
        }
    }

    public void sendRequest(ContentValues data) {
        if (this.request != null) {
            this.request.cancel(true);
        }
        this.request = new UploadTask(context);
        ContentValues[] param = new ContentValues[1];
        param[0] = data;
        this.request.execute(param);
    }

    public void a(Context context) {
        super.a(context);
        this.context = context;
        if (request != null) {
            this.request.attach(context);
        }
    }

    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        L = true;
    }
}

/*
 * Shows chat messages from a cursor in a RecyclerView using two row layouts. One layout is for
 * messages sent by the current user; the other, which includes the sender's name, is for everyone
 * else. The cursor arrives through swapCursor, which closes the previous one, and until then the
 * list is empty. getItemViewType and onBindViewHolder both move the cursor to the row's position
 * and read columns by index: 2 user id, 3 name, 4 message, 5 timestamp, 6 status. The feeding
 * query must keep that column order.
 */
package projects.fahad.com.bingo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.model.UserInfo;

public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Cursor cursor;
    /**
     * Compared with each row's user id column to choose the sent or received layout.
     */
    private int currentUserId;

    public ChatAdapter(Context context, int userId) {
        this.context = context;
        this.cursor = null;
        this.currentUserId = userId;
    }

    @Override
    public final int getItemCount() {
        // A null cursor means no data has been delivered yet, so there are zero rows.
        return (cursor == null ? 0 : cursor.getCount());
    }

    @Override
    public final int getItemViewType(int position) {
        // This moves the shared cursor, so anyone reading it afterwards must reposition it, as
        // onBindViewHolder does.
        cursor.moveToPosition(position);
        int userId = cursor.getInt(2);
        return userId == currentUserId ? viewTypeMe : viewTypeOther;
    }

    /**
     * These are compile-time constants, which lets them serve as case labels in the switches.
     */
    private final int viewTypeMe = 0;
    private final int viewTypeOther = 1;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            case viewTypeMe:
                View sentView = inflater.inflate(R.layout.chat_list_item_me, viewGroup, false);
                holder = new SentViewHolder(sentView);
                break;
            case viewTypeOther:
                View receivedView = inflater.inflate(R.layout.chat_list_item, viewGroup, false);
                holder = new ReceivedViewHolder(receivedView);
                break;
        }
        return holder;
    }

    public final void swapCursor(Cursor cursor) {
        // Passing the same cursor again does nothing, so a cursor still in use is never closed
        // here.
        if (this.cursor != cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;

            // The list is told to refresh before the old cursor is closed. The adapter owns
            // cursors it is given, so callers should not close them, and passing null empties the
            // list.
            notifyDataSetChanged();
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        cursor.moveToPosition(position);

        int userId = cursor.getInt(2);
        String name = cursor.getString(3);
        String message = cursor.getString(4);
        long timestamp = cursor.getLong(5);
        int status = cursor.getInt(6);

        // This is the same test as getItemViewType, so the holder cast below matches the layout
        // created for this row.
        boolean me = userId == currentUserId;

        UserInfo user = new UserInfo(name, message, timestamp, me, status);

        // The timestamp is taken as milliseconds since the epoch and shown as 24-hour time, such
        // as 14:05, in the device's default time zone.
        Date date = new Date(user.timestamp);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm");

        switch (user.mine ? viewTypeMe : viewTypeOther) {
            case viewTypeMe:
                SentViewHolder sentHolder = (SentViewHolder) viewHolder;
                sentHolder.messageView.setText(user.message);
                sentHolder.timeView.setText(timeFormat.format(date));
                break;

            case viewTypeOther:
                ReceivedViewHolder receivedHolder = (ReceivedViewHolder) viewHolder;
                receivedHolder.nameView.setText(user.name);
                receivedHolder.messageView.setText(user.message);
                receivedHolder.timeView.setText(timeFormat.format(date));
                break;
        }
    }

    /**
     * Received rows show the sender's name along with the text and time.
     */
    public final class ReceivedViewHolder extends RecyclerView.ViewHolder {

        protected TextView nameView;
        protected TextView messageView;
        protected TextView timeView;

        public ReceivedViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.chatname);
            messageView = (TextView) itemView.findViewById(R.id.chattext);
            timeView = (TextView) itemView.findViewById(R.id.chattime);
        }
    }

    /**
     * Sent rows have no name view, only the text and time.
     */
    public final class SentViewHolder extends RecyclerView.ViewHolder {

        protected TextView messageView;
        protected TextView timeView;

        public SentViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.chattext);
            timeView = (TextView) itemView.findViewById(R.id.chattime);
        }
    }
}

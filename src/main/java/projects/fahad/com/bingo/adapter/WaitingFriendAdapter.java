/*
 * Shows the players of a game invitation from a Cursor. Each row has a photo, a name, a resend
 * control and a status that depends on the stored status code and on whether the viewer is the
 * host. Rows are made in newView with a ViewHolder stored in the tag, then filled in bindView from
 * cursor columns 1 to 4. A resend tap reports the row's player id to the hosting context as
 * PositionClickListener. The adapter starts with no cursor, so it shows no rows until one is
 * supplied through the CursorAdapter cursor methods.
 */
package projects.fahad.com.bingo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import projects.fahad.com.bingo.PositionClickListener;
import projects.fahad.com.bingo.R;

public final class WaitingFriendAdapter extends CursorAdapter {

    private Context context;
    private PositionClickListener listener;
    private long hostId;
    private long userId;

    public WaitingFriendAdapter(Context context, long userId, long hostId) {
        // A null cursor and flags 0 mean no rows and no automatic requery; the caller supplies the
        // cursor later.
        super(context, null, 0);

        this.context = context;
        // The context must implement PositionClickListener, or this cast throws
        // ClassCastException.
        listener = (PositionClickListener) context;
        // bindView compares hostId with userId; when they are equal, the host's detailed status
        // text is shown.
        this.hostId = hostId;
        this.userId = userId;
    }

    @Override
    public final void bindView(View view, Context context, final Cursor cursor) {
        // The holder comes from the tag set in newView, so bindView depends on newView having
        // created every view it receives.
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Cursor column layout: 1 player id, 2 username, 3 photo URL, 4 status. The resend click
        // reports the player id from column 1, not the row index.
        final int playerId = cursor.getInt(1);
        String username = cursor.getString(2);
        String logo = cursor.getString(3);
        // The status int is turned into a string here and parsed back before the switch, which
        // gives the same number.
        String status = String.valueOf(cursor.getInt(4));

        holder.nameText.setText(username);
        // Hidden on every bind, so a reused row always starts without the loading indicator.
        holder.loading.setVisibility(View.GONE);
        // A new listener is set on each bind so the captured playerId matches the cursor row now
        // shown.
        holder.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPositionClick(playerId);
            }
        });
        Picasso.with(context).load(logo).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into(holder.photo, null);

        // Only the host sees the detailed status; other players see the generic text
        switch (Integer.parseInt(status)) {

            // Codes 1 and 2 show a tick icon or a declined icon to every viewer, with no status
            // text.
            case 1:
                holder.statusLayout.setVisibility(View.GONE);
                holder.othersStatusText.setVisibility(View.GONE);

                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.ic_invite_sent_tick);
                break;

            case 2:
                holder.statusLayout.setVisibility(View.GONE);
                holder.othersStatusText.setVisibility(View.GONE);

                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.ic_declined);
                break;

            // For codes 3 to 6, the host sees statusLayout with a code-specific text while other
            // players see only othersStatusText. For example, code 5 shows TRY AGAIN to the host.
            case 3:
                if (hostId != userId) {
                    holder.statusLayout.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);

                    holder.othersStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.statusText.setText("APP NOT INSTALLED");

                    holder.othersStatusText.setVisibility(View.GONE);
                }
                break;

            case 4:
            case 5:
                if (hostId != userId) {
                    holder.statusLayout.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);

                    holder.othersStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.statusText.setText("TRY AGAIN");

                    holder.othersStatusText.setVisibility(View.GONE);
                }
                break;

            case 6:

                if (hostId != userId) {
                    holder.statusLayout.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);

                    holder.othersStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.statusText.setText("WAITING");

                    holder.othersStatusText.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated with the parent so its layout params apply, but not attached; the list attaches
        // it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.new_game_waiting_friend_item, viewGroup, false);
        // The ViewHolder caches the view lookups so bindView avoids calling findViewById each
        // time.
        view.setTag(new ViewHolder(view));
        return view;
    }

    public static final class ViewHolder {

        public final ImageView photo;
        public final TextView nameText;
        public final TextView statusText;
        public final TextView othersStatusText;
        public final TextView resendButton;
        public final ImageView statusIcon;
        public final ProgressBar loading;
        public final LinearLayout statusLayout;

        public ViewHolder(View v) {
            photo = (ImageView) v.findViewById(R.id.photo);
            nameText = (TextView) v.findViewById(R.id.name);
            statusText = (TextView) v.findViewById(R.id.statusText);
            othersStatusText = (TextView) v.findViewById(R.id.statusTextForOthers);
            resendButton = (TextView) v.findViewById(R.id.resendinvite);
            statusIcon = (ImageView) v.findViewById(R.id.yesno);
            loading = (ProgressBar) v.findViewById(R.id.loading);
            statusLayout = (LinearLayout) v.findViewById(R.id.statusLayout);
        }
    }
}

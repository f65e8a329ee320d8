/*
 * Shows friend entries as cards with photo, name and email, plus accept, decline or add buttons
 * chosen from each entry's status and from who sent the invitation. A button tap goes from the
 * view holder's OnClickListener to an ItemClickListener made per holder in onCreateViewHolder.
 * That listener builds a ContentValues request for the entry and hands it to the hosting context
 * as FriendRequestListener. Every request carries the same keys and differs only in user_status: 1
 * for accept, 2 for decline, 0 for add. The row's adapter position travels with the request under
 * adapterpos.
 */
package projects.fahad.com.bingo.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import projects.fahad.com.bingo.FriendRequestListener;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.model.Friend;
import projects.fahad.com.bingo.request.MultipartRequest;

public class InvitationAdapter extends RecyclerView.Adapter {

    Context context;
    List<Friend> items;
    FriendRequestListener listener;
    private final String className = InvitationAdapter.class.getSimpleName();
    int userId;

    public InvitationAdapter(List<Friend> items, Context context, int userId) {
        this.items = items;
        this.context = context;
        // The context must implement FriendRequestListener, or construction fails with
        // ClassCastException.
        this.listener = (FriendRequestListener) context;
        // Sent as the request's id and compared with each entry's userId and inviterId to choose
        // which buttons to show.
        this.userId = userId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);
        // One listener is made per holder, and it looks up the item at tap time from the position
        // the holder passes. Because of this it follows the row's current item after recycling.
        InvitationViewHolder vhItem = new InvitationViewHolder(v, new InvitationViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                ContentValues cv;
                Friend friend = items.get(pos);

                // The tapped view's id picks the action, and a tap on any other view sends
                // nothing.
                switch (v.getId()) {
                    case R.id.accept:
                        // Reads the token saved under tokenreceived; when none is stored,
                        // getString returns the supplied default, which is sent as gcmtoken.
                        SharedPreferences sp = context.getSharedPreferences("USERPREFERENCE", context.MODE_PRIVATE);
                        String token = sp.getString("tokenreceived", "");
                        // The two arrays are positional: the nine keys pair with the nine values
                        // in order, so a new field must be added to both at the same index.
                        cv = MultipartRequest.buildContentValues(
                                new String[]{"tag", "id", "friendid", "user_status", "adapterpos", "username", "email", "gcmtoken", "image_url"},
                                new String[]{"friendaction", String.valueOf(userId), String.valueOf(friend.userId), String.valueOf(1), String.valueOf(pos), friend.name, friend.email, token, friend.photoUrl}
                        );
                        // Nothing here updates items or the row; any change after the request is
                        // left to the listener.
                        listener.sendFriendRequest(cv);
                        break;

                    case R.id.decline:
                        SharedPreferences spDecline = context.getSharedPreferences("USERPREFERENCE", context.MODE_PRIVATE);
                        String tokenTwo = spDecline.getString("tokenreceived", "");

                        cv = MultipartRequest.buildContentValues(
                                new String[]{"tag", "id", "friendid", "user_status", "adapterpos", "username", "email", "gcmtoken", "image_url"},
                                new String[]{"friendaction", String.valueOf(userId), String.valueOf(friend.userId), String.valueOf(2), String.valueOf(pos), friend.name, friend.email, tokenTwo, friend.photoUrl}
                        );
                        listener.sendFriendRequest(cv);
                        break;

                    case R.id.add:
                        SharedPreferences sp3 = context.getSharedPreferences("USERPREFERENCE", context.MODE_PRIVATE);
                        String token3 = sp3.getString("tokenreceived", "");
                        cv = MultipartRequest.buildContentValues(
                                new String[]{"tag", "id", "friendid", "user_status", "adapterpos", "username", "email", "gcmtoken", "image_url"},
                                new String[]{"friendaction", String.valueOf(userId), String.valueOf(friend.userId), String.valueOf(0), String.valueOf(pos), friend.name, friend.email, token3, friend.photoUrl}
                        );
                        listener.sendFriendRequest(cv);
                        break;
                }
            }
        });

        return vhItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InvitationViewHolder v = (InvitationViewHolder) holder;
        Friend friend = items.get(position);
        Picasso.with(context).load(friend.photoUrl).placeholder(R.drawable.ic_myphoto).error(R.drawable.ic_myphoto).into(v.photo, null);
        v.nameText.setText(friend.name);
        v.emailText.setText(friend.email);

        int status = friend.status;
        int inviterId = friend.inviterId;

        // The entry whose userId equals this adapter's userId never shows an action button.
        if (friend.userId == userId) {
            v.acceptButton.setVisibility(View.GONE);
            v.declineButton.setVisibility(View.GONE);
            v.addButton.setVisibility(View.GONE);
        } else {
            switch (status) {
                case 0:
                    // Status 0 is a pending invitation. When this user is the inviter, only
                    // decline is offered; otherwise both accept and decline are shown. For
                    // example, inviterId 7 with userId 7 shows just decline.
                    if (inviterId == userId) {
                        v.acceptButton.setVisibility(View.GONE);
                        v.declineButton.setVisibility(View.VISIBLE);
                        v.addButton.setVisibility(View.GONE);
                    } else {
                        v.acceptButton.setVisibility(View.VISIBLE);
                        v.declineButton.setVisibility(View.VISIBLE);
                        v.addButton.setVisibility(View.GONE);
                    }
                    break;

                // Status 1 needs no action, so all three buttons are hidden.
                case 1:
                    v.acceptButton.setVisibility(View.GONE);
                    v.declineButton.setVisibility(View.GONE);
                    v.addButton.setVisibility(View.GONE);
                    break;

                // Statuses 99 and 2 both offer only add, which sends user_status 0.
                case 99:
                case 2:
                    v.acceptButton.setVisibility(View.GONE);
                    v.declineButton.setVisibility(View.GONE);
                    v.addButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Holds the card's views and passes taps on the three action buttons to the ItemClickListener
     * along with the current position.
     */
    public static final class InvitationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ImageView photo;
        protected TextView nameText;
        protected TextView emailText;
        protected ImageView acceptButton;
        protected ImageView declineButton;
        protected ImageView addButton;
        protected ItemClickListener clickListener;

        public InvitationViewHolder(View v, ItemClickListener listener) {
            super(v);
            this.clickListener = listener;

            photo = (ImageView) v.findViewById(R.id.photo);
            nameText = (TextView) v.findViewById(R.id.name);
            emailText = (TextView) v.findViewById(R.id.email);
            acceptButton = (ImageView) v.findViewById(R.id.accept);
            acceptButton.setOnClickListener(this);
            declineButton = (ImageView) v.findViewById(R.id.decline);
            declineButton.setOnClickListener(this);
            addButton = (ImageView) v.findViewById(R.id.add);
            addButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's current position in the adapter rather than
                // the position it had at bind time.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        public static interface ItemClickListener {
            public void onItemClick(View v, int pos);
        }
    }
}

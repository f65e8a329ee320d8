/*
 * Shows a selectable friend list in which each card has a photo, name, email and a check mark.
 * Selection state lives in the SelectableFriend objects rather than the adapter: a selected friend
 * shows the check and a grey card. A tap on the card calls the PositionActionListener's
 * onPositionAccept with the row position, and a long press calls onPositionDecline. The list owner
 * decides what those mean and must notify the adapter after changing a selection.
 */
package projects.fahad.com.bingo.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import projects.fahad.com.bingo.FriendRequestListener;
import projects.fahad.com.bingo.PositionActionListener;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.model.SelectableFriend;

public class FriendListAdapter extends RecyclerView.Adapter {
    private static final String TAG = FriendListAdapter.class.getSimpleName();

    PositionActionListener listener;
    private Context context;
    private List<SelectableFriend> friends;
    private int userId;
    private FriendRequestListener selectionListener;

    public FriendListAdapter(Context context, List<SelectableFriend> friends, PositionActionListener listener
            , FriendRequestListener selectionListener, int userId) {
        this.context = context;
        // The list is held by reference, so changes the owner makes appear after a notify call.
        this.friends = friends;
        this.listener = listener;
        this.selectionListener = selectionListener;
        this.userId = userId;
    }

    @Override
    public final int getItemCount() {
        // Returns one row per friend, with no header rows.
        return friends.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.friend_list_item, viewGroup, false);
        return new FriendViewHolder(itemView, new FriendViewHolder.FriendItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the card registers the click listener, so friend_item is the id that
                // arrives here.
                switch (view.getId()) {
                    case (R.id.friend_item):
                        listener.onPositionAccept(position);
                        break;
                }
            }

            @Override
            public void onItemLongClick(int position) {
                listener.onPositionDecline(position);
            }
        });
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FriendViewHolder holder = (FriendViewHolder) viewHolder;

        final SelectableFriend user = friends.get(position);

        // The photo loads asynchronously, and the default photo covers both loading and failure.
        Picasso.with(context)
                .load(user.friend.imageUrl)
                .placeholder(R.drawable.ic_def_photo)
                .error(R.drawable.ic_def_photo)
                .into(holder.photoView, null);

        holder.nameView.setText(user.friend.name);
        holder.emailView.setText(user.friend.email);

        // Both branches set the visibility and the colour, because a recycled holder may still
        // carry the other state.
        if (user.selected) {
            holder.checkedView.setVisibility(View.VISIBLE);
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.md_grey_300));
        } else {
            holder.checkedView.setVisibility(View.GONE);
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
        }
    }

    public static final class FriendViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        protected ImageView photoView;
        protected TextView nameView;
        protected TextView emailView;
        protected ImageView checkedView;
        protected CardView cardView;
        protected FriendItemListener clickListener;

        public FriendViewHolder(View itemView, FriendItemListener clickListener) {
            super(itemView);

            this.clickListener = clickListener;

            photoView = (ImageView) itemView.findViewById(R.id.photo);
            nameView = (TextView) itemView.findViewById(R.id.name);
            emailView = (TextView) itemView.findViewById(R.id.email);
            checkedView = (ImageView) itemView.findViewById(R.id.checked);
            cardView = (CardView) itemView.findViewById(R.id.friend_item);

            // Both listeners sit on the card itself, which is the same view as friend_item.
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            if (this.clickListener != null) {
                // The position may be -1 while the row is being moved or removed; it is passed
                // through as is.
                this.clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            if (this.clickListener != null) {
                this.clickListener.onItemLongClick(getAdapterPosition());
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        public interface FriendItemListener {
            void onItemClick(View view, int position);

            void onItemLongClick(int position);
        }
    }
}

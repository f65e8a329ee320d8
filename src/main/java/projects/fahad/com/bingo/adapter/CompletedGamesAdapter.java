/*
 * Lists the current user's finished games in a RecyclerView whose first two rows are fixed. Row 0
 * shows played and won counters, row 1 a title, and row n (n ≥ 2) shows game n − 2 of the list.
 * Every row inflates the same layout, and binding switches which of its three sections is visible.
 * wins and played are public fields read only when row 0 binds, so the owner sets them and then
 * refreshes the list. Tapping a game row opens PlayGameActivity with that game's id.
 */
package projects.fahad.com.bingo.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import projects.fahad.com.bingo.PlayGameActivity;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.model.FriendGroup;
import projects.fahad.com.bingo.model.GamePlayer;

public class CompletedGamesAdapter extends RecyclerView.Adapter {
    private static final String TAG = CompletedGamesAdapter.class.getSimpleName();

    Context context;
    List<FriendGroup> games;
    private long currentUserId;
    /**
     * Shown in row 0 but read only on bind. After changing these values, the adapter must be
     * notified.
     */
    public int wins;
    public int played;

    public CompletedGamesAdapter(Context context, List<FriendGroup> games, long userId) {
        this.context = context;
        this.games = games;
        this.currentUserId = userId;
        this.wins = 0;
        this.played = 0;
    }

    @Override
    public final int getItemCount() {
        // Two header rows plus one per game. With an empty list it still shows the counters and
        // the "NO COMPLETED GAMES" title.
        return games.size() + 2;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // One layout holds the counter, title and game sections, so any recycled holder can serve
        // any position.
        View itemView = LayoutInflater.from(context).inflate(R.layout.completed_game_item, viewGroup, false);
        return new CompletedGameViewHolder(itemView, new CompletedGameViewHolder.CompletedGameClickListener() {
            @Override
            public void onItemClick(int position) {
                // the first two rows are the counters and the title
                if (position >= 2) {
                    Intent intent = new Intent(context, PlayGameActivity.class);
                    // Subtracting the two header rows maps the position to the list index:
                    // position 3 opens games.get(1).
                    intent.putExtra("game_id", games.get(position - 2).gameId);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CompletedGameViewHolder cgHolder = (CompletedGameViewHolder) viewHolder;
        switch (position) {
            case 0:
                cgHolder.gamesPlayedView.setText(String.valueOf(this.played));
                cgHolder.gamesWonView.setText(String.valueOf(this.wins));
                cgHolder.countLayout.setVisibility(View.VISIBLE);
                cgHolder.titleView.setVisibility(View.GONE);
                cgHolder.gameItem.setVisibility(View.GONE);
                break;

            case 1:
                String title = "GAMES COMPLETED";
                if (games.size() == 0) {
                    title = "NO COMPLETED GAMES";
                }
                cgHolder.titleView.setText(title);
                cgHolder.countLayout.setVisibility(View.GONE);
                cgHolder.titleView.setVisibility(View.VISIBLE);
                cgHolder.gameItem.setVisibility(View.GONE);
                break;
            default:
                // With an empty list getItemCount is 2, so no position reaches this branch. The
                // check keeps position − 2 from indexing an empty list.
                if (!games.isEmpty()) {
                    FriendGroup group = games.get(position - 2);
                    CompletedGameViewHolder holder = (CompletedGameViewHolder) viewHolder;
                    if (holder != null) {
                        holder.gameIdView.setText(String.valueOf(group.gameId));

                        // A game counts as won only when its winner is the current user. Anything
                        // else shows "lost".
                        if (group.winnerId == currentUserId) {
                            holder.resultView.setText("won");
                            holder.resultView.setTextColor(context.getResources().getColor(R.color.md_green_900));
                        } else {
                            holder.resultView.setText("lost");
                            holder.resultView.setTextColor(context.getResources().getColor(R.color.md_red_700));
                        }

                        ArrayList<GamePlayer> players = group.players;

                        // Holders are recycled, so the previous game's player views are removed
                        // before this game's players are added.
                        holder.playerList.removeAllViews();

                        for (GamePlayer player : players) {
                            ViewGroup groupContainer = (ViewGroup)
                                    LayoutInflater.from(context).inflate(R.layout.completed_game_player, holder.playerList, false);

                            TextView nameView = (TextView) groupContainer.findViewById(R.id.name);
                            nameView.setText(player.name);

                            ImageView photoView = (ImageView) groupContainer.findViewById(R.id.photo);

                            // Picasso loads the photo asynchronously and shows the default photo
                            // while loading and if the load fails.
                            Picasso.with(context)
                                    .load(player.photo)
                                    .placeholder(R.drawable.ic_def_photo)
                                    .error(R.drawable.ic_def_photo)
                                    .into(photoView, null);

                            holder.playerList.addView(groupContainer);
                        }
                    }
                }
                // Visibility is set on every game bind, so a holder last used for a header row
                // shows the game section again.
                cgHolder.countLayout.setVisibility(View.GONE);
                cgHolder.titleView.setVisibility(View.GONE);
                cgHolder.gameItem.setVisibility(View.VISIBLE);
                break;
        }
    }

    public static final class CompletedGameViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        protected LinearLayout completedItem;
        protected LinearLayout gameItem;
        protected ViewGroup playerList;
        protected TextView titleView;
        protected TextView gameIdView;
        protected TextView resultView;
        protected TextView gamesPlayedView;
        protected TextView gamesWonView;
        protected LinearLayout countLayout;
        protected CompletedGameClickListener listener;

        public CompletedGameViewHolder(View itemView, CompletedGameClickListener listener) {
            super(itemView);
            completedItem = (LinearLayout) itemView.findViewById(R.id.completed_item);
            this.listener = listener;
            // The listener is on the whole row container, so header rows also report clicks; the
            // adapter's listener ignores positions below 2.
            completedItem.setOnClickListener(this);
            gameItem = (LinearLayout) itemView.findViewById(R.id.game_item);
            playerList = (ViewGroup) itemView.findViewById(R.id.playerList);
            gameIdView = (TextView) itemView.findViewById(R.id.gameId);
            resultView = (TextView) itemView.findViewById(R.id.gamecolor);

            gamesPlayedView = (TextView) itemView.findViewById(R.id.gamesPlayed);
            gamesWonView = (TextView) itemView.findViewById(R.id.gamesWon);

            titleView = (TextView) itemView.findViewById(R.id.gamesTitle);
            countLayout = (LinearLayout) itemView.findViewById(R.id.countLayout);
        }

        @Override
        public final void onClick(View v) {
            if (this.listener != null) {
                // getAdapterPosition can return -1 while a layout change is pending. The adapter's
                // position >= 2 check filters that out as well.
                this.listener.onItemClick(getAdapterPosition());
            }
        }

        public interface CompletedGameClickListener {
            void onItemClick(int position);
        }
    }
}

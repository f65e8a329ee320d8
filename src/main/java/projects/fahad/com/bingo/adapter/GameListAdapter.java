/*
 * Renders the user's games as cards showing the id, a last-changed day, a status label, an unread
 * mark and a row of player photos and names. For status 2, the player whose id matches the game's
 * startingId gets a pink bold name and a larger, raised photo. Tapping a card starts
 * NewGameWaitingActivity with a bundle holding the game id, the initiator's id and players.size()
 * − 1. getFriendlyDayString chooses "today", "yesterday" or a dd/MM/yyyy date by comparing Julian
 * day numbers.
 */
package projects.fahad.com.bingo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import projects.fahad.com.bingo.NewGameWaitingActivity;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.model.GameDetails;
import projects.fahad.com.bingo.model.GamePlayer;

public class GameListAdapter extends RecyclerView.Adapter {
    private final String TAG = GameListAdapter.class.getSimpleName();

    Context context;
    /**
     * The list is held by reference, so the owner must notify the adapter after changing it.
     */
    List<GameDetails> games;

    public GameListAdapter(Context context, List<GameDetails> games) {
        this.context = context;
        this.games = games;
    }

    @Override
    public final int getItemCount() {
        return games.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.game_list_item, viewGroup, false);
        return new GameViewHolder(itemView, new GameViewHolder.GameItemListener() {
            @Override
            public void onItemClick(int position) {
                GameDetails game = games.get(position);
                Intent intent = new Intent(context, NewGameWaitingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("newgameid", game.gameId);
                bundle.putLong("initiateId", game.initiateId);
                // The count excludes one player, so a game with 4 players passes 3.
                bundle.putInt("newgameusers", game.players.size() - 1);
                intent.putExtra("bundle", bundle);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GameViewHolder holder = (GameViewHolder) viewHolder;

        GameDetails game = games.get(position);

        // Status 0 is waiting, 1 declined, 2 playing. Any other value hides the label.
        int status = game.status;
        int startingId = game.startingId;

        // Unread messages show the unread mark.
        if (game.messages != 0) {
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }

        TextView dateView = holder.dateView;
        dateView.setText(getFriendlyDayString(context, game.dateModified));

        holder.gameIdView.setText(String.valueOf(game.gameId));

        // The label is made visible first, because a recycled holder may have been hidden by the
        // default branch.
        holder.statusView.setVisibility(View.VISIBLE);
        switch (status) {
            case 0:
                holder.statusView.setText("WAITING");
                holder.statusView.setTextColor(context.getResources().getColor(R.color.md_orange_700));
                break;
            case 1:
                holder.statusView.setText("DECLINED");
                holder.statusView.setTextColor(context.getResources().getColor(R.color.md_red_900));
                break;
            case 2:
                holder.statusView.setText("PLAYING");
                holder.statusView.setTextColor(context.getResources().getColor(R.color.md_green_900));
                break;
            default:
                holder.statusView.setVisibility(View.GONE);
        }

        ArrayList<GamePlayer> players = game.players;

        // Holders are recycled, so the previous game's player views are cleared before this game's
        // are added.
        holder.playerList.removeAllViews();

        for (GamePlayer player : players) {
            ViewGroup group = (ViewGroup)
                    LayoutInflater.from(context).inflate(R.layout.game_list_player, holder.playerList, false);

            ImageView photoView = (ImageView) group.findViewById(R.id.photo);

            Picasso.with(context)
                    .load(player.photo)
                    .placeholder(R.drawable.ic_def_photo)
                    .error(R.drawable.ic_def_photo)
                    .into(photoView, null);

            TextView nameView = (TextView) group.findViewById(R.id.name);
            nameView.setText(player.name);

            // while playing, highlight the player whose turn it is
            if (status == 2) {
                if (player.id == startingId) {
                    nameView.setTextColor(context.getResources().getColor(R.color.md_pink_500));
                    nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                    // The 60 and 50 sizes passed to the constructor are replaced at once by
                    // dimension resources, which set the actual pixel size.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, 60);
                    layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.game_image_selected);
                    layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.game_image_selected);
                    photoView.setLayoutParams(layoutParams);
                    // setElevation exists only from API 21, so older devices show the highlighted
                    // photo without elevation.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        photoView.setElevation(context.getResources().getDimensionPixelSize(R.dimen.game_image_selected_elevation));
                    }
                } else {
                    nameView.setTextColor(context.getResources().getColor(R.color.md_black_1000));
                    nameView.setTypeface(nameView.getTypeface(), Typeface.NORMAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
                    layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.game_image);
                    layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.game_image);
                    photoView.setLayoutParams(layoutParams);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        photoView.setElevation(0);
                    }
                }
            }

            holder.playerList.addView(group);
        }
    }

    /**
     * Both now and the given time are turned into Julian day numbers using the device's current
     * UTC offset, so days split at local midnight. Example: if today is day N, a date on day N
     * returns the today string and one on day N − 1 returns yesterday. Any other day, including
     * future ones, falls through to a day/month/year string.
     */
    private String getFriendlyDayString(Context context, long dateInMilliseconds) {

        // For today: "Today"
        // For the day before: "Yesterday"
        // For all days before that: "dd/MM/yyyy"

        Time time = new Time();
        time.setToNow();
        long currentTime = System.currentTimeMillis();
        int julianDay = Time.getJulianDay(currentTime, time.gmtoff);
        int dateJulianDay = Time.getJulianDay(dateInMilliseconds, time.gmtoff);

        if (dateJulianDay == julianDay) {
            return context.getString(R.string.today);
        } else if (dateJulianDay + 1 == julianDay) {
            return context.getString(R.string.yesterday);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // DateFormat.format accepts a Number, so the millisecond long is formatted directly in
            // the default time zone.
            return sdf.format(dateInMilliseconds);
        }
    }

    public static final class GameViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        protected ViewGroup playerList;
        protected TextView statusView;
        protected TextView gameIdView;
        protected TextView dateView;
        protected CardView cardView;
        protected ImageView unreadView;
        protected GameItemListener listener;

        public GameViewHolder(View itemView, GameItemListener listener) {
            super(itemView);
            playerList = (ViewGroup) itemView.findViewById(R.id.playerList);
            statusView = (TextView) itemView.findViewById(R.id.gameStatus);
            dateView = (TextView) itemView.findViewById(R.id.gameDate);
            gameIdView = (TextView) itemView.findViewById(R.id.gameId);
            cardView = (CardView) itemView.findViewById(R.id.game_item);
            unreadView = (ImageView) itemView.findViewById(R.id.unread);
            this.listener = listener;
            // Only the card is clickable. During layout changes the reported position can be -1,
            // and it is passed to the listener unchanged.
            cardView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            if (this.listener != null) {
                this.listener.onItemClick(getAdapterPosition());
            }
        }

        public interface GameItemListener {
            void onItemClick(int position);
        }
    }
}

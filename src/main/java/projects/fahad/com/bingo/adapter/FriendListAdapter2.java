/*
 * Fills list rows for Friend2 items, each with a photo loaded through Picasso and a name whose
 * matched search text is colored cyan. Rows are reused through a ViewHolder kept in the view tag.
 * A tap on a row's container is passed as the row position to the hosting context, which acts as
 * the FriendClickListener. The highlight range is read from the static NewGameActivity.searchName
 * at bind time, so that field must be set before rows are drawn.
 */
package projects.fahad.com.bingo.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import projects.fahad.com.bingo.NewGameActivity;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.model.Friend2;

public final class FriendListAdapter2 extends ArrayAdapter<Friend2> {

    private Context context;
    private FriendClickListener listener;

    public FriendListAdapter2(Context context, List<Friend2> objects) {
        super(context, R.layout.new_game_friend_list_item, objects);

        this.context = context;
        // The context itself must implement FriendClickListener, or this cast throws
        // ClassCastException at construction.
        this.listener = (FriendClickListener) context;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.new_game_friend_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the views found when it was first inflated, so findViewById is
            // not called again.
            holder = (ViewHolder) convertView.getTag();
        }

        Friend2 f = getItem(position);
        String name = f.name;
        String upperName = name.toUpperCase();

        // Highlight the searched text inside the name
        Spannable wordToSpan = new SpannableString(name);
        // Only the first match is colored, and it is found in the uppercased name, so searchName
        // is compared in uppercase. For name "Sara" and searchName "AR", indexOf gives 1 and the
        // span covers 1 to 3, coloring "ar".
        wordToSpan.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.md_cyan_500)),
                upperName.indexOf(NewGameActivity.searchName), upperName.indexOf(NewGameActivity.searchName) + NewGameActivity.searchName.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );

        holder.nameText.setText(wordToSpan);
        Picasso.with(context).load(f.imageUrl).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into(holder.photo, null);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured on each bind, so a recycled row reports the position it was
                // last bound to.
                listener.onItemClick(position);
            }
        });
        return convertView;
    }

    public final class ViewHolder {

        public ImageView photo;
        public TextView nameText;
        public LinearLayout container;

        public ViewHolder(View v) {
            container = (LinearLayout) v.findViewById(R.id.newgamelistitem);
            nameText = (TextView) v.findViewById(R.id.name);
            photo = (ImageView) v.findViewById(R.id.photo);
        }
    }
}

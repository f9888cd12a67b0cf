/*
 * Binds a Channel to a row of the main list. The logo comes from App's bitmap cache or is loaded
 * from the channel's image address. The show on air at the current time fills the name, the time
 * span and the progress bar.
 */
package cz.dornetix.tvprogram.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.skocken.efficientadapter.lib.viewholder.EfficientViewHolder;

import cz.dornetix.tvprogram.App;
import cz.dornetix.tvprogram.R;
import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;

/** A channel row of the main list: logo, title and the show on air with its progress. */
public class MainRowHolder extends EfficientViewHolder<Channel> {
    public MainRowHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, Channel channel) {
        ImageView logo = itemView.findViewById(R.id.chanLogo);
        Bitmap bitmap = App.getChannelBitmap(channel.channelId);
        if (bitmap != null) {
            logo.setImageBitmap(bitmap);
        } else {
            // Clears the logo left over from the row's previous channel before displayImage is
            // asked to load this channel's one.
            logo.setImageBitmap(null);
            App.displayImage(logo, channel.imageUrl, 0, true, null);
        }
        ((TextView) itemView.findViewById(R.id.title)).setText(channel.title);
        TextView name = itemView.findViewById(R.id.name);
        TextView time = itemView.findViewById(R.id.time);
        ProgressBar progress = itemView.findViewById(R.id.progress);
        long now = System.currentTimeMillis();
        // An offset of 0 asks for the show at the current moment. Null leaves both texts blank and
        // hides the bar.
        Emise onAir = channel.findEmiseAfter(now, 0);
        if (onAir == null) {
            name.setText("");
            time.setText("");
            // INVISIBLE rather than GONE keeps the row's layout the same size whether or not a
            // show is found.
            progress.setVisibility(View.INVISIBLE);
        } else {
            name.setText(onAir.title);
            time.setText(onAir.getStartText() + " - " + Emise.formatTime(onAir.getEndDate()));
            progress.setVisibility(View.VISIBLE);
            // Passes the same now used for the lookup, so the bar matches the chosen show.
            onAir.updateProgress(progress, now);
        }
    }
}

/*
 * Binds the channel list rows, each with the channel's logo and name, a favorite star for
 * logged-in users and an arrow that opens the program guide. The click listeners and selection
 * indexes are static, so every adapter instance shares them. Each listener finds its channel
 * through the tag that getView puts on the clicked view. The favorite listener flips the channel's
 * flag and the shared favorite list in MainFragment, then schedules or cancels a delayed sync
 * through the web task's handler. The guide listener reuses the channel's cached guide when it
 * spans the whole current day and otherwise asks MainFragment to load it, then moves the pager to
 * page 1.
 */
package com.priletra.tvoyotv.mobiletv.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.EPGLoaderData;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.ProgramUnit;
import com.priletra.tvoyotv.mobiletv.util.WebAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends ArrayAdapter<ChannelUnit> {
    private final Context context;
    private final List<ChannelUnit> channels;
    /**
     * Static, so one value is shared by every adapter; -1 stands for no selection.
     */
    private static int selectedChanIndex = -1;

    public static int getSelectedChanIndex() {
        return selectedChanIndex;
    }

    public static void setSelectedChanIndex(int selectedChanIndex) {
        ChannelAdapter.selectedChanIndex = selectedChanIndex;
    }

    /**
     * The list is kept by reference, so getView sees later changes to it, while the superclass
     * gets the same list for its count.
     */
    public ChannelAdapter(Context context, List<ChannelUnit> channels) {
        super(context, R.layout.row_channel, channels);
        this.context = context;
        this.channels = channels;

        // The listeners are created only once, by the first adapter built. Later adapters reuse
        // them; they hold no adapter.
        if (favoriteClickListener == null) {
            favoriteClickListener = new FavoriteClickListener();
        }
        if (goToEPGClickListener == null) {
            goToEPGClickListener = new GoToEPGClickListener();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Only freshly inflated rows get a holder; recycled rows keep the one stored in their tag,
        // so the findViewById lookups run once per row view.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_channel, parent, false);
            ChannelAdapter.ViewHolder viewHolder = new ChannelAdapter.ViewHolder();
            viewHolder.logo = (ImageView) rowView.findViewById(R.id.chan_logo);
            viewHolder.textName = (TextView) rowView.findViewById(R.id.chan_name);
            viewHolder.favorite = (ImageView) rowView.findViewById(R.id.favorite);
            viewHolder.arrow = (ImageView) rowView.findViewById(R.id.arrow_right);
            rowView.setTag(viewHolder);
        }

        ChannelUnit chan = channels.get(position);
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        viewHolder.logo.setImageBitmap(chan.getLogo());
        viewHolder.textName.setText(chan.getName());
        // The arrow carries its channel in its tag, and GoToEPGClickListener reads it back, which
        // lets one shared listener serve every row.
        viewHolder.arrow.setTag(chan);
        viewHolder.arrow.setOnClickListener(goToEPGClickListener);

        initFav(viewHolder, chan);

        ChannelUnit currentChannel = MainFragment.getCurrentChannel();
        // Text color and background are set on every bind because a recycled row keeps whatever
        // the previous channel gave it.
        viewHolder.textName.setTextColor(Color.WHITE);
        // The playing channel's row gets the highlight, matched with equals; other rows alternate,
        // with even positions such as 0 and 2 taking COChannelBack and odd ones COChannelBack2.
        if (currentChannel != null && currentChannel.equals(chan))
            rowView.setBackgroundResource(R.color.curChannelBack);
        else
            rowView.setBackgroundResource(position % 2 == 0 ? R.color.COChannelBack : R.color.COChannelBack2);
        return rowView;
    }

    private void initFav(ViewHolder viewHolder, ChannelUnit chan) {
        // When not logged in, the star is left untouched, so it keeps the visibility from the row
        // layout or from an earlier bind.
        if (Statics.isLoggedIn) {
            viewHolder.favorite.setVisibility(View.VISIBLE);
            // Like the arrow, the star holds its channel in its tag for the shared listener.
            viewHolder.favorite.setTag(chan);
            boolean isFav = chan.isFavorite();
            Util.log("isFav: " + isFav + " " + chan.getName());
            viewHolder.favorite.setImageResource(isFav ? R.drawable.img_fav_on : R.drawable.img_fav_off);
            viewHolder.favorite.setOnClickListener(favoriteClickListener);
        }
    }

    private static class ViewHolder {
        public ImageView logo;
        public TextView textName;
        public ImageView favorite;
        public ImageView arrow;
    }

    private static FavoriteClickListener favoriteClickListener;
    /**
     * Last star clicked; initFavoriteHandler compares the clicked view with it to decide whether
     * to post or cancel the pending sync.
     */
    private static View favoriteView;
    /**
     * Delay in milliseconds, the unit postDelayed takes, before updateFavoriteRunnable runs.
     */
    private static final int favoriteUpdateInterval = 1500;

    private static class FavoriteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MainFragment mainFragment = MainFragment.getInstance();
            // The tag was set in initFav, and the clicked view is the star ImageView itself, hence
            // both casts.
            ChannelUnit channel = (ChannelUnit) v.getTag();
            ImageView image = (ImageView) v;

            ArrayList<ChannelUnit> favoriteChannels = MainFragment.getFavoriteChannels();
            // Each click toggles the flag, the icon and the shared favorite list together so the
            // three stay in step; only a removal notifies MainFragment through onFavoriteRemove.
            if (channel.isFavorite()) {
                channel.setFavorite(false);
                image.setImageResource(R.drawable.img_fav_off);
                favoriteChannels.remove(channel);
                mainFragment.onFavoriteRemove();
            } else {
                channel.setFavorite(true);
                image.setImageResource(R.drawable.img_fav_on);
                favoriteChannels.add(channel);
            }
            initFavoriteHandler(mainFragment, v);
        }
    }

    /**
     * Nothing happens without a fragment and a web task. A click on a different star than last
     * time posts updateFavoriteRunnable after 1500 ms and remembers that star. A repeated click on
     * the same star cancels the pending post when the task has a handler, and otherwise posts on a
     * new Handler.
     */
    private static void initFavoriteHandler(MainFragment mainFragment, View v) {
        if (mainFragment != null) {
            WebAsyncTask webAsyncTask = MainFragment.getWebAsyncTask();
            if (webAsyncTask != null) {
                Handler favoriteHandler = webAsyncTask.getFavoriteHandler();

                if (v != favoriteView) {
                    if (favoriteHandler != null) {
                        favoriteHandler.postDelayed(mainFragment.updateFavoriteRunnable, favoriteUpdateInterval);
                    } else {
                        // A Handler made here binds to the calling thread's looper, the UI thread
                        // for a click, and is not stored back into the task.
                        favoriteHandler = new Handler();
                        favoriteHandler.postDelayed(mainFragment.updateFavoriteRunnable, favoriteUpdateInterval);
                    }
                    favoriteView = v;
                } else {
                    if (favoriteHandler == null) {
                        favoriteHandler = new Handler();
                        favoriteHandler.postDelayed(mainFragment.updateFavoriteRunnable, favoriteUpdateInterval);
                    } else {
                        favoriteHandler.removeCallbacks(mainFragment.updateFavoriteRunnable);
                    }
                }
            }
        }
    }

    private static GoToEPGClickListener goToEPGClickListener;
    /**
     * Program index saved when the user leaves the playing channel's guide; -1 means nothing is
     * saved.
     */
    private static int savedEPGIndex = -1;

    public static class GoToEPGClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ChannelUnit channelUnit = (ChannelUnit) v.getTag();
            MainFragment mainFragment = MainFragment.getInstance();
            // Does nothing without a tagged channel or a live fragment.
            if (mainFragment != null && channelUnit != null) {
                View mainLayout = mainFragment.getMainLayout();

                TextView textProgHeader = (TextView) mainLayout.findViewById(R.id.txtProgHeader);
                textProgHeader.setText(channelUnit.getName());

                ArrayList<ProgramUnit> epg = channelUnit.getEpg();
                if (epg != null && !epg.isEmpty()) {
                    // The day's bounds come from the player's visible time: midnight through
                    // 23:59:59 of that day. A cached guide spanning the previous day through
                    // tomorrow holds both bounds and is reused; one ending at noon today fails the
                    // tend check and is reloaded.
                    long tnow = PriletraDecoder.GetVisibleTime();
                    int year64 = Time.GetYear64(tnow);
                    int month64 = Time.GetMonth64(tnow);
                    int day64 = Time.GetDay64(tnow);
                    long tbeg = Time.GetTime64(year64, month64, day64, 0, 0, 0, 0);
                    long tend = Time.GetTime64(year64, month64, day64, 23, 59, 59, 0);
                    if (tbeg >= channelUnit.getEpgStartDate() && tend <= channelUnit.getEpgEndDate()) {
                        // Leaving the playing channel saves its selected program index in savedEPGIndex;
                        // coming back to it restores that index if one was saved.
                        if (MainFragment.getCurrentChannel() == null || MainFragment.getCurrentChannel().getId() != channelUnit.getId()) {
                            savedEPGIndex = ProgramAdapter.getSelectedEPGIndex();
                            ProgramAdapter.setSelectedEPGIndex(-1);
                        } else if (savedEPGIndex > -1)
                            ProgramAdapter.setSelectedEPGIndex(savedEPGIndex);

                        // Shows the tapped channel's cached guide without a network load.
                        mainFragment.refreshOtherChannelEPG(channelUnit);
                    } else {
                        // The selection is cleared before loading because an old index would point
                        // into another channel's list.
                        ProgramAdapter.setSelectedEPGIndex(-1);
                        mainFragment.loadEPG(new EPGLoaderData(channelUnit, Time.convert(Time.getUTCDateWithTimeZone(), Time.Format.Priletra)));
                    }
                } else {
                    ProgramAdapter.setSelectedEPGIndex(-1);
                    mainFragment.loadEPG(new EPGLoaderData(channelUnit, Time.convert(Time.getUTCDateWithTimeZone(), Time.Format.Priletra)));
                }

                ((ViewPager) mainLayout.findViewById(R.id.slidePager)).setCurrentItem(1);
            }
        }
    }
}

/*
 * Binds guide rows, each with its start time as HH:mm and the program name, colored as past or
 * upcoming and striped by position. For the channel now playing, the row whose interval holds the
 * current playback time, or a pending seek time, is highlighted. Its position goes into the static
 * selectedEPGIndex, which ChannelAdapter saves and restores as the user moves between channels.
 */
package com.priletra.tvoyotv.mobiletv.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priletra.android.player.PriletraDecoder;
import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Time;
import com.priletra.android.tools.Util;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.ui.fragments.MainFragment;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.ProgramUnit;

import java.util.List;

public class ProgramAdapter extends ArrayAdapter<ProgramUnit> {
    private final Activity context;
    private final List<ProgramUnit> values;
    /**
     * Shared by all instances; -1 means no row is highlighted. It is set only as a side effect of
     * getView, so it reflects rows that have been bound.
     */
    private static int selectedEPGIndex = -1;

    public List<ProgramUnit> getValues() {
        return values;
    }

    public ProgramAdapter(Activity context, List<ProgramUnit> values) {
        super(context, R.layout.row_program, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProgramUnit prog = values.get(position);
        View rowView = convertView;
        // Only new rows get a holder; recycled rows reuse the one in their tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_program, parent, false);
            ProgramAdapter.ViewHolder viewHolder = new ProgramAdapter.ViewHolder();
            viewHolder.textTime = (TextView) rowView.findViewById(R.id.prog_time);
            viewHolder.textName = (TextView) rowView.findViewById(R.id.prog_name);
            rowView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        // The start time is converted and moved back by the EPG shift for display; the highlight
        // check below adds the time zone to this same value.
        long beg = prog.getBeg();
        beg = Time.convert(beg);
        beg -= AppConfig.getTimeShiftEPG();

        String sbeg = Time.getTimeHHmm(beg);
        viewHolder.textTime.setText(sbeg);
        viewHolder.textName.setText(values.get(position).getName());
        // Both branches stripe the background the same way and differ only in text colors; a later
        // highlight may override all three.
        if (prog.isPastNow()) {
            viewHolder.textTime.setTextColor(Util.getColorFromRes(context, R.color.pastProgramTime));

            if (position % 2 == 0)
                rowView.setBackgroundResource(R.color.COChannelBack);
            else
                rowView.setBackgroundResource(R.color.COChannelBack2);

            viewHolder.textName.setTextColor(Util.getColorFromRes(context, R.color.pastProgramText));
        } else {
            viewHolder.textTime.setTextColor(Util.getColorFromRes(context, R.color.nextProgramTime));

            if (position % 2 == 0)
                rowView.setBackgroundResource(R.color.COChannelBack);
            else
                rowView.setBackgroundResource(R.color.COChannelBack2);

            viewHolder.textName.setTextColor(Util.getColorFromRes(context, R.color.nextProgramText));
        }

        ChannelUnit currentChannel = MainFragment.getCurrentChannel();
        // The current channel is matched by id, not by equals.
        if (currentChannel != null && currentChannel.getId() == prog.getChannelId()) {
            // Playback time and program end are put on the start's scale: converted, moved back by
            // their own shift and forward by the time zone, so the three can be compared.
            long time = PriletraDecoder.GetVisibleTime();
            time = Time.convert(time);
            time -= AppConfig.getTimeShiftMS();
            time += Time.getTimeZone();
            long tmpEnd = prog.getEnd();
            tmpEnd = Time.convert(tmpEnd);
            tmpEnd -= AppConfig.getTimeShiftEPG();
            tmpEnd += Time.getTimeZone();

            // A pending seek, any value above -1, replaces the live time for this check.
            if (Statics.seekTime > -1)
                time = Statics.seekTime;

            // The start is inclusive and the end exclusive: with beg plus zone at 1000 and end at
            // 2000, a time of 1000 or 1500 highlights the row, but 2000 does not.
            if (time >= beg + Time.getTimeZone() && time < tmpEnd) {
                Util.log("selected epg: " + viewHolder.textName.getText().toString());
                // The seek is reset on the first matching row so later binds use live playback
                // time again.
                Statics.seekTime = -1;
                viewHolder.textTime.setTextColor(Util.getColorFromRes(context, R.color.curProgramTime));
                rowView.setBackgroundResource(R.color.curProgramTextBack);
                viewHolder.textName.setTextColor(Util.getColorFromRes(context, R.color.curProgramText));
                // Each match overwrites the index, so it holds the most recently bound matching
                // row.
                selectedEPGIndex = position;
            }
        }

        return rowView;
    }

    public static int getSelectedEPGIndex() {
        return selectedEPGIndex;
    }

    public static void setSelectedEPGIndex(int selectedEPGIndex) {
        ProgramAdapter.selectedEPGIndex = selectedEPGIndex;
    }

    private static class ViewHolder {
        public TextView textTime;
        public TextView textName;
    }
}

/*
 * Turns one channel and a requested time into the parameters for loading that channel's programme
 * guide. The constructor rejects a null channel, keeps the raw time, derives a begin and end
 * window from it and takes the programme list from the channel. Callers then refill that list with
 * clearEPG and addEPG, and use setChannelEPGDate to copy the window back onto the channel. The
 * scroll position travels alongside for whatever displays the result.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Time;
import com.priletra.tvoyotv.mobiletv.util.ChannelUnit;
import com.priletra.tvoyotv.mobiletv.util.ProgramUnit;
import com.priletra.tvoyotv.mobiletv.util.ScrollPosition;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EPGLoaderData {
    /**
     * List returned by channel.getEpg() at construction; clearEPG and addEPG change it and do
     * nothing when it is null.
     */
    private List<ProgramUnit> epgList;
    private long beginTime;
    private long endTime;
    private long time;
    private ChannelUnit channel;
    private ScrollPosition scrollPosition = ScrollPosition.scroll;

    public EPGLoaderData(final ChannelUnit channelUnit, final long packedTime) {
        if (channelUnit == null) {
            throw new NullPointerException();
        }
        this.setChannelUnit(channelUnit);
        this.setTime(packedTime);
        epgList = channelUnit.getEpg();
    }

    public ScrollPosition getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(ScrollPosition scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    public int getChannelId() {
        return channel == null ? -1 : channel.getId();
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public ChannelUnit getChannel() {
        return channel;
    }

    public long getTime() {
        return time;
    }

    public void clearEPG() {
        if(epgList != null) {
            epgList.clear();
        }
    }

    public void addEPG(final ProgramUnit epg) {
        if(epgList != null) {
            epgList.add(epg);
        }
    }

    public void setChannelEPGDate() {
        if(channel != null) {
            channel.setEpgStartDate(beginTime);
            channel.setEpgEndDate(endTime);
        }
    }

    public boolean isLoadEPGEnabled() {
        return channel == null ? false : channel.isLoadEPGEnabled();
    }

    private void setChannelUnit(final ChannelUnit channelUnit) {
        this.channel = channelUnit;
    }

    /**
     * Stores the raw value in time, converts it, subtracts Time.getTimeZone() and adds
     * AppConfig.getTimeShiftEPG(), then formats the two window ends from the shifted value.
     */
    private void setTime(final long packedTime) {
        time = packedTime;
        //convert to UTC;
        long epgTime = Time.convert(packedTime);
        //convert to GMT+0
        epgTime = epgTime - Time.getTimeZone() + AppConfig.getTimeShiftEPG();
        //set epg time requesting parameters
        beginTime = Time.convert(epgTime, Time.Format.Priletra);
        // 23:59:59 is 86,399,000 ms, so endTime lands one second short of a full day after
        // beginTime.
        final long windowLength = TimeUnit.HOURS.toMillis(23) + TimeUnit.MINUTES.toMillis(59) + TimeUnit.SECONDS.toMillis(59);
        endTime = Time.convert(epgTime + windowLength, Time.Format.Priletra);
    }
}

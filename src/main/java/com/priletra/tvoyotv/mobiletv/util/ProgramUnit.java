package com.priletra.tvoyotv.mobiletv.util;

import com.priletra.android.tools.AppConfig;
import com.priletra.android.tools.Time;

/**
 * One programme of a channel's EPG. beg and end are packed times as the middleware sends them.
 */
public class ProgramUnit {

    private String name;
    private long beg, end;
    private int channelId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBeg() {
        return beg;
    }

    public void setBeg(long beg) {
        this.beg = beg;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * The end, less the EPG time shift, against the server's live time, both in milliseconds as
     * ProgramAdapter compares them.
     */
    public boolean isPastNow() {
        long tmpEnd = Time.convert(end);
        tmpEnd -= AppConfig.getTimeShiftEPG();
        return tmpEnd <= Time.getServerLive();
    }
}

/*
 * A mutable record for one TV channel. It holds ids, name, stream and server data, the programme
 * guide and its date range, the logo and the pix settings. Visibility and sale state are read from
 * bits of flag. EPG reloads are throttled through lastLoadedEPGTime. Equality depends only on id.
 */
package com.priletra.tvoyotv.mobiletv.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class ChannelUnit {

    private String name;
    /**
     * lid starts at 1 and is what toString prints before the name.
     */
    private int id, lid, flag;
    private boolean isFavorite;
    private int streamId;
    private String logoUrl, pixURL;
    private Bitmap logo;
    private ArrayList<MServer> mservers;
    private ArrayList<ProgramUnit> epg;
    private long epgStartDate, epgEndDate;
    private int pixDelta, maxBitrate, cfgsId;
    private long lastLoadedEPGTime;
    private boolean isPix;

    /**
     * Bit masks for flag. Example: flag 0x05 makes isVisible and isForSale both true.
     */
    public final int CF_VISIBLE = 0x01;
    public final int CF_CURAUDIO = 0x02;
    public final int CF_FORSALE = 0x04;
    public final int CF_TODATE = 0x08;

    public ChannelUnit() {
        this.name = "";
        this.id = 0;
        this.lid = 1;
        this.flag = 0;
        this.isFavorite = false;
        this.streamId = 0;
        this.mservers = new ArrayList<>();
        this.maxBitrate = 0;
        this.epg = new ArrayList<>();
        this.epgStartDate = 0;
        this.epgEndDate = 0;
        this.pixDelta = 0;
        this.isPix = false;

    }

    /**
     * An inner, non-static class, so creating one needs a ChannelUnit instance: channel.new
     * MServer().
     */
    public class MServer {
        public String ip;
        public int port;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public int getCfgsId() {
        return cfgsId;
    }

    /**
     * Returns the list object itself, so callers add servers to it directly.
     */
    public ArrayList<MServer> getMservers() {
        return mservers;
    }

    public void setCfgsId(int cfgsId) {
        this.cfgsId = cfgsId;
    }


    public boolean isPix() {
        return isPix;
    }

    public void setPix(boolean isPix) {
        this.isPix = isPix;
    }

    public String getPixURL() {
        return pixURL;
    }

    public void setPixURL(String pixURL) {
        this.pixURL = pixURL;
    }

    public int getPixDelta() {
        return pixDelta;
    }

    public void setPixDelta(int pixDelta) {
        this.pixDelta = pixDelta;
    }

    public long getLastLoadedEPGTime() {
        return lastLoadedEPGTime;
    }

    public void setLastLoadedEPGTime(long lastLoadedEPGTime) {
        this.lastLoadedEPGTime = lastLoadedEPGTime;
    }

    /**
     * True when at least 2000 ms have passed since lastLoadedEPGTime. Example: last 10000, now
     * 11500 gives false; now 12000 gives true. With the default 0 it is true on the first call.
     */
    public boolean isLoadEPGEnabled() {
        final long CHECK_PERIOD = 2 * 1000;
        long curTime = new Date().getTime();
        return curTime - lastLoadedEPGTime >= CHECK_PERIOD;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isfavorite) {
        this.isFavorite = isfavorite;
    }

    public long getEpgEndDate() {
        return epgEndDate;
    }

    public void setEpgEndDate(long epgEndDate) {
        this.epgEndDate = epgEndDate;
    }

    public long getEpgStartDate() {
        return epgStartDate;
    }

    public void setEpgStartDate(long epgStartDate) {
        this.epgStartDate = epgStartDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public ArrayList<ProgramUnit> getEpg() {
        return this.epg;
    }

    /**
     * Replaces the list reference; the earlier list is not changed.
     */
    public void setEpg(ArrayList<ProgramUnit> epg) {
        this.epg = epg;
    }

    public boolean isVisible() {
        // Tests bit 0x01; any flag with that bit set counts as visible.
        return (this.flag & this.CF_VISIBLE) > 0;
    }

    public boolean isForSale() {
        return (this.flag & this.CF_FORSALE) > 0;
    }

    @Override
    public String toString() {
        // A fresh unit prints "1 " because lid is 1 and name is empty.
        return this.lid + " " + this.name;
    }

    @Override
    public boolean equals(Object channelUnit) {
        // Only ids are compared, so two units with different names but the same id are equal.
        int id2 = ((ChannelUnit) channelUnit).id;
        return id == id2;
    }
}

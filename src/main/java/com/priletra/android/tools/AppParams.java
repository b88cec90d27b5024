/*
 * Holds one named configuration entry: its decoder settings, which DecoderParams builds from a
 * separate JSON object, plus optional time shifts, a pix flag and a network threshold read from
 * the entry itself. AppConfig builds one per appParams entry and reads these values through its
 * static getters. Fields that are not parsed keep their defaults: null shift, false and 0.
 */
package com.priletra.android.tools;

import com.priletra.android.player.DecoderParams;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppParams {

    private String name;

    private TimeShift timeShift;
    private int networkThreshold;
    private DecoderParams decoderParams;
    private boolean isPixEnabled;

    /**
     * Throws NullPointerException for a null name. The parse helpers catch their own
     * JSONExceptions, so this catch covers DecoderParams. If that constructor throws, the error is
     * printed, the remaining parsing is skipped and the fields stay at their defaults.
     */
    public AppParams(String name,JSONObject decoderParams, JSONObject entry) {
        if(name == null) {
            throw new NullPointerException();
        }
        this.name = name;
        try {
            this.decoderParams = new DecoderParams(decoderParams);
            parseTimeShift(entry);
            parsePixState(entry);
            parseNetworkThreshold(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

      public TimeShift getTimeShift(){
          return timeShift;
      }
    
    private void parsePixState(JSONObject entry) {
        // A missing or non-boolean flag leaves pix disabled.
        if(entry.has(KEY.pixEnabled)) {
            try {
                isPixEnabled = entry.getBoolean(KEY.pixEnabled);
            } catch (JSONException e) {
                Util.log("Something went wrong when retrieving " + KEY.pixEnabled + ": "
                                + e.toString());
            }
        } else {
            Util.log("Decoder param does not exists for " + name + " appParam");
        }
    }
    
    private void parseTimeShift(final JSONObject entry) {
        // A TimeShift is created only when a shift object is present. Without one, getTimeShift
        // returns null and AppConfig reports 0. Each value is read in whole hours and stored in
        // milliseconds, so 2 becomes 7,200,000. If one value fails to parse, the values read
        // before it are kept and the rest stay 0.
        if(entry.has(KEY.shift)) {
            JSONObject timeshift = null;
            try {
                timeshift = entry.getJSONObject(KEY.shift);
                if(timeshift != null) {
                    this.timeShift = new TimeShift();
                    
                    if(timeshift.has(KEY.mw)) {
                        this.timeShift.mw = TimeUnit.HOURS.toMillis(timeshift.getInt(KEY.mw));
                    }
                    if(timeshift.has(KEY.ms)) {
                        this.timeShift.ms = TimeUnit.HOURS.toMillis(timeshift.getInt(KEY.ms));
                    }
                    if(timeshift.has(KEY.pix)) {
                        this.timeShift.pix = TimeUnit.HOURS.toMillis(timeshift.getInt(KEY.pix));
                    }
                    if(timeshift.has(KEY.epg)) {
                        this.timeShift.epg = TimeUnit.HOURS.toMillis(timeshift.getInt(KEY.epg));
                    }     
                 }                  
             } catch (JSONException je) {
                 Util.log("There is some problem with shift, so skipping: " +je.toString());
             }
         }
     }
    private void parseNetworkThreshold(JSONObject entry) {
        // A missing or non-int value leaves the threshold at 0.
        if(entry.has(KEY.networkThreshold)) {
            try { 
                networkThreshold = entry.getInt(KEY.networkThreshold);
            } catch (JSONException je) {
                Util.log("There is some problem with shift, so skipping: " +je.toString());
            }
        }
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * @return the decoderParams
     */
    public DecoderParams getDecoderParams() {
        return decoderParams;
    }

    /**
     * @return the isPixEnabled
     */
    public boolean isPixEnabled() {
        return isPixEnabled;
    }

    /**
     * @return the networkThreshold
     */
    public int getNetworkThreshold() {
        return networkThreshold;
    }
    
    @Override
    public String toString() {
        String str = "AppParams: " + name + "\n";
        str += this.decoderParams == null ? "decoderParams are empty \n" : decoderParams.toString();
        str += "pixEnabled: " + isPixEnabled + "\n";
        str += "networkThreshold: " + getNetworkThreshold() + "\n";
        return str;
    }

    public interface KEY {
        String shift = "shift";
        String mw = "mw";
        String ms = "ms";
        String pix = "pix";
        String epg = "epg";
        String pixEnabled = "pixEnabled";
        String networkThreshold = "networkThreshold";
    }

    /**
     * parseTimeShift fills the fields directly. All four offsets are in milliseconds and are 0
     * when absent from the shift object.
     */
    public class TimeShift {
        private long mw;
        private long ms;
        private long pix;
        private long epg;
        /**
         * @return Returns the mw.
         */
        public long getMw() {
            return mw;
        }
        /**
         * @return Returns the ms.
         */
        public long getMs() {
            return ms;
        }
        /**
         * @return Returns the pix.
         */
        public long getPix() {
            return pix;
        }
        /**
         * @return Returns the epg.
         */
        public long getEpg() {
            return epg;
        }
    }
}

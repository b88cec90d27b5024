/*
 * Pulls a channel id and an archive start time out of a launching Intent, either from a "pos"
 * extra or from the data URI's query, in the form id:yyyyMMddHHmmss. Creating a DeepLink stores it
 * as the shared instance that getData, isEmpty and clear act on, and removes the consumed position
 * from the Intent.
 */
package com.priletra.android.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLink {

    /**
     * Both stay -1 when nothing could be read.
     */
    private int id = -1;
    private long time = -1;
    private static DeepLink data = null;
    
    public DeepLink(Intent intent) {
        extractData(intent);
        // Set even when extraction found nothing, so isEmpty reports false for any constructed
        // link, even one whose id is still -1.
        data = this;
    }

    /**
     * Extracts channel id and archive time from the extras or the data of the intent,
     * puts them into this object and clears them from the intent.
     */
    private void extractData(Intent intent) {
        if(intent != null) {
            final Bundle extras = intent.getExtras();
            // When the Intent has any extras, the URI is not examined, even if the extras lack
            // pos.
            if(extras != null) {
                extractFromBundle(intent);
            } else {
                extractFromData(intent);
            } 
         }
    }
    
    private void extractFromBundle(Intent intent) {
        final String pos = intent.getExtras().getString("pos");
        if(pos != null) {
            final String[] params = pos.split(":");
            if(params!=null){
                try {
                    // A pos without a colon throws on params[1]; the exception is swallowed and
                    // the extra is kept. If the id parses but the time does not, the id is kept
                    // and the extra also stays.
                    final String channelId = params[0];
                    final String timeStr = params[1];
                    
                    setData(channelId, timeStr);
                    intent.removeExtra("pos");
                } catch(Exception e){
                }
                    
            }//params!=null
        }//pos!= null
    }
    
    private void extractFromData(Intent intent) {
        Uri data = intent.getData();
        if(data != null) {
            final String pos = data.getQuery();
            if(pos != null){
                final String[] params = pos.split(":");
                if(params!=null) {
                    String channelId = null;
                    String timeStr = null;
                    try {
                        // The first four characters of the query are dropped before the id. On any
                        // failure the method returns before replacing the URI, so the Intent keeps
                        // its data.
                        channelId = params[0].substring(4);
                        timeStr = params[1];
                        setData(channelId, timeStr);
                    } catch (Exception e) {
                        return;
                    }
                            
                    // Replaces the URI with an empty one.
                    intent.setData(new Uri.Builder().build());
                }//params!=null
            }//pos!=null
        }//data != null
    }
    
    private void setData(String id, String time) {
        if(id != null && id.length() > 0) {
            this.id = Integer.parseInt(id);
        }
        // The time needs at least 14 digits, read as a four-digit year followed by two-digit
        // month, day, hour, minute and second. They are passed to Time.GetTime64 with 0 as the
        // last argument.
        if(time != null && time.length() > 0) {
            final String year = time.substring(0, 4);
            final String month = time.substring(4, 6);
            final String day = time.substring(6, 8);
            final String hour = time.substring(8, 10);
            final String minute = time.substring(10, 12);
            final String second = time.substring(12, 14);
            
            final int nYear = Integer.parseInt(year);
            final int nMonth = Integer.parseInt(month);
            final int nDay = Integer.parseInt(day);
            final int nHour = Integer.parseInt(hour);
            final int nMinute = Integer.parseInt(minute);
            final int nSecond = Integer.parseInt(second);
            this.time = Time.GetTime64(nYear, nMonth, nDay, nHour, nMinute, nSecond, 0);
        }
    }
    
    /**
     * @return the id
     */
    public int getId() {
        return id;
    }
    /**
     * @return the time
     */
    public long getTime() {
        return time;
    }

    public static DeepLink getData() {
        return data;
    }
    
    public static boolean isEmpty() {
        return data == null;
    }
    
    public static void clear() {
        data=null;
    }
}

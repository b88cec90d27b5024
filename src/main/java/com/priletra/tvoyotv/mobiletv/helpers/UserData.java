package com.priletra.tvoyotv.mobiletv.helpers;

import android.graphics.Bitmap;

public class UserData {
    private static String fullName;
    private static Bitmap icon;
    
    private static String userName;
    private static String hash;
    private static String salt;

    public static void setUserData(String name, Bitmap userLogo) {
        fullName = name;
        icon = userLogo;
    }

    /**
     * @return the userName
     */
    public static String getUserName() {
        return userName;
    }

    /**
     * @param userName
     */
    public static void setUserName(String userName) {
        UserData.userName = userName;
    }

    /**
     * @return the hash
     */
    public static String getHash() {
        return hash;
    }

    /**
     * @param hash the hash to set
     */
    public static void setHash(String hash) {
        UserData.hash = hash;
    }

    public static String getSalt() {
        return salt;
    }

    /**
     * @param salt the salt to set
     */
    public static void setSalt(String salt) {
        UserData.salt = salt;
    }

    /**
     * @return the fullName
     */
    public static String getFullName() {
        return fullName;
    }

    /**
     * @param fullName the fullName to set
     */
    public static void setFullName(String fullName) {
        UserData.fullName = fullName;
    }

    /**
     * @return the icon
     */
    public static Bitmap getIcon() {
        return icon;
    }

    /**
     * @param icon the icon to set
     */
    public static void setIcon(Bitmap icon) {
        UserData.icon = icon;
    }
    
    public static boolean isAuthorisationDataEmpty() {
        if (userName == null || hash == null || salt == null) {
            return true;
        }
        return false;
    }
    
    public static boolean isUserDataEmpty() {
        if (fullName == null || icon == null) {
            return true;
        }
        return false;
    }
    
    public static void clearAuthorisationData() {
        userName = null;
        hash = null;
        salt = null;
    }
}

/*
 * Holds a user profile, persists it to shared preferences, hashes passwords and supplies the face
 * image from the local folder or a download. save records Account as the current user and writes
 * every other field under keys prefixed by Account; load reads that current account first and uses
 * it as the prefix. Both go through ASWear, so ASWear.init must already have run.
 */
package com.teltetec.ascloud;

import com.teltetec.aswear.ASWear;
import com.teltetec.utils.DownloadTask;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

public class UserInfo {
    public long ID = 0;  // 用户序列号,登录成功后会返回用户序列号
    public String Account = "";  // 手机号
    public String Password = "";
    public String UserName = "";
    public String Birthday = "1990-01-01";  //yyyy-mm-dd
    public String Gender = "F";
    public String Email = "";
    public String Mobile = "";
    public String Country = "中国";
    public String Province = "";
    public String City = "";
    public double High = 0;
    public double Weight = 0;
    public String FaceUrl = "";

    /**
     * Birthday must begin with a four-digit year: "1990-01-01" gives 1990. A shorter string or
     * non-digits throw.
     */
    public int getBirthYear() {
        String year = Birthday.substring(0, 4);
        return Integer.parseInt(year);
    }

    public void save() {
        ASWear.putPreferencesString("app_user", Account);
        ASWear.putPreferencesLong(Account + "_id", ID);
        ASWear.putPreferencesString(Account + "_password", Password);
        ASWear.putPreferencesString(Account + "_gender", Gender);
        ASWear.putPreferencesString(Account + "_birth", Birthday);
        // Height and weight are truncated when stored, so 172.6 is saved as 172.
        ASWear.putPreferencesLong(Account + "_high", (long) High);
        ASWear.putPreferencesLong(Account + "_weight", (long) Weight);
        ASWear.putPreferencesString(Account + "_username", UserName);
        // This key has no underscore; load reads the same key.
        ASWear.putPreferencesString(Account + "face", FaceUrl);
    }

    public void load() {
        Account = ASWear.getPreferencesString("app_user", "");
        ID = ASWear.getPreferencesLong(Account + "_id", 0);
        Password = ASWear.getPreferencesString(Account + "_password", "");
        Gender = ASWear.getPreferencesString(Account + "_gender", "F");
        Birthday = ASWear.getPreferencesString(Account + "_birth", "1990-01-01");
        // The defaults 172 and 60 apply only when nothing is stored, and they differ from the
        // field defaults of 0.
        High = ASWear.getPreferencesLong(Account + "_high", 172);
        Weight = ASWear.getPreferencesLong(Account + "_weight", 60);
        UserName = ASWear.getPreferencesString(Account + "_username", "");
        FaceUrl = ASWear.getPreferencesString(Account + "face", "");
    }

    /**
     * Hashes the default-charset bytes. %032x pads with leading zeros, so the result is always 32
     * hex digits. Returns an empty string on failure.
     */
    public static String encryptPasswd(String password) {
        try {
            // MD5 of the input string as hex
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(password.getBytes());
            BigInteger bi = new BigInteger(1, md5.digest());
            return String.format("%032x", bi);
        } catch (Exception e) {
           return "";
        }
    }

    public void getFaceImg(FileCallback callback){
        if(FaceUrl==null||FaceUrl.isEmpty()) {
            callback.error();
            return;
        }
        // The cached file is named after the last path segment: ".../img/a.jpg" gives "a.jpg". A
        // URL without a slash is used whole.
        int index=FaceUrl.lastIndexOf("/");
        String faceName;
        if(index>=0) faceName=FaceUrl.substring(index+1);
        else faceName=FaceUrl;
        File faceFile=new File(ASWear.getFaceImageDir(),faceName);
        if(!faceFile.exists()){
            downloadFaceImg(FaceUrl,faceFile,callback);
        } else  callback.success(faceFile);
    }

    /**
     * Count of downloads in progress, shared by all instances.
     */
    private static int download=0;
    private static void downloadFaceImg(String faceUrl, File faceFile, final FileCallback callback){
        // Only one download runs at a time. A call made while another is running returns without
        // invoking its callback.
        if(download==0){
            download++;
            DownloadTask task=new DownloadTask(faceUrl,faceFile) {
                @Override
                public void success() {
                    // The counter is released only after the callback returns.
                    callback.success(fileLocal);
                    UserInfo.download--;
                }

                @Override
                public void error() {
                    callback.error();
                    UserInfo.download--;
                }
            };
            task.execute();
        }
    }
}

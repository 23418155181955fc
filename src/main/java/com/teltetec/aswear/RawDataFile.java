/*
 * Writes a zip archive under the RAW folder of the app's storage directory and reads its header
 * back. create() opens a "data" entry, putContent() appends text to it, and putHeader() gathers
 * header fields in memory until save(). save() closes the data entry, adds user fields and the
 * data size to the header, and writes the header as a second "head" entry. It then renames the
 * file by whether the header's DeviceID is valid. Calls must go create(), then
 * putContent()/putHeader(), then save().
 */
package com.teltetec.aswear;

import com.teltetec.ascloud.ASCloud;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class RawDataFile {
    private File f;
    private ZipOutputStream outZip;
    private JSONObject header = new JSONObject();
    private ZipEntry entryData;

    public RawDataFile(String name) {
        File d = new File(ASWear.AppSoreDir + "/RAW");
        if (!d.exists()) {
            d.mkdir();
        }
        f = new File(ASWear.AppSoreDir + "/RAW", name);
    }

    public void create() {
        try {
            outZip = new ZipOutputStream(new FileOutputStream(f));
            entryData = new ZipEntry("data");
            outZip.putNextEntry(entryData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the archive has no "head" entry, its size is not known or is zero, or
     * reading or parsing fails.
     */
    public static JSONObject readHeader(File f) {
        JSONObject json = null;
        try (ZipFile zip = new ZipFile(f)) {
            ZipEntry entryHead = zip.getEntry("head");
            if (entryHead != null && entryHead.getSize() > 0) {
                InputStream in = zip.getInputStream(entryHead);
                byte[] headerBuf = new byte[(int) entryHead.getSize()];
                new DataInputStream(in).readFully(headerBuf);
                // Decodes with the platform default charset, matching the getBytes() calls used
                // when writing.
                String header = new String(headerBuf);
                json = new JSONObject(header);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean exists() {
        return f.exists();
    }

    public void delete() {
        f.delete();
    }

    public void putHeader(String name, Object value) {
        try {
            header.put(name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putContent(String strContent) {
        try {
            outZip.write(strContent.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            outZip.closeEntry();

            header.put("UserID", ASCloud.userInfo.ID);
            header.put("UserName", ASCloud.userInfo.UserName);
            header.put("BirthDay", ASCloud.userInfo.Birthday);
            header.put("Gender", ASCloud.userInfo.Gender);
            header.put("Email", ASCloud.userInfo.Email);
            header.put("Mobile", ASCloud.userInfo.Mobile);
            // Read after closeEntry(), so this is the number of uncompressed bytes written to the
            // data entry.
            header.put("DataSize", entryData.getSize());
            header.put("Version", "1.2");

            ZipEntry entryHead = new ZipEntry("head");
            outZip.putNextEntry(entryHead);
            byte[] headerBytes = header.toString().getBytes();
            outZip.write(headerBytes);

            outZip.closeEntry();
            outZip.flush();

            // If no DeviceID header was put, this throws, and the rename is skipped. The second
            // try block below still closes the stream.
            String deviceID = header.getString("DeviceID");
            if (ASWear.isValideDeviceID(deviceID)) {
                // The suffix is appended to the full name, so "x.zip" becomes "x.zip.data".
                f.renameTo(new File(ASWear.AppSoreDir + "/RAW", f.getName() + ".data"));
            } else {
                f.renameTo(new File(ASWear.AppSoreDir + "/RAW", f.getName() + ".E2005"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            outZip.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

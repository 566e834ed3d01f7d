/*
 * Computes the MD5 of a file's entire contents as a lowercase hex string by reading it through a
 * DigestInputStream in 4096-byte chunks. Failures to open, read or find the algorithm are printed,
 * and the method then returns an empty string.
 */
package com.tornero.idogpotty.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    //md5验证
    public static String checkMd5(File file) {
        FileInputStream fis = null;
        MessageDigest digest = null;
        byte[] md5byte = null;
        try {
            fis = new FileInputStream(file);
            digest = MessageDigest.getInstance("md5");
            DigestInputStream dig_fis = new DigestInputStream(fis, digest);
            byte[] buffer = new byte[4096];
            while (true) {
                // Reading is what feeds the digest, and the data itself is discarded. Since the
                // buffer is never empty, read returns -1 only at end of stream, which ends the
                // loop.
                int numRead = dig_fis.read(buffer);
                if (numRead <= 0)
                    break;
            }
            // digest() finishes the hash and resets the MessageDigest, so it is called only once.
            digest = dig_fis.getMessageDigest();
            md5byte = digest.digest();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, closing the file even when hashing threw.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A file that could not be read has no digest, and its empty result matches no MD5.
        if (md5byte == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < md5byte.length; i++) {
            String str = Integer.toHexString(0xFF & md5byte[i]);
            // Pads each byte to two digits, so 0x05 becomes "05" and the result is always 32
            // characters long.
            if (str.length() < 2) {
                str = "0" + str;
            }
            sb.append(str);
        }

        return sb.toString();
    }
}

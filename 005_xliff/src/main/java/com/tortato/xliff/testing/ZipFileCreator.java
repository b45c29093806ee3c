/*
 * Two standalone helpers. main prints a lowercased sample string in which each run of characters
 * other than a-z, 0-9 and hyphen becomes one hyphen. testZip copies an XLIFF file into a
 * single-entry zip.
 */
package com.tortato.xliff.testing;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileCreator {

    public static void main(String args[]) {
        try {
            String test = "Omg! I love&Turtles__&cake9-".toLowerCase();
            // Traced, "omg! i love&turtles__&cake9-" becomes "omg-i-love-turtles-cake9-".
            System.out.println(test.replaceAll("[^a-z0-9\\-]+", "-"));
        } catch (Exception e) {
            System.out.println();
            e.printStackTrace();
        }
    }

    public static void testZip() throws Exception {
        FileInputStream in = new FileInputStream("src/main/resources/example1.xliff");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream("test.zip"));
        out.putNextEntry(new ZipEntry("example1.xliff"));
        int count;
        byte[] b = new byte[1024];
        // Copies in chunks of up to 1024 bytes until read reports the end of the input.
        while ((count = in.read (b)) > 0) {
            out.write(b, 0, count);
        }
        out.close();
        in.close();
    }

}

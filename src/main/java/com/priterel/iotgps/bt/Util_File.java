/*
 * Reads a whole file into a byte array and writes a prefix of a byte array to a file, with each
 * path-based method handing off to its File-based overload. Errors are printed rather than thrown:
 * a missing file reads as null and a failed write returns false.
 */
package com.priterel.iotgps.bt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Util_File {

    public byte[] read(String filename) {
        return read(new File(filename) );
    }
    public byte[] read(File file) {
        if( file.exists() == false ) return null;
        // The buffer is sized from the length reported here, so a 10-byte file gives a 10-element
        // array.
        byte[] readByte = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(readByte);
            fis.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return readByte;
    }

    public boolean write(String filename, byte[] writeByte, int writeByteLength) {
        return write( new File(filename), writeByte, writeByteLength );
    }
    public boolean write(File file, byte[] writeByte, int writeByteLength) {
        try {
            FileOutputStream outStream= new FileOutputStream(file);
            // Only the first writeByteLength bytes go out, and the stream is opened without
            // append, so any earlier contents are replaced.
            outStream.write(writeByte,0,writeByteLength);
            outStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}

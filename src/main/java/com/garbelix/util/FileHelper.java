/*
 * File-system helpers that create directories and files, read whole files or streams into memory,
 * and write bytes or a stream's contents to disk. Reads go from readStringFromFile through
 * readBytesFromFile, and writes from writeStringToFile through writeBytesToFile. writeSDFromInput
 * calls createSDDir, then createSDFile, then copies the stream in chunks. Many helpers log and
 * return null, false or "" on failure instead of throwing.
 */
package com.garbelix.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileHelper {
    private static final String TAG = "FileHelper";

    public static boolean createFileIfNotExist(String filePath) {
        try{
            File f = new File(filePath);
            if(!f.exists()){
                // The parent path is everything before the last separator. A path with no
                // separator makes substring throw, and the method returns false.
                String parentDirPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
                LogUtils.d(TAG, "parentDirPath:" + parentDirPath);
                File dirFile = new File(parentDirPath);
                if(!dirFile.exists()){
                    dirFile.mkdirs();
                }
                // Returns true whenever no exception occurs; the boolean results of mkdirs and
                // createNewFile are not checked.
                f.createNewFile();
            }
            return true;
        }catch(Exception e){
            LogUtils.e(TAG, "createFileIfNotExist", e);
        }
        return false;
    }

    /**
     * 创建目录
     */
    public static File createSDDir(String dir){
        File dirFile = new File(dir);
        if(!dirFile.exists() && !dirFile.isDirectory()){
            // mkdir creates only the last level, so this needs the parent directory to exist
            // already.
            dirFile.mkdir();
        }
        return dirFile;
    }

    /**
     * 创建文件
     */
    public static File createSDFile(String dir, String fileName) throws IOException{
        // dir and fileName are joined with no separator added, so dir needs a trailing one, as in
        // "/a/b/" + "c.txt". An existing file is left untouched.
        File file = new File(dir + fileName);
        file.createNewFile();
        return file;
    }

    public static void deletFilesInDir(String dir){
        File fileDir = new File(dir);
        if(fileDir.exists() && fileDir.isDirectory()){
            // Deletes only direct children. A subdirectory that still has contents stays, because
            // File.delete fails on it.
            for(File f : fileDir.listFiles()){
                LogUtils.i(TAG, "file:" + f);
                f.delete();
            }
        }
    }

    public static byte[] readBytesFromFile(String path){
        byte[] buffer = null;
        FileInputStream fileInputStream = null;
        try{
            File file = new File(path);
            if(!file.exists()){
                return null;
            }
            fileInputStream = new FileInputStream(path);
            // The buffer is sized from available() and filled with a single read, so the whole
            // file is held in memory at once.
            buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
        }catch(Exception e){
            LogUtils.e(TAG, "readBytesFromFile", e);
            return null;
        }finally{//将连接关闭方法放入finally确保必被执行。
            IOUtils.closeQuietly(fileInputStream);
        }

        return buffer;
    }

    public static String readStream(InputStream is) {
        String result = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String temp = null;
            while(null != (temp = br.readLine())) {
                // Lines are joined without their line breaks, so input "a\nb" returns "ab".
                // Closing br also closes the caller's stream.
                result += temp;
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static String readStringFromFile(String path) {
        byte[] bytedata = readBytesFromFile(path);
        String strResult = null;
        if (bytedata != null) {
            try {
                // Decodes with the platform default charset. The result is null when the file is
                // missing or unreadable.
                strResult = new String(bytedata);
            } catch (Exception e) {
                LogUtils.e(TAG, "readStringFromFile", e);
                return null;
            }
        }

        return strResult;
    }

    public static boolean writeBytesToFile(String path, byte[] data){
        FileOutputStream fileOutputStream = null;
        try{
            // Truncates and overwrites any existing file. closeQuietly in finally also covers the
            // case where write throws before close.
            fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(data);
            fileOutputStream.close();
        }catch(Exception e){
            LogUtils.e(TAG, "writeBytesToFile", e);
            return false;
        }
        finally{
            IOUtils.closeQuietly(fileOutputStream);
        }

        return true;
    }

    public static File writeSDFromInput(String path,String fileName,InputStream input){
        File file = null;
        OutputStream output = null;
        try{
            createSDDir(path);
            file = createSDFile(path, fileName);
            output = new FileOutputStream(file);
            byte buffer [] = new byte[4 * 1024];
            int temp = 0;
            // Copies in 4 KB chunks until read returns -1. The input stream is not closed here, so
            // the caller keeps ownership of it.
            while((temp = input.read(buffer)) > 0) {
                output.write(buffer, 0, temp);
            }
            output.flush();
        } catch (Exception e) {
            Log.e("writeSDFromInput",e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Log.e("writeSDFromInput",e.getMessage());
            }
        }
        // Returns null if the directory or file could not be created. Once the file exists, it is
        // returned even if the copy failed partway.
        return file;
    }

    public static boolean writeStringToFile(String path, String data){
        // Uses the default charset. A null data throws NullPointerException here, since this call
        // is outside writeBytesToFile's catch.
        return writeBytesToFile(path, data.getBytes());
    }
}

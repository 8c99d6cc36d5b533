/*
 * Scans a UTF-8 log file line by line for tagged lines whose two embedded numbers differ by a
 * given offset. It prints each tagged line and the running line number of the first match.
 * searchLogFile filters lines with isTagLine, then tests them with matchesOffset, and swallows
 * that method's NumberFormatException so the scan goes on. main runs the search on the static path
 * and offset, and writeFile is a separate UTF-8 file writer.
 */
package com.landicorp.com.logsearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 在logcat日志中找出到目标日志前指定偏行的日志
 * 主要步骤：
 * 1. 确定目标(方便根据title->位置,找到该日志行号);
 * 2. 根据位置偏移(+偏移量)找到目标日志;
 */
public class LogSearcher {

    static String LOG_PATH = "D:\\log\\2014-08-10_logcat.txt";
    /**
     * It is static and never reset, so a second searchLogFile call in the same run keeps counting
     * from the previous total.
     */
    static long lineCount;
    static String filterText = "";
    static int targetOffset = 4;


    public static void main(String[] args) {

        searchLogFile(LOG_PATH, filterText, targetOffset);

        System.out.println("Hello World!");
    }

    public static void searchLogFile(String logPath, String filterText, int targetOffset){

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logPath), "UTF-8"));
            String lineContent;
            while ((lineContent = reader.readLine()) != null){
                lineCount++;
                if(!isTagLine(lineContent, filterText)){
                    continue;
                }

                System.out.println("line:"+lineContent);
                try {
                    // The loop breaks on the first match, so only the earliest matching line
                    // number is printed.
                    if(matchesOffset(lineContent, filterText, targetOffset)){
                        System.out.println("#########line no:"+lineCount+"###########");
                        break;
                    }
                } catch (NumberFormatException e) {
                    // Tag line without the expected numbers; keep scanning.
                }
            }
            System.out.println("#########no find the index param###########");
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A line qualifies when it contains "landi_tag", the text after the first occurrence holds
     * both '/' and ':', and splitting that text on '/' gives exactly two parts. matchesOffset
     * relies on those two parts for its title and content indexes. The targetText argument takes
     * no part in the test.
     */
    private static boolean isTagLine(String line, String targetText) {

        boolean isTargetLine = true;
        boolean isFormat = false;

        if (line.contains("landi_tag")) {

            String info = line.split("landi_tag")[1];
            if(info.contains("/") && info.contains(":")){
                String[] parts = info.split("/");
                if(parts.length == 2){
                    isFormat = true;
                }else{
                    isFormat = false;
                }
            }else{
                isFormat = false;
            }
        }else{
            isFormat = false;
        }

        if(!isFormat){
            isTargetLine = false;
        }
        return isTargetLine;
    }

    /**
     * Subtracts the number after the title's last ':' from the digits that start the content. For
     * "_x:10/14 ok" after the tag, 14 - 10 = 4, which matches the default offset of 4.
     */
    private static boolean matchesOffset(String logLine,String filterText,int targetOffset) {

        boolean matchedLine = false;

        String info = logLine.split("landi_tag")[1];
        String[] parts = info.split("/");
        String title = parts[0];
        String content = parts[1];
        String contentNumber = "";
        // The title must end in digits after its last ':'. Otherwise parseInt throws
        // NumberFormatException, and searchLogFile catches it and skips the line.
        int logNumber = Integer.parseInt(title.substring(title.lastIndexOf(":")+1));
        for(int i=0; i < content.length(); i++){
            // If content starts with a space, no digit is collected, so parseInt("") below throws
            // and the caller skips the line.
            if(!content.startsWith(" ")){
                if(Character.isDigit(content.charAt(i))){
                    contentNumber += content.charAt(i);
                }else{
                    break;
                }
            }
        }
        if(Integer.parseInt(contentNumber) - logNumber == targetOffset){
            matchedLine = true;
        }
        return matchedLine;
    }


    /**
     * Overwrites or appends UTF-8 text. It returns true only when the write and flush succeed and
     * both closes finish without an IOException.
     */
    public static boolean writeFile(File file, String content, boolean append) {
        FileOutputStream fout = null;
        OutputStreamWriter oswriter = null;
        boolean res = false;
        try {
            fout = new FileOutputStream(file, append);
            oswriter = new OutputStreamWriter(fout, "utf-8");
            oswriter.write(content);
            oswriter.flush();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oswriter != null)
                    oswriter.close();
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
                e.printStackTrace();
                res = false;
            }
        }
        return res;
    }


}

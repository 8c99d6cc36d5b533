/*
 * Rewrites package names, resource class references, a logger import and a few settings in a
 * sibling Android project tree by plain text substitution. main lists every file under the
 * project's src directory with collectFiles, then applies each replacement pair to each file
 * through replaceInFile. replaceInFile reads a whole file and rewrites it with writeFile. No
 * pair's target contains its source, so running main again leaves already renamed text unchanged.
 */
package com.landicorp.com.rename;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * 重命名工程中的包名
 */
public class ProjectRenamer {

    /**
     * Source and target pairs for the per-file loop in main. EMV_COMM_API_PACKAGE and
     * EMV_COMM_API_ALT hold the same text, so both source prefixes end up under it.
     */
    static String ROBERT_ADAPTER_PACKAGE = "com.landicorp.robert.comm.adapter";
    static String EMV_COMM_API_PACKAGE = "com.landicorp.emv.comm.api";
    static String TEST_PACKAGE_DECL = "package com.landicorp.landiandtest;";
    static String ABROAD_PACKAGE_DECL = "package com.landicorp.landiandtestabroad;";
    static String TEST_R_CLASS = "com.landicorp.landiandtest.R";
    static String ABROAD_R_CLASS = "com.landicorp.landiandtestabroad.R";
    static String ROBERT_COMM_API = "com.landicorp.robert.comm.api";
    static String EMV_COMM_API_ALT = "com.landicorp.emv.comm.api";
    static String LOGGER_IMPORT_OLD = "import com.landicorp.robert.comm.control.Logger;";
    static String LOGGER_IMPORT_NEW = "import com.landicorp.util.Logger;";

    public static void main(String[] args) {

        ArrayList<File> fileList = new ArrayList<File>();
        //替换包名
        // 1. 包名
        replaceInFile(new File("../LandiAbroadTest/AndroidManifest.xml"),"\"com.landicorp.landiandtest\"","\"com.landicorp.landiandtestabroad\"");
        // The quoted pass above renames the manifest's package attribute, and this dotted-prefix
        // pass renames fully qualified class names. After renaming, the new prefix no longer
        // contains the source, because 'a' follows "landiandtest".
        replaceInFile(new File("../LandiAbroadTest/AndroidManifest.xml"),"com.landicorp.landiandtest.","com.landicorp.landiandtestabroad.");
        collectFiles("../LandiAbroadTest/src/", fileList);
        System.out.println("#########file no:"+fileList.size());
        // Every collected file, not only Java sources, gets all five replacements, and each one is
        // a separate full read and rewrite of the file.
        for(int i=0; i< fileList.size(); i++){
            replaceInFile(fileList.get(i), TEST_PACKAGE_DECL, ABROAD_PACKAGE_DECL);
            replaceInFile(fileList.get(i), ROBERT_ADAPTER_PACKAGE, EMV_COMM_API_PACKAGE);
            replaceInFile(fileList.get(i), TEST_R_CLASS, ABROAD_R_CLASS);
            replaceInFile(fileList.get(i), ROBERT_COMM_API, EMV_COMM_API_ALT);
            replaceInFile(fileList.get(i), LOGGER_IMPORT_OLD, LOGGER_IMPORT_NEW);
        }

        // 2. 其他
        replaceInFile(new File("../LandiAbroadTest/src/com/landicorp/utils/LandiAndTest.java"),"NATIVE = true","NATIVE = false");
        // The replace works on literal substrings, so any value containing "LandiAndTest", such as
        // a longer name, is changed too.
        replaceInFile(new File("../LandiAbroadTest/res/values/strings.xml"),"LandiAndTest","LandiAbroadTest");
        replaceInFile(new File("../LandiAbroadTest/src/com/landicorp/xml/LandiAndTestConfig.xml"),
                "<AudioCtsRP150>false</AudioCtsRP150>","<AudioCtsRP150>true</AudioCtsRP150>");

        System.out.println( "Hello World!" );
    }


    /**
     * Walks the tree depth-first and adds every regular file below rootDir to fileList. A missing
     * or unreadable directory lists as null and is skipped silently.
     */
    public static void collectFiles(String rootDir, ArrayList<File> fileList ) {
        File libDir = new File(rootDir);
        File[] files = libDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectFiles(file.getAbsolutePath(), fileList );
                } else {
                    fileList.add(file);
                }
            }
        }
    }

    /**
     * Each line is appended with "\r\n", so the rewritten file uses CRLF endings and ends with
     * one. The file is rewritten even when source never occurs. String.replace is literal, not a
     * regular expression, and replaces every occurrence on a line.
     */
    public static void replaceInFile(File file, String source, String target){

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String lineContent;
            while ((lineContent = reader.readLine()) != null){
                if(lineContent.contains(source)){
                    System.out.println("fileName:"+file+";source:"+source+";target:"+target);
                    sb.append(lineContent.replace(source,target)+"\r\n");
                }else {
                    sb.append(lineContent+"\r\n");
                }
            }
            reader.close();
            // The write runs only after the reader is closed, because writeFile with append false
            // truncates the same file.
            writeFile(file, sb.toString(), false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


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

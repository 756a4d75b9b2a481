/*
 * A static logger with two paths. err and out compare a message level against errLevel or logLevel
 * and append the text to a file under logPath in a folder for the current day; the debug flag can
 * turn this path off. The log overloads build a message and pass it to writeInfo, which prints it
 * to the console when debugMode is set and appends it to logFile when toFile is set. setConfigPath
 * reads log.cfg and replaces the level thresholds and the file names, so call it before logging if
 * those values matter.
 */
package com.prinevel.platform.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class Debug {
	
    /**
     * debugMode sends log(...) messages to standard output and toFile appends them to logFile; the
     * two flags are independent, so a message can go to both, either or neither.
     */
    public static boolean debugMode = true;	
    public static boolean toFile = false;
    
    public static String logFile = "platform.log";		//通用日志名
    public static String errFile = "platform.log";		//错误日志名
    /**
     * A message passes when its level is at least the threshold: with logLevel 30, out(s, 30) is
     * written and out(s, 20) is dropped.
     */
    public static int logLevel = 30;					//通常级别
    public static int errLevel = 10;					//错误级别
    /**
     * Gates only writeLog, so it silences err and out but not the log(...) overloads.
     */
    public static boolean debug = true;
    
    /**
     * Used as a raw prefix with no separator added, so it should end with one: "logs/" gives
     * "logs/YYYYMMDD/platform.log".
     */
    private static String logPath = "./";		//日志文件路径
    private static String etcPath = "./";		//配置文件路径

    private static String NEWLINE = System.getProperty("line.separator");		//换行符
    
    public Debug() {}
    
    public static void setConfigPath(String path) {
    	
    	// etcPath is joined directly to "log.cfg", so the path also needs a trailing separator.
    	etcPath = path;
    	//根据需要，另行添加其它配置文件的读取(以下是实例)
		loadProperties(etcPath+"log.cfg");		//载入log配置文件
    }
    
    public static void setLogPath(String path) {
    	
    	logPath = path;
    }

    /**
     * @return  "YYYY/MM/DD hh:mm:ss.毫秒"
     */
    public static String dateTime() {
    	
        StringBuffer dateTimeStrBuf = new StringBuffer();

        GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisSecond = calendar.get(Calendar.MILLISECOND);
        
        dateTimeStrBuf.append(Integer.toString(year));
        dateTimeStrBuf.append("/");
        if (month < 10) {
            dateTimeStrBuf.append("0");
        }
        dateTimeStrBuf.append(Integer.toString(month));
        dateTimeStrBuf.append("/");
        if (day < 10) {
            dateTimeStrBuf.append("0");
        }
        dateTimeStrBuf.append(Integer.toString(day));
        
        dateTimeStrBuf.append(" ");
        if (hour < 10) {
            dateTimeStrBuf.append("0");
        }
        dateTimeStrBuf.append(Integer.toString(hour));
        dateTimeStrBuf.append(":");
        if (minute < 10) {
            dateTimeStrBuf.append("0");
        }
        dateTimeStrBuf.append(Integer.toString(minute));
        dateTimeStrBuf.append(":");
        if (second < 10) {
            dateTimeStrBuf.append("0");
        }
        dateTimeStrBuf.append(Integer.toString(second));
        dateTimeStrBuf.append(".");
        // Pads milliseconds to three digits: 7 becomes "007", 45 becomes "045", and 123 is
        // unchanged.
        if (millisSecond < 100) {
            dateTimeStrBuf.append(millisSecond < 10 ? "00" : "0");
        }
        dateTimeStrBuf.append(Integer.toString(millisSecond));
        
        return dateTimeStrBuf.toString();
    }

    
    /**
     * Intention To Record System Error
     * @param s String
     */
    public static void err(String s, int level){

    	if (level >= errLevel) {
    		
    		writeLog(errFile, s);
    	}
    }
    
    
    /**
     * Intention To Record System Log  Information.
     * @param s String
     */
    public static void out(String s, int level){

    	if (level >= logLevel) {
    		
    		writeLog(logFile, s);
    	}
    }
    
    
    /**
     * 按当天日期创建路径与文件名
     */
	private static String getFullPathFileName(final String nameWithoutPath) {
		
		// Builds logPath followed by yyyyMMdd and a separator. The folder is created on first use
		// each day, so a new folder starts at midnight without any other call.
		StringBuffer pathNameBuffer=new StringBuffer();
		
        pathNameBuffer.append(logPath);

        //创建当天newLogPath
        GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        pathNameBuffer.append(Integer.toString(year));
        if (month < 10)
            pathNameBuffer.append("0");
        pathNameBuffer.append(Integer.toString(month));
        if (day < 10)
            pathNameBuffer.append("0");
        pathNameBuffer.append(Integer.toString(day));
        pathNameBuffer.append(System.getProperty("file.separator"));
        
        String path = pathNameBuffer.toString();
        File pathFile=new File(path);
        
        // If the day folder cannot be created, the file goes straight into logPath, so logging
        // still reaches a file.
        if(!pathFile.isDirectory()) {
        	
        	if(pathFile.mkdirs()) {
        	
        		path = path + nameWithoutPath;
        	}
        	else {
        	
        		//集中存放到同一目录
        		path = logPath + nameWithoutPath;
        	}
        }
        else {
        	
        	path = path + nameWithoutPath;
        }
        
        return path;
    }

    private static void writeLog(String logFile, String s) {

    	if (!debug) {
    		
    		return;
    	}
    	
        FileWriter fout = null;
        
        try {
        	
            // Opens in append mode and closes after each message, so no handle stays open between
            // calls; each message costs one open and one close.
            fout = new FileWriter(getFullPathFileName(logFile), true);
            
            // A null message still creates or opens the file but writes nothing.
            if (s != null) {
                
            	fout.write(s+NEWLINE);
            }
            
            fout.close();
        }
        catch (Exception e) {
        	
            // Any failure while opening or writing is swallowed here, so err and out never throw
            // and never report a lost message.
            try {
            	
                fout.close();
            }
            catch (Exception ie) {
            	
            }
        }
    }
    
   	public static void log(Object o, Exception e) {

   	    // o.getClass() is called on the argument, so a null o throws NullPointerException here.
   	    writeInfo("对象类名: " + o.getClass().getName() + " 错误信息: " + e.toString());
   	}

   	public static void log(Object o, String s) {

	    writeInfo("类名: " + o.getClass().getName() + " 错误: " + s);
	}

	public static void log(String s) {

	    writeInfo(s);
	}

	public static void log(String s, Exception e) {

	    writeInfo(s + " 错误信息: " + e.toString());
	}
	
    /**
     * A java.sql.Date is printed as its date, YYYY-MM-DD.
     */
    public static void log(String s, Object o) {

    	String objName = o.getClass().getName();
    	
    	// Only the exact class name matches, so a subclass of java.sql.Date takes the plain branch
    	// and its date is not printed.
    	if(objName.equals("java.sql.Date")) {
    		
    		Date aDate = (Date) o;
    		String str = aDate.toString();
    		// The date string is appended right after the class name with no separator between
    		// them.
    		writeInfo(" 提示: " + s + "类名: " + o.getClass().getName() + str);
    	}
    	else {
	        writeInfo("提示: " + s + "　类名: " + o.getClass().getName());
    	}
    }

    private static void toDebug(String s) {
        
    	System.out.println(s);
    }
    
    private static void toLogFile(String s) {
    	
    	toLogFile(logFile, s);
    }

    /**
     * Writes with the platform default charset and ends each message with NEWLINE, as writeLog does.
     */
    private static void toLogFile(String fileName, String s) {

        try (FileOutputStream fout = new FileOutputStream(getFullPathFileName(fileName), true)) {
        	
            if (s != null) { 
            	
            	fout.write((s + NEWLINE).getBytes());
            }
        }
        catch (Exception e) {
        	
            // A failed file write only prints a stack trace; the caller is not told.
            e.printStackTrace();
        }
    }

    private static void writeInfo(String s) {

        if (debugMode) {
        	
        	toDebug(s);
        }
        
        if (toFile) {
        	
        	toLogFile(s);
        }
    }

    /**
     * 设置参数
     * @param propertyFile String
     */
    private static void loadProperties(String propertyFile) {
    	 
    	Properties connProperty = new Properties();

    	// A missing or unreadable file leaves the Properties empty, and the next block then falls
    	// back to its defaults.
    	try (InputStream fin = new FileInputStream(new File(propertyFile))) {
    		
    		connProperty.load(fin);
    	}
    	catch (Exception e) {

    		System.out.println("loadProperties() " + "Not found " + propertyFile);	
    	}
    	
    	try {
	    	String s = null;
	    	
	    	// The defaults here ("10", "debug.log") differ from the field initializers (30,
	    	// "platform.log"). So setConfigPath with a missing file still lowers logLevel from 30
	    	// to 10 and renames both log files.
	    	s = connProperty.getProperty("logLevel", "10").trim();
	    	// The fields are assigned one by one, so a parse failure keeps the updates already
	    	// made. For example, a non-numeric errorLevel leaves logLevel and logFile updated
	    	// while errLevel and errFile keep their old values.
	    	logLevel = Integer.parseInt(s);
	    	logFile = connProperty.getProperty("logFile", "debug.log").trim();
	    	
	    	s = connProperty.getProperty("errorLevel", "10").trim();
	    	errLevel = Integer.parseInt(s);
	    	errFile = connProperty.getProperty("errorFile", "debug.log").trim();
    	}
    	catch (Exception e) {
    		
    		System.out.println("loadProperties()" + e.getMessage());	
    	}
    }		
}

/*
 * Holds the string result codes that other code compares against. Each value equals its own
 * numeric suffix except CODE_OK, and the values are strings, so a comparison needs equals rather
 * than ==. The groups follow the leading digits of the codes.
 */
package com.jalvenix.base;

public class ResultCodes {

    /**
     * The only code that is not numeric; it stays a literal "OK" string.
     */
    public static String CODE_OK = "OK";
    
    /**
     * These sit apart from the 60001 to 60004 group further down even though they share the same
     * leading digits.
     */
    public static String CODE_60005 = "60005";    
    public static String CODE_60006 = "60006";
    public static String CODE_60007 = "60007";
    public static String CODE_60008 = "60008";
    public static String CODE_100008 = "100008";
    public static String CODE_100009 = "100009"; 
    public static String CODE_110000 = "110000"; 

    public static String CODE_10000 = "10000"; 
    public static String CODE_10001 = "10001"; 
    public static String CODE_10002 = "10002"; 
    public static String CODE_10003 = "10003"; 
    public static String CODE_10004 = "10004"; 
    public static String CODE_10006 = "10006"; 
    public static String CODE_10007 = "10007"; 
    public static String CODE_10008 = "10008"; 
    public static String CODE_10009 = "10009"; 
    public static String CODE_10010 = "10010"; 
    
    public static String CODE_30001 = "30001"; 
    public static String CODE_30002 = "30002"; 
    public static String CODE_30003 = "30003"; 
    public static String CODE_30004 = "30004"; 
    public static String CODE_30005 = "30005"; 
    
    public static String CODE_40001 = "40001"; 
    public static String CODE_40002 = "40002"; 
    public static String CODE_40003 = "40003"; 
    public static String CODE_40004 = "40004"; 
    public static String CODE_40005 = "40005"; 
    public static String CODE_40006 = "40006"; 

    public static String CODE_60001 = "60001"; 
    public static String CODE_60002 = "60002"; 
    public static String CODE_60003 = "60003"; 
    public static String CODE_60004 = "60004"; 
    
 
}

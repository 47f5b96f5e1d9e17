/*
 * Formats instants as text in four date-time layouts and one date-only layout, and parses the four
 * date-time layouts back into Date objects. It also turns interval strings such as "30s" into
 * milliseconds. Each layout is held in a per-thread SimpleDateFormat, because that class keeps
 * mutable state and must not be shared between threads. Every formatting call goes through the
 * private format helper. No formatter is given a time zone, so output is written in the JVM
 * default zone.
 */
package com.gb.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeTools
{
    public final static TimeZone UTC = TimeZone.getTimeZone("UTC");
    public final static TimeZone DEFAULT = TimeZone.getDefault();

    
   /**
    * Pattern letter Z writes the offset as a sign and four digits with no colon, e.g. +0100.
    */
   private final static ThreadLocal<DateFormat> _rfc822DateTime = new ThreadLocal<DateFormat>() {
      @Override
      protected DateFormat initialValue() {
         return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
      }
   };

   private final static ThreadLocal<DateFormat> _rfc822DateTimeMillis = new ThreadLocal<DateFormat>() {
      @Override
      protected DateFormat initialValue() {
         return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      }
   };

   /**
    * Pattern XXX writes the offset with a colon, e.g. +01:00, and writes a zero offset as the
    * single letter Z.
    */
   private final static ThreadLocal<DateFormat> _iso8601DateTime = new ThreadLocal<DateFormat>() {
      @Override
      protected DateFormat initialValue() {
         return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
      }
   };

   private final static ThreadLocal<DateFormat> _iso8601DateTimeMillis = new ThreadLocal<DateFormat>() {
      @Override
      protected DateFormat initialValue() {
         return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
      }
   };

   private final static ThreadLocal<DateFormat> _dateOnlyFormat = new ThreadLocal<DateFormat>() {
      @Override
      protected DateFormat initialValue() {
         return new SimpleDateFormat("yyyy-MM-dd");
      }
   };

   
   public static String currentDateTimeRfc()
   {
      return format(_rfc822DateTime.get(), new Date());
   }

   public static String dateTimeRfc(long tm)
   {
      return format(_rfc822DateTime.get(), new Date(tm));
   }

   public static String dateTimeRfc(Date dt)
   {
      return format(_rfc822DateTime.get(), dt);
   }
   
   /**
    * DateFormat.parse reads from the start of the text and may stop before its end, so characters
    * after a complete value are ignored. Text whose start does not match throws ParseException.
    * The formatter is lenient by default, so an out-of-range field such as month 13 rolls over
    * into the next year instead of failing.
    */
   public static Date parseDateTimeRfc(String str)
   throws ParseException
   {
      return _rfc822DateTime.get().parse(str);
   }
   
   
   public static String currentDateTimeRfcMillis()
   {
      return format(_rfc822DateTimeMillis.get(), new Date());
   }

   public static String dateTimeRfcMillis(long tm)
   {
      return format(_rfc822DateTimeMillis.get(), new Date(tm));
   }

   public static String dateTimeRfcMillis(Date dt)
   {
      return format(_rfc822DateTimeMillis.get(), dt);
   }
   
   /**
    * The fractional part is required: text whose seconds are followed directly by the offset fails
    * this pattern.
    */
   public static Date parseDateTimeRfcMillis(String str)
   throws ParseException
   {
      return _rfc822DateTimeMillis.get().parse(str);
   }
   
   
   public static String currentDateTimeIso()
   {
      return format(_iso8601DateTime.get(), new Date());
   }

   public static String dateTimeIso(long tm)
   {
      return format(_iso8601DateTime.get(), new Date(tm));
   }

   public static String dateTimeIso(Date dt)
   {
      return format(_iso8601DateTime.get(), dt);
   }
   
   public static Date parseDateTimeIso(String str)
   throws ParseException
   {
      return _iso8601DateTime.get().parse(str);
   }
   
   
   public static String currentDateTimeIsoMillis()
   {
      return format(_iso8601DateTimeMillis.get(), new Date());
   }

   public static String dateTimeIsoMillis(long tm)
   {
      return format(_iso8601DateTimeMillis.get(), new Date(tm));
   }

   public static String dateTimeIsoMillis(Date dt)
   {
      return format(_iso8601DateTimeMillis.get(), dt);
   }
   
   public static Date parseDateTimeIsoMillis(String str)
   throws ParseException
   {
      return _iso8601DateTimeMillis.get().parse(str);
   }
   
   /**
    * Same parse as parseDateTimeIsoMillis, but a failure returns null, so callers test for null
    * instead of catching.
    */
   public static Date parseDateTimeIsoMillisNoEx(String str)
   {
      try
      {
         return _iso8601DateTimeMillis.get().parse(str);
      }
      catch (ParseException ex)
      {
         return null;
      }
   }
   
   
   public static String currentDate()
   {
      return format(_dateOnlyFormat.get(), new Date());
   }

   public static String date(long tm)
   {
      return format(_dateOnlyFormat.get(), new Date(tm));
   }

   public static String date(Date dt)
   {
      return format(_dateOnlyFormat.get(), dt);
   }
   
   
   private static String format(DateFormat sdf, Date dt)
   {
      return sdf.format(dt);
   }

   
   /**
    * Accepts leading digits, then an optional unit, with spaces allowed between them. The unit may
    * be none or ms for milliseconds, or s, m, h or d, in any letter case; anything else returns
    * -1. Trace "15 m": digits "15", unit "m", result 15*60*1000 = 900000. "1.5h" leaves ".5h" as
    * the unit, and "-5s" has no leading digit, so both give -1.
    */
   public static long parseTimeInterval(String str)
   {
      if (UTL.isBlank(str))
         return -1;

      str = str.trim();

      String numberStr = "";
      String intervalStr = "";

      int i;
      for (i=0; i < str.length(); i++)
      {
         char c = str.charAt(i);
         if (!Character.isDigit(c))
            break;
         numberStr += c;
      }

      if (i < str.length())
         intervalStr = str.substring(i);

      intervalStr = intervalStr.trim();

      long number;
      try
      {
         // An empty digit run makes parseLong throw, as does a run too long for a long; both end
         // in -1.
         number = Long.parseLong(numberStr);
      }
      catch(Exception ex)
      {
         return -1;
      }

      if (UTL.isBlank(intervalStr) || intervalStr.equalsIgnoreCase("ms"))
         return number;
      else if (intervalStr.equalsIgnoreCase("s"))
         return number * 1000;
      else if (intervalStr.equalsIgnoreCase("m"))
         return number * 60 * 1000;
      else if (intervalStr.equalsIgnoreCase("h"))
         return number * 60 * 60 * 1000;
      else if (intervalStr.equalsIgnoreCase("d"))
         return number * 60 * 60 * 24 * 1000;
      else
         return -1;
   }
   
   /**
    * Any -1 from the one-argument form is replaced by defaultValue; a valid "0" still returns 0.
    */
   public static long parseTimeInterval(String str, long defaultValue)
   {
      long ret = parseTimeInterval(str);
      if (ret != -1)
         return ret;
      return defaultValue;
   }
   
}

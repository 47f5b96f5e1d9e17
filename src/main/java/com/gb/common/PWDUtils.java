package com.gb.common;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Obfuscation of the passwords stored in ini files. The stored form starts with a marker, so a
 * password written there as plain text is told apart and read back as it is.
 */
public class PWDUtils
{
   private static final String MARKER = "OBF:";

   /**
    * Null stays null.
    */
   public static String obfuscate(String pwd)
   {
      if (pwd == null)
         return null;
      return MARKER + Base64.encodeBase64String(pwd.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Gives back the password that obfuscate stored; text without the marker is returned as it is.
    */
   public static String decryptPwd(String stored)
   {
      if (stored == null || !stored.startsWith(MARKER))
         return stored;
      return new String(Base64.decodeBase64(stored.substring(MARKER.length())), StandardCharsets.UTF_8);
   }
}

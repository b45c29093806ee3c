package com.tortato.garlevel.workflows;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class Util {


    // ********************************************************************************************
    // *** Inner Classes
    // ********************************************************************************************

    // ********************************************************************************************
    public static class ArgumentsException extends Exception {

        public ArgumentsException(String message) {
            super(message);
        }

        public ArgumentsException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // ********************************************************************************************
    // *** Static Variables
    // ********************************************************************************************

    private static List<String> sBooleanValues = Arrays.asList(new String[]{"on", "yes", "true", "1"});



    // ********************************************************************************************
    // *** Static Methods
    // ********************************************************************************************

    /**
     * Check if the specified String is defined
     */
    public static void checkString(String pValue, String pMessage) throws ArgumentsException {
        // A whitespace-only string counts as undefined.
        if (pValue == null || pValue.trim().length() == 0) {
            if (pMessage == null || pMessage.trim().length() == 0) {
                throw new ArgumentsException("Given String is not defined");
            } else {
                throw new ArgumentsException(pMessage);
            }
        }
    }

    /**
     * Check if the specified Node exists in JCR
     */
    public static void checkIfNodeExists(String pPath, Session pSession, String pName) throws ArgumentsException {
        // A blank path is rejected before the session is queried.
        checkString(pPath, pName + " was not specified");

        try {
            if (!pSession.nodeExists(pPath)) {
                throw new ArgumentsException(pName + " '" + pPath + "' does not exist");
            }
        } catch (RepositoryException e) {
            // Repository errors are wrapped so callers only need to handle ArgumentsException.
            throw new ArgumentsException(pName + " '" + pPath + "' couldn't be checked", e);
        }
    }

    /**
     * Get a String from the Arguments, Check if the specified String is defined
     */
    public static String getArgument(Arguments pArguments, String pName) throws ArgumentsException {
        checkString(pName, "Argument Name was not specified");
        String lValue = pArguments.get(pName, String.class);
        checkString(lValue, "No Argument found for: " + pName);
        return lValue;
    }

    /**
     * Get a String from the Arguments, return the default if no value is defined
     */
    public static String getArgument(Arguments pArguments, String pName, String pDefault) {
        String lValue = pArguments.get(pName, pDefault);
        // A blank stored value is treated like a missing one and replaced by the default.
        if (lValue == null || lValue.trim().length() == 0) {
            lValue = pDefault;
        }
        return lValue;
    }

    /**
     * Returns if the specified Name in the Arguments is set to true
     * Otherwise return the specified default
     */
    public static boolean isTrue(Arguments pArguments, String pName, boolean pDefault) {
        return pArguments.get(pName, pDefault);
    }

    /**
     * Returns if the value is set to the accepted Boolean values (on,yes,true,1)
     */
    public static boolean isTrue(String pValue) {
        // The value is lower-cased but not trimmed, so "YES" counts as true but " yes" does not.
        return pValue != null && sBooleanValues.contains(pValue.toLowerCase());
    }

    /**
     * Returns a error message with the stacktrace
     */
    public static String createErrorMessage(Throwable e) {
        StringWriter lWriter = new StringWriter();
        PrintWriter lPrintWriter = new PrintWriter(lWriter);
        e.printStackTrace(lPrintWriter);
        // A null exception message appears as "null" before the stack trace.
        return e.getMessage() + "\n\nStacktrace:\n\n" + lWriter.toString();
    }

    /**
     * Gets and removes the given field, if it's not available, use the default
     */
    public static String getAndRemoveFromMap(Map<String,String> pValues, String pKey, String pDefault) {
        String lReturn;
        // This tests for key presence, so a key mapped to null returns null and removes the entry
        // instead of using the default.
        if (pValues.containsKey(pKey)) {
            lReturn = pValues.get(pKey);
            // This modifies the caller's map, so each key can be consumed only once.
            pValues.remove(pKey);
        } else {
            // A null default means the key is required. A missing key then fails with an exception
            // rather than returning null.
            if (pDefault == null) {
                throw new IllegalArgumentException("Key not found: '" + pKey + "' and not a default");
            }
            lReturn = pDefault;
        }
        return lReturn;
    }

    /**
     * Get all the values of a Dictionary starting with a specific prefix and place them in a String,String HashMap
     */
    public static Map<String,String> getValuesFromDictionaryByPrefix(Dictionary pDictionary, String pPrefix) {
        Map<String,String> lReturn = new HashMap<String,String>();

        Enumeration lKeys = pDictionary.keys();
        while (lKeys.hasMoreElements()) {
            Object lTemp = lKeys.nextElement();
            // Keys that are not Strings are skipped silently.
            if (lTemp instanceof String) {
                String lEntry = (String)lTemp;
                if (lEntry.startsWith(pPrefix)) {
                    // The prefix is stripped from the key and the value is stringified by
                    // concatenation, so non-String values become their toString text. For example,
                    // key "cw.user" with prefix "cw." maps to "user". An empty prefix copies every
                    // String key unchanged.
                    lReturn.put(lEntry.substring(pPrefix.length()), pDictionary.get(lTemp) + "");
                }
            }
        }

        return lReturn;
    }

    /**
     * Returns true if the given text starts with a certain entry found pSet if pStartsWith is true
     * or ends with a certain text if pStartsWith is false
     */
    public static boolean isTextPartOf(String pText, Set<String> pSet, boolean pStartsWith) {
        boolean lReturn = false;
        // The first matching entry wins. An empty set always gives false, and an empty entry
        // matches any text.
        for (String lEntry : pSet) {
            if (pStartsWith == true && pText.startsWith(lEntry)) {
                lReturn = true;
                break;
            } else if (pStartsWith == false && pText.endsWith(lEntry)) {
                lReturn = true;
                break;
            }
        }
        return lReturn;
    }

}

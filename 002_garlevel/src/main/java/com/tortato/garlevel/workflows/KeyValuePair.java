/*
 * Splits "key=value" strings from a multi-value workflow argument into a key, a value and a state
 * recording which parts were present. parsePairs turns each array element into one pair, in the
 * same order.
 */
package com.tortato.garlevel.workflows;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValuePair {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyValuePair.class);

    public static enum STATE {
        OK,
        NO_KEY,
        NO_VALUE,
        EMPTY,
        NULL
    }

    public static List<KeyValuePair> parsePairs(String[] pPairs) {
        List<KeyValuePair> lReturn = new ArrayList<KeyValuePair>();
        // A null element is not skipped; it becomes a pair with state NULL.
        for(String lPair : pPairs) {
            lReturn.add(new KeyValuePair(lPair));
        }
        return lReturn;
    }

    private String mKey;
    private String mValue;
    private KeyValuePair.STATE mState;

    public KeyValuePair(String pBaseValue) {
        setBaseValue(pBaseValue);
    }

    public void setBaseValue(String pBaseValue) {
        if (pBaseValue == null) {
            mState = STATE.NULL;
        } else if (pBaseValue.length() == 0 || "=".equals(pBaseValue)) {
            mState = STATE.EMPTY;
        } else {
            // Only the first '=' splits the string, so "a=b=c" gives key "a" and value "b=c".
            int lIndex = pBaseValue.indexOf("=");
            LOGGER.debug("Equal Sign at: '{}'", lIndex);
            // "=b" gives NO_KEY with value "b". Both "a" and "a=" give NO_VALUE with key "a". ""
            // and "=" were already caught above as EMPTY.
            if (lIndex == 0) {
                mValue = pBaseValue.substring(1);
                mState = STATE.NO_KEY;
            } else if (lIndex < 0) {
                mKey = pBaseValue;
                mState = STATE.NO_VALUE;
            } else if (lIndex == pBaseValue.length() - 1) {
                mKey = pBaseValue.substring(0, lIndex);
                mState = STATE.NO_VALUE;
            } else {
                mKey = pBaseValue.substring(0, lIndex);
                mValue = pBaseValue.substring(lIndex+1);
                mState = STATE.OK;
            }
        }
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public STATE getState() {
        return mState;
    }

    @Override
    public String toString() {
        return "KeyValuePair{" +
                "mKey='" + mKey + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mState=" + mState +
                '}';
    }
}

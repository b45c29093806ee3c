/*
 * Gives case-insensitive access to a workflow MetaDataMap. The constructor indexes every existing
 * key by its lowercased form. Each lookup then lowercases the requested key, maps it back to the
 * stored spelling, and reads or writes the delegate under that spelling. Keys added through put or
 * putAll join the index. Keys added straight to the delegate later stay unseen until a new
 * instance is built.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Arguments {

    private MetaDataMap mDelegate;
    /**
     * Maps each lowercased key to the spelling stored in the delegate. If two stored keys differ
     * only in case, the one iterated last wins.
     */
    private Map<String, String> mCaseMap;

    public Arguments(MetaDataMap pSource) {
        if (pSource == null) {
            throw new IllegalArgumentException("Source cannot be null");
        }
        mDelegate = pSource;
        mCaseMap = new HashMap<String, String>(pSource.size());
        for (String lKey : mDelegate.keySet()) {
            mCaseMap.put(getLowerCaseKey(lKey), lKey);
        }
    }

    public String getString(String pKey) {
        return get(pKey, String.class);
    }

    public <T> T get(String pKey, Class<T> pType) {
        String lKey = getLowerCaseKey(pKey);
        if (mCaseMap.containsKey(lKey)) {
            return mDelegate.get(mCaseMap.get(lKey), pType);
        }
        return null;
    }

    public List<KeyValuePair> getPairs(String pKey) {
        String lKey = getLowerCaseKey(pKey);
        if (mCaseMap.containsKey(lKey)) {
            String[] lPairs = mDelegate.get(mCaseMap.get(lKey), String[].class);
            if (lPairs != null) {
                return KeyValuePair.parsePairs(lPairs);
            }
        }
        return null;
    }

    /**
     * Returns pDefault when no key matches ignoring case. When the key does exist, the delegate's
     * own typed default lookup applies.
     */
    public <T> T get(String pKey, T pDefault) {
        String lKey = getLowerCaseKey(pKey);
        if (mCaseMap.containsKey(lKey)) {
            return mDelegate.get(mCaseMap.get(lKey), pDefault);
        }
        return pDefault;
    }

    public boolean containsKey(String pKey) {
        String lKey = getLowerCaseKey(pKey);
        return mCaseMap.containsKey(lKey);
    }

    public Object get(String pKey) {
        String lKey = getLowerCaseKey(pKey);
        if (mCaseMap.containsKey(lKey)) {
            return mDelegate.get(mCaseMap.get(lKey));
        }
        return null;
    }

    /**
     * An indexed key keeps its first spelling, so put("TITLE", v) after "title" was indexed writes
     * to "title" in the delegate.
     */
    public Object put(String pKey, Object pValue) {
        String lKey = getLowerCaseKey(pKey);
        String lOriginalKey = mCaseMap.get(lKey);
        if (lOriginalKey == null) {
            mCaseMap.put(lKey, pKey);
            lOriginalKey = pKey;
        }
        return mDelegate.put(lOriginalKey, pValue);
    }

    /**
     * Unlike put, this writes each entry under its own spelling and repoints the index to it. A
     * key that differs only in case from an existing one therefore becomes a second delegate
     * entry.
     */
    public void putAll(Map<? extends String, ?> pMap) {
        for(Map.Entry<? extends String, ?> lEntry : pMap.entrySet()) {
            String lOriginalKey = lEntry.getKey();
            String lKey = getLowerCaseKey(lOriginalKey);
            mDelegate.put(lOriginalKey, lEntry.getValue());
            mCaseMap.put(lKey, lOriginalKey);
        }
    }

    /**
     * toLowerCase uses the default locale. A null key stays null, which HashMap accepts as a key.
     */
    private String getLowerCaseKey(String pKey) {
        return pKey == null ? null : pKey.toLowerCase();
    }


}

package com.tortato.xliff;

/**
 * One trans-unit of an XLIFF file: the id names the property it came from, relative to the
 * exported resource ("par/text/text", or "par/list/items|2" for one value of a multi-valued
 * property). The target is null until the unit is translated.
 */
public class TransUnit {
    private final String id;
    private final String source;
    private String target;
    private String targetLang;

    public TransUnit(String id, String source) {
        this.id = id;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetLang() {
        return targetLang;
    }

    public void setTargetLang(String targetLang) {
        this.targetLang = targetLang;
    }
}

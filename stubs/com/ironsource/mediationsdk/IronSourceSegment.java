// Stand-in for the IronSource mediation SDK (an ad network, not rebuilt): only the members the
// plug-ins call.
package com.ironsource.mediationsdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub only records values in insertion order for toString; a repeated setter or custom key
 * replaces its earlier value.
 */
public class IronSourceSegment {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setAge(int age) {
        values.put("age", age);
    }

    public void setGender(String gender) {
        values.put("gender", gender);
    }

    public void setLevel(int level) {
        values.put("level", level);
    }

    public void setUserCreationDate(long date) {
        values.put("date", date);
    }

    public void setIAPTotal(double total) {
        values.put("iapt", total);
    }

    public void setIsPaying(boolean paying) {
        values.put("isPaying", paying);
    }

    public void setCustom(String key, String value) {
        values.put("custom_" + key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

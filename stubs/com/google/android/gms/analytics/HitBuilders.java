/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Play services
 * (play-services-analytics): builders of hit parameter maps, with the library's parameter names
 * ("&t" hit type, "&ec"/"&ea"/"&el"/"&ev" event fields, "&exd"/"&exf" exception fields,
 * "&cd<n>" custom dimensions).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Of the library's HitBuilder setters only setCustomDimension is given here; setCustomMetric,
     * setNonInteraction, setNewSession, setAll and the product and campaign setters are absent,
     * and set is protected and returns nothing instead of public.
     */
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mParams = new HashMap<String, String>();

        protected void set(String key, String value) {
            mParams.put(key, value);
        }

        @SuppressWarnings("unchecked")
        public T setCustomDimension(int index, String dimension) {
            set("&cd" + index, dimension);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            set("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            set("&ev", Long.toString(value));
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            set("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            set("&exf", fatal ? "1" : "0");
            return this;
        }
    }
}

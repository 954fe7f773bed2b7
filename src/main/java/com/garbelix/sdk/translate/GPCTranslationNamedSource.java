package com.garbelix.sdk.translate;

/**
 * A text to translate under a name of the caller's, by which its translation is handed back.
 */
public class GPCTranslationNamedSource {
    /**
     * The key of this text's translation in the result map; two sources with one name share one
     * entry.
     */
    private final String name;
    private final String text;

    public GPCTranslationNamedSource(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}

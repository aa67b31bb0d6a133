/*
 * Holds a playlist's eight text fields and converts them to and from a String array whose order
 * matches NAMES, the JSON keys PlaylistFile uses.
 */
package com.melvotix.lagu.judika.lengkap;

/**
 * The text fields of a playlist, which the playlist managers copy into an expansion.
 */
class PlaylistTexts {

    static final String[] NAMES = {
            "title", "subtitle", "summary", "artwork", "description", "category", "author", "language"};

    public String title;
    public String subtitle;
    public String summary;
    public String artwork;
    public String description;
    public String category;
    public String author;
    public String language;

    String[] texts() {
        return new String[]{title, subtitle, summary, artwork, description, category, author, language};
    }

    /**
     * Needs at least eight entries; entry i goes to the field named NAMES[i].
     */
    void setTexts(String[] texts) {
        title = texts[0];
        subtitle = texts[1];
        summary = texts[2];
        artwork = texts[3];
        description = texts[4];
        category = texts[5];
        author = texts[6];
        language = texts[7];
    }
}

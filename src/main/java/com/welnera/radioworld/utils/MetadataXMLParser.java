/*
 * Pulls song title, genre and bitrate out of a string that embeds either a SHOUTCastMetadata block
 * or a ContextMetadata block. getDataFromXML cuts out the text between the opening and closing
 * tags and hands it to the matching line parser, which builds a raw key-to-value map.
 * generateMetadata then maps those raw keys onto the integer constants SONG_TITLE, GENRE and
 * BITRATE. Parse failures are printed, and getDataFromXML returns null instead of throwing.
 */
package com.welnera.radioworld.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataXMLParser {

    /**
     * Matches a trimmed "key = value" line, where the key is letters and hyphens and the value
     * runs up to the first apostrophe; for example "artist = Foo" gives key "artist" and value
     * "Foo".
     */
    private static final String CONTEXT_META_PATTERN = "^([a-zA-Z-]+) = ([^\\']*)";
    /**
     * Selectors for generateMetadata: TYPE_SC takes the SHOUTcast branch, and any other value
     * takes the context branch.
     */
    private static final int TYPE_SC = 2210;
    private static final int TYPE_CONTEXT = 2211;
    /**
     * Integer keys of the map returned by getDataFromXML.
     */
    public static final int SONG_TITLE = 1101;
    public static final int FLAG_SONG_TITLE = 1;
    public static final int BITRATE = 1104;
    public static final int GENRE = 1105;
    /**
     * Matches "icy-br: 128" as key "icy-br" and value "128"; the key class also admits hyphens and
     * digits.
     */
    private static final String SC_PATTERN_META_ICY = "^([a-z-A-Z0-9]+): ([^\\']*)";
    /**
     * Matches "StreamTitle='Artist - Song'" as key "StreamTitle" and value "Artist - Song",
     * because the value stops before the closing apostrophe, so a title containing an apostrophe
     * is cut there.
     */
    private static final String SC_PATTERN_META_TITLE = "^([a-zA-Z]+)='([^\\']*)";

    public static Map<Integer, String> getDataFromXML(String logoData, int mode) {

        try {
            if(logoData.contains("<SHOUTCastMetadata>")) {
                // The +1 skips one character after the opening tag, such as a line break. A
                // missing closing tag makes indexOf return -1 and substring throw, which is caught
                // below so the method returns null.
                Map<String, String> scData = parsingSCMetadata(logoData.substring(logoData.indexOf("<SHOUTCastMetadata>") + "<SHOUTCastMetadata>".length() + 1, logoData.indexOf("</SHOUTCastMetadata>")).trim());
                return generateMetadata(scData, TYPE_SC);
            } else if (logoData.contains("<ContextMetadata>")){
                Map<String, String> contextData = parsingContextMetadata(logoData.substring(logoData.indexOf("<ContextMetadata>") + "<ContextMetadata>".length() + 1, logoData.indexOf("</ContextMetadata>")).trim());
                return generateMetadata(contextData, TYPE_CONTEXT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when neither block is present, or after any exception, including a null
        // logoData.
        return null;
    }

    /**
     * Same tag detection and parsing as the overload above.
     */
    public static Map<Integer, String> getDataFromXML(String logoData) {

        try {
            if(logoData.contains("<SHOUTCastMetadata>")) {
                Map<String, String> scData = parsingSCMetadata(logoData.substring(logoData.indexOf("<SHOUTCastMetadata>") + "<SHOUTCastMetadata>".length() + 1, logoData.indexOf("</SHOUTCastMetadata>")).trim());
                return generateMetadata(scData, TYPE_SC);
            } else if (logoData.contains("<ContextMetadata>")){
                Map<String, String> contextData = parsingContextMetadata(logoData.substring(logoData.indexOf("<ContextMetadata>") + "<ContextMetadata>".length() + 1, logoData.indexOf("</ContextMetadata>")).trim());
                return generateMetadata(contextData, TYPE_CONTEXT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null; the map is empty when metadata is null, and each key is present only if
     * its source entry existed.
     */
    private static Map<Integer, String> generateMetadata(Map<String, String> metadata, int type) {

        Map<Integer, String> metaData = new HashMap<>();

        if(type == TYPE_SC) {
            if(metadata != null) {

                if(metadata.containsKey("StreamTitle")) {
                    metaData.put(MetadataXMLParser.SONG_TITLE, metadata.get("StreamTitle"));
                }
                if(metadata.containsKey("icy-genre")) {
                    metaData.put(MetadataXMLParser.GENRE, metadata.get("icy-genre"));
                }
                if(metadata.containsKey("icy-br")) {
                    metaData.put(MetadataXMLParser.BITRATE, metadata.get("icy-br"));
                }
            }
        } else {
            StringBuilder title = null;
            if(metadata != null) {

                // Song title is built as "title - artist - album" from whichever parts are present
                title = new StringBuilder("");
                if(metadata.containsKey("title")) {
                    title.append(metadata.get("title"));
                }
                if(metadata.containsKey("artist")) {
                    if(title.toString().length() > 0) {
                        title.append(" - " + metadata.get("artist"));
                    } else {
                        title.append(metadata.get("artist"));
                    }
                }
                if(metadata.containsKey("album")) {
                    if(title.toString().length() > 0) {
                        title.append(" - " + metadata.get("album"));
                    } else {
                        title.append(metadata.get("album"));
                    }
                }
                // A blank title is not stored. Example: title "Song" and album "X" with no artist
                // give "Song - X".
                if(!TextUtils.isEmpty(title.toString().trim())) {
                    metaData.put(MetadataXMLParser.SONG_TITLE, title.toString());
                }
                if(metadata.containsKey("genre")) {
                    metaData.put(MetadataXMLParser.GENRE, metadata.get("genre"));
                }
            }
        }

        return metaData;
    }

    /**
     * Reads the block line by line, trimming each line before matching. A later line with the same
     * key overwrites an earlier one, and lines that do not match are skipped.
     */
    public static Map<String, String> parsingContextMetadata(String xmlString) {
        Map<String, String> tagsMap = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(xmlString));
            String line = null;
            while ((line = reader.readLine()) != null) {

                Pattern tagsPattern = Pattern.compile(CONTEXT_META_PATTERN);

                Matcher matcher = tagsPattern.matcher(line.trim());
                Logger.show(line);
                if (matcher.find()) {

                    String key = matcher.group(1);
                    String value = matcher.group(2);
                    if (!TextUtils.isEmpty(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            // Non-empty values are stored trimmed, and an empty value is stored as
                            // "".
                            tagsMap.put(key.trim(), value.trim());
                        } else {
                            tagsMap.put(key, "");
                        }
                    } else {
                        if (TextUtils.isEmpty(String.valueOf(matcher.group(0)))) {
                        }
                    }
                }
            }

            Logger.show(tagsMap.isEmpty());
        }catch (Exception e) {
            e.printStackTrace();
        }
        tagsMap.containsKey("");
        return tagsMap;
    }

    /**
     * Splits each line on ';', so "StreamTitle='A - B';StreamUrl='';" yields separate tags, and
     * "StreamUrl=''" is stored with the value "".
     */
    public static Map<String, String> parsingSCMetadata(String xmlString) {
        Map<String, String> tagsMap = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(xmlString));
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] tAGlINE = line.split(";");

                Pattern tagsPattern_ICY = Pattern.compile(SC_PATTERN_META_ICY);
                Pattern tagsPattern_TITLE  = Pattern.compile(SC_PATTERN_META_TITLE);

                for (int i = 0; i < tAGlINE.length; i++) {
                    Matcher matcher = null;
                    String tag = tAGlINE[i].trim();
                    // Tags starting with "icy-" use the colon pattern; every other tag uses the
                    // quoted key='value' pattern.
                    if(tag.startsWith("icy-")) {
                        matcher = tagsPattern_ICY.matcher(tag);
                    } else {
                        matcher = tagsPattern_TITLE.matcher(tag);
                    }

                    if (matcher.find()) {

                        String key = matcher.group(1);
                        String value = matcher.group(2);
                        if (!TextUtils.isEmpty(key)) {
                            if (!TextUtils.isEmpty(value)) {
                                tagsMap.put(key.trim(), value.trim());
                            } else {
                                tagsMap.put(key, "");
                            }
                        } else {
                            if (TextUtils.isEmpty(String.valueOf(matcher.group(0)))) {
                            }
                        }
                    }
                }


            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        tagsMap.containsKey("");
        return tagsMap;
    }

}

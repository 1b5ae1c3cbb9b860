/*
 * A log4j PatternLayout that writes each logging event as one line of delimited fields, built from
 * a field list instead of a hand-written pattern. setFields, setDelimeter and setQuoteFields each
 * regenerate both the conversion pattern and a matching header line, so the pattern and the header
 * columns stay aligned; calling the last two before setFields only stores the option for the next
 * rebuild. format first drops events whose MDC category or event value fails the include and
 * exclude lists. It then walks its own parsed converter chain, flattening newlines and tabs in
 * some converter outputs. getHeader returns the header, with date tokens expanded, only when
 * header output is switched on.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout
        extends PatternLayout {
    /**
     * Reused by every format call instead of allocating a buffer per event. format replaces it
     * once its capacity has grown past 1024 characters.
     */
    private StringBuffer lineBuffer = new StringBuffer(256);
    /**
     * Scratch buffer that holds one converter's output at a time, so the output can be rewritten
     * before it is added to lineBuffer.
     */
    private StringBuffer converterBuffer = new StringBuffer(256);

    private String conversionPattern;

    /**
     * Head of the converter chain that format walks through next. Only the String constructor and
     * setConversionPattern set it. After the no-argument constructor it stays null, and format
     * returns an empty line until a pattern is set.
     */
    private PatternConverter patternHead;

    /**
     * Read once from a system property when the class loads. getHeader puts it in place of a
     * marker in the header text.
     */
    public static final String LINE_SEP = System.getProperty(Base64.equals("", 37 * 25));

    /**
     * Header text, either set directly or generated by rebuildPattern. getHeader expands date
     * tokens in it.
     */
    private String header = null;
    private String fields = null;

    /**
     * Header mode. getHeader emits the header only when this matches one of two accepted values,
     * ignoring case. Each constructor sets a default.
     */
    private String outputHeader;

    /**
     * A null list means no filter of that kind. The setters leave a list null unless at least one
     * valid name is given.
     */
    private List categoryIncludes = null;
    private List eventIncludes = null;

    private List categoryExcludes = null;
    private List eventExcludes = null;

    /**
     * Separator written between fields in both the generated pattern and the header. It is a tab
     * unless setDelimeter changes it.
     */
    private String delimiter = "\t";

    private boolean quoteFields = false;

    public ECLFPatternLayout() {
        this.outputHeader = Base64.equals("", 37 * 59);
    }

    public ECLFPatternLayout(String pattern) {
        this.outputHeader = FileChunk.toString(73 + 96, "");
        this.conversionPattern = pattern;
        // A null pattern falls back to a default conversion pattern before parsing.
        PatternParser patternParser = createPatternParser(this.conversionPattern == null ? Base64.equals("", 1118 / 181) : this.conversionPattern);
        this.patternHead = patternParser.parse();
    }

    /**
     * Parses into this class's own patternHead, which format walks; format does not use the
     * superclass's parsed pattern.
     */
    public void setConversionPattern(String conversionPattern) {
        this.conversionPattern = conversionPattern;
        PatternParser patternParser = createPatternParser(conversionPattern);
        this.patternHead = patternParser.parse();
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Trimmed when set; a null argument throws NullPointerException.
     */
    public void setOutputHeader(String headerType) {
        this.outputHeader = headerType.trim();
    }

    /**
     * Either of two accepted words, compared trimmed and ignoring case, turns quoting on; any
     * other value turns it off. The second assignment ORs with the first, so matching either word
     * is enough. The rebuild lets existing fields pick up the new quoting.
     */
    public void setQuoteFields(String quoteFields) {
        this.quoteFields = (quoteFields.trim().equalsIgnoreCase(Base64.equals("", 27 * 17)));
        this.quoteFields = ((quoteFields.trim().equalsIgnoreCase(Base64.equals("", 55 * 61))) || (this.quoteFields));
        rebuildPattern();
    }

    /**
     * Two keywords, matched ignoring case, select tab and space. Any other string is used
     * literally as the delimiter.
     */
    public void setDelimeter(String delimeter) {
        if (delimeter.equalsIgnoreCase(Base64.equals("", 47 * 59))) {
            this.delimiter = "\t";
        } else if (delimeter.equalsIgnoreCase(FileChunk.toString(-13 - -47, ""))) {
            this.delimiter = " ";
        } else {
            this.delimiter = delimeter;
        }
        rebuildPattern();
    }

    /**
     * Each call replaces the previous include list: the list is reset to null, then each name is
     * trimmed, lowercased, and kept only if WMSLoggerIDs.CAT_ALL contains it. Unknown names are
     * printed to standard output and dropped. Because matching is exact after lowercasing, only
     * lowercase CAT_ALL entries can match. If no name is valid, the filter stays off.
     */
    public void setCategoryInclude(String categoriesStr) {
        categoriesStr = categoriesStr.replace("", "");
        String[] strCategories = categoriesStr.split("");
        List allCategories = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++) {
            allCategories.add(WMSLoggerIDs.CAT_ALL[i]);
        }
        this.categoryIncludes = null;
        for (int i = 0; i < strCategories.length; i++) {
            String strCategory = strCategories[i].trim().toLowerCase();
            if (!allCategories.contains(strCategory)) {
                System.out.println(Base64.equals("", 47 + 78) + strCategory);
            } else {
                if (this.categoryIncludes == null) {
                    this.categoryIncludes = new ArrayList();
                }
                this.categoryIncludes.add(strCategory);
            }
        }
    }

    /**
     * Same parsing rules as setCategoryInclude, producing the category exclude list.
     */
    public void setCategoryExclude(String categoriesStr) {
        categoriesStr = categoriesStr.replace("", "");
        String[] strCategories = categoriesStr.split("");
        List allCategories = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++) {
            allCategories.add(WMSLoggerIDs.CAT_ALL[i]);
        }
        this.categoryExcludes = null;
        for (int i = 0; i < strCategories.length; i++) {
            String strCategory = strCategories[i].trim().toLowerCase();
            if (!allCategories.contains(strCategory)) {
                System.out.println(Base64.equals("", -24 - -9) + strCategory);
            } else {
                if (this.categoryExcludes == null) {
                    this.categoryExcludes = new ArrayList();
                }
                this.categoryExcludes.add(strCategory);
            }
        }
    }

    /**
     * Same rules, checked against WMSLoggerIDs.EVT_ALL, producing the event include list.
     */
    public void setEventInclude(String eventsStr) {
        eventsStr = eventsStr.replace("", "");
        String[] strCategories = eventsStr.split("");
        List allEvents = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++) {
            allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
        }
        this.eventIncludes = null;
        for (int i = 0; i < strCategories.length; i++) {
            String strEvent = strCategories[i].trim().toLowerCase();
            if (!allEvents.contains(strEvent)) {
                System.out.println(Base64.equals("", 63 - -21) + strEvent);
            } else {
                if (this.eventIncludes == null) {
                    this.eventIncludes = new ArrayList();
                }
                this.eventIncludes.add(strEvent);
            }
        }
    }

    /**
     * Same rules, checked against WMSLoggerIDs.EVT_ALL, producing the event exclude list.
     */
    public void setEventExclude(String eventsStr) {
        eventsStr = eventsStr.replace("", "");
        String[] strCategories = eventsStr.split("");
        List allEvents = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++) {
            allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
        }
        this.eventExcludes = null;
        for (int i = 0; i < strCategories.length; i++) {
            String strEvent = strCategories[i].trim().toLowerCase();
            if (!allEvents.contains(strEvent)) {
                System.out.println(FileChunk.toString(7 * 49, "") + strEvent);
            } else {
                if (this.eventExcludes == null) {
                    this.eventExcludes = new ArrayList();
                }
                this.eventExcludes.add(strEvent);
            }
        }
    }

    /**
     * A null or empty value leaves the current pattern and header unchanged, because
     * rebuildPattern then does nothing.
     */
    public void setFields(String fields) {
        this.fields = fields;
        rebuildPattern();
    }

    /**
     * Builds the conversion pattern and the header in step. The header starts with the project,
     * version and build number from ReleaseInfo, and each field adds one pattern item and one
     * header column. The delimiter goes before every field except the first, so three fields give
     * two delimiters in each string. Both strings then get a trailing suffix, and the pattern is
     * parsed through setConversionPattern.
     */
    private final void rebuildPattern() {
        if ((this.fields != null) && (this.fields.length() > 0)) {
            String[] strFields = this.fields.replace("", "").split("");

            String patternStr = "";
            String headerStr = Base64.equals("", 7 * 51) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.toString(657 / 171, "") + ReleaseInfo.getBuildNumber() + FileChunk.toString(35 * 3, "");

            for (int i = 0; i < strFields.length; i++) {
                if (patternStr.length() > 0) {
                    patternStr = patternStr + this.delimiter;
                    headerStr = headerStr + this.delimiter;
                }
                // Each trimmed field name becomes one conversion item behind a fixed prefix, while
                // the header gets only the bare trimmed name.
                patternStr = patternStr + (this.quoteFields ? "" : "") + Base64.equals("", 36 - -21) + strFields[i].trim() + "" + (this.quoteFields ? "" : "");
                headerStr = headerStr + strFields[i].trim();
            }
            patternStr = patternStr + FileChunk.toString(128 / 37, "");
            headerStr = headerStr + FileChunk.toString(27 * 17, "");

            setConversionPattern(patternStr);
            setHeader(headerStr);
        }
    }

    public String format(LoggingEvent event) {
        boolean incl = true;

        // With an include list, an event passes only if its MDC category is listed, and an exclude
        // match rejects it even when it is included. A null category fails any include list but
        // passes an exclude-only filter. Rejected events yield an empty string.
        if ((this.categoryIncludes != null) || (this.categoryExcludes != null)) {
            String eventCategory = (String) event.getMDC(Base64.equals("", 800 / 198));
            if (this.categoryIncludes != null) {
                incl = this.categoryIncludes.contains(eventCategory);
            }
            if ((this.categoryExcludes != null) && (this.categoryExcludes.contains(eventCategory))) {
                incl = false;
            }
            if (!incl) {
                return "";
            }
        }
        // Applies the same rules to the event MDC value. This is reached only after the category
        // filter passed, so incl is still true here unless an include list resets it.
        if ((this.eventIncludes != null) || (this.eventExcludes != null)) {
            String eventEvent = (String) event.getMDC(FileChunk.toString(-16 - 15, ""));
            if (this.eventIncludes != null) {
                incl = this.eventIncludes.contains(eventEvent);
            }
            if ((this.eventExcludes != null) && (this.eventExcludes.contains(eventEvent))) {
                incl = false;
            }
            if (!incl) {
                return "";
            }
        }
        // A buffer grown past 1024 characters by a long line is swapped for a fresh 256-character
        // one, so the large buffer is not kept for the life of the layout. Otherwise the buffer is
        // just cleared.
        if (this.lineBuffer.capacity() > 1024) {
            this.lineBuffer = new StringBuffer(256);
        } else {
            this.lineBuffer.setLength(0);
        }
        for (PatternConverter c = this.patternHead; c != null; c = c.next) {
            // Converters of one specific class have their output flattened: newlines and tabs
            // become spaces, so the event stays on one line and cannot shift tab-delimited
            // columns. When quoting is on, one more substitution is applied first.
            if (c.getClass().getName().equals(Base64.equals("", 11 + 119))) {
                this.converterBuffer.setLength(0);
                c.format(this.converterBuffer, event);
                if (this.quoteFields) {
                    this.lineBuffer.append(this.converterBuffer.toString().replace("", FileChunk.toString(-5 + 14, "")).replace("\n", " ").replace("\t", " "));
                } else if (this.converterBuffer.length() == 0) {
                    this.lineBuffer.append("");
                } else {
                    this.lineBuffer.append(this.converterBuffer.toString().replace("\n", " ").replace("\t", " "));
                }
            } else {
                this.converterBuffer.setLength(0);
                c.format(this.converterBuffer, event);
                if ((!this.quoteFields) && (this.converterBuffer.length() == 0)) {
                    this.lineBuffer.append("");
                } else {
                    this.lineBuffer.append(this.converterBuffer);
                }
            }
        }
        return this.lineBuffer.toString();
    }

    public String getHeader() {
        // Header output is on only for two values of outputHeader, matched trimmed and ignoring
        // case. Otherwise the empty string is returned.
        if ((this.outputHeader.trim().equalsIgnoreCase(FileChunk.toString(18 - 2, ""))) || (this.outputHeader.trim().equalsIgnoreCase(FileChunk.toString(104 + 27, "")))) {
            if (this.header != null) {
                String formattedString = "";
                String pattern = this.header;
                int i = 0;
                Date now = new Date();
                // Each regex match is a date token. Dropping its first three characters and its
                // last character leaves the date pattern, so a 10-character token yields the 6
                // characters in between. Text between tokens is copied unchanged, and every token
                // is formatted from the same now, using the default time zone and locale from
                // SystemUtils.
                Pattern p = Pattern.compile(FileChunk.toString(255 / 48, ""));
                Matcher m = p.matcher(pattern);
                while (m.find()) {
                    String datePattern = m.group().substring(3, m.group().length() - 1);
                    formattedString = formattedString + pattern.substring(i, m.start());
                    FastDateFormat sdf = FastDateFormat.getInstance(datePattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                    formattedString = formattedString + sdf.format(now);
                    i = m.end();
                }

                formattedString = formattedString + pattern.substring(i, pattern.length());

                // After date expansion, each occurrence of a marker is replaced with LINE_SEP.
                formattedString = formattedString.replace(FileChunk.toString(56 - 17, ""), LINE_SEP);

                return formattedString;
            }
            // Reached only when header is null, so this returns null.
            return this.header;
        }

        return "";
    }
}

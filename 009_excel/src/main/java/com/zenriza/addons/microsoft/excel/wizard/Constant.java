/*
 * Collects the literals the Excel wizard shares: dialog look, the file-dialog filter, and the
 * pieces used both to build the driver URL and to split it apart again. The composition constants
 * and the split patterns must stay consistent, because getUrl joins with the former and parseUrl
 * cuts with the latter.
 */
package com.zenriza.addons.microsoft.excel.wizard;

public class Constant {
    // ICONS
    protected static final String ICON = "platform:/plugin/org.eclipse.ui/icons/full/etool16/help_contents.png"; //$NON-NLS-1$

    // STRINGS
    protected static final String BROWSE_BUTTON = "..."; //$NON-NLS-1$
    protected static final String EMPTY = ""; //$NON-NLS-1$
    protected static final String EXCEL_EXTENSION = ".xlsx"; //$NON-NLS-1$
    protected static final String[] EXTENSIONS = { "*.xlsx", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$

    // DIMENSIONS
    protected static final int WIDTH = 1115;
    protected static final int HEIGHT = 400;

    // URL PART
    protected static final String URL_ATTRIBUTE = "url"; //$NON-NLS-1$
    protected static final String PARAMETER_START = "?"; //$NON-NLS-1$
    protected static final String PARAMETER_SEPARATOR = "&"; //$NON-NLS-1$
    protected static final String PARAMETER_NAME_VALUE_SEPARATOR = "="; //$NON-NLS-1$
    protected static final String QUOTE = "\""; //$NON-NLS-1$
    protected static final String COLUMN_STYLE_MARKUP = "columnNameStyle"; //$NON-NLS-1$
    protected static final String DEFINED_NAME_MARKUP = "definedNamed:\""; //$NON-NLS-1$
    protected static final String PROTOCOL_FILE_SEPARATOR = "://"; //$NON-NLS-1$
    protected static final String SHEET_AREA_SEPARATOR = "$!"; //$NON-NLS-1$

    // URL COMPOSITION
    protected static final String PROTOCOL = "jdbc:drarara:excel://"; //$NON-NLS-1$
    /**
     * Together with the markup, the quoted equals sign, the "$!" separator and the closing quote,
     * one defined name is written as definedNamed:"N"="F"."S$!A".
     */
    protected static final String FILE_SHEET_SEPARATOR = "\".\""; //$NON-NLS-1$
    protected static final String ENCOTED_PARAMETER_NAME_VALUE_SEPARATOR = "\"=\""; //$NON-NLS-1$

    // INTERNALS
    protected static final int DEFINED_NAME_MARKUP_LENGTH = DEFINED_NAME_MARKUP.length();
    protected static final String UPPER_EXCEL_EXTENSION = Constant.EXCEL_EXTENSION.toUpperCase();
    protected static final String UPPER_DEFINED_NAME_MARKUP = Constant.DEFINED_NAME_MARKUP.toUpperCase();
    protected static final int EXCEL_EXTENSION_LENGTH = Constant.EXCEL_EXTENSION.length();
    /**
     * Splits on a quoted dot, a lone quote or "$!". The value "F"."S$!A" gives an empty string, F,
     * S and A, with the trailing empty part dropped by split.
     */
    protected static final String DEFINED_NAME_REGEX = "\"\\.\"|\"|\\$!"; //$NON-NLS-1$
    protected static final String URL_REGEXP = "://|\\?"; //$NON-NLS-1$
}

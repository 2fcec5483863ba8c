/*
 * Loads localized texts from a resource bundle into public static String fields, which the
 * seekable Parquet stream reads as error messages.
 */
package com.zenriza.addons.parquet;

import org.eclipse.osgi.util.NLS;

/**
 * Hold externalized messages
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.zenriza.addons.parquet.messages"; //$NON-NLS-1$

    /**
     * Message for the IOException raised when a full read or seek reaches end of file.
     */
    public static String          ParquetSeekableFileInputStream_endOfStream;

    public static String          ParquetTypeVisitor_0;

    public static String          ParquetTypeVisitor_1;

    public static String          ParquetTypeVisitor_8;

    public static String          ParquetTypeVisitor_unknownPrimitive;

    public static String          ParquetTypeVisitor_unkownLogicalType;

    public static String          ReverseParquetAction_1;

    public static String          ReverseParquetAction_3;

    static {
        // Fields are filled by matching their names to bundle keys.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}

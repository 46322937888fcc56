/*
 * Property names for a fixed-asset financial card query: organization, depreciation use, period,
 * method, original value and base currency. The realcard.* entries are dotted paths that select
 * through the REALCARD reference rather than naming top-level fields.
 */
package kd.fi.aef.constant;

public class FaCardFinFeild {

    public static final String DOCINFO = "docinfo";
    public static final String ORGNUMBER = "orgnumber";
    public static final String ORGNAME = "orgname";
    public static final String DEPREUSENUMBER = "depreusenumber";
    public static final String DEPREUSENAME = "depreusename";
    public static final String PERIODNUMBER = "periodnumber";
    public static final String REALCARD = "realcard";
    public static final String REALCARD_ASSETCODE = "realcard.assetcode";
    public static final String REALCARD_ASSETNAME = "realcard.assetname";
    public static final String REALCARD_ASSETCAT = "realcard.assetcat";
    public static final String REALCARD_HEADUSEDEPT = "realcard.headusedept";
    public static final String REALCARD_USEDATE = "realcard.usedate";
    public static final String DEPREMETHOD = "depremethod";
    public static final String ORIGINALVAL = "originalval";
    public static final String BASECURRENCY = "basecurrency";

}

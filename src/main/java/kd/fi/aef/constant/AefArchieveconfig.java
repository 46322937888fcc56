package kd.fi.aef.constant;

/**
 * Names the aef_archieveconfig entity and the fields read from it: bill type, batch code, archive
 * range and two attachment flags.
 */
public class AefArchieveconfig {

    public static final String ENTITYNAME = "aef_archieveconfig";

    public static final String BILLTYPE = "billtype";

    public static final String BATCHCODE = "batchcode";

    public static final String ARCHIVERANGE_TAG = "archiverange_tag";

    public static final String ISNEEDATTACHFILE = "isneedattachfile";

    public static final String ISNEEDPROCESSATTACHFILE = "isneedprocessattachfile";
}

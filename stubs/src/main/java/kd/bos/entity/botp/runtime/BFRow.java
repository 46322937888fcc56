/*
 * Stand-in for the host platform: one source bill of a target bill (from botp_link rows).
 */
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final Long sBillId;
    private final String sEntityNumber;

    public BFRow(Long sBillId, String sEntityNumber) {
        this.sBillId = sBillId;
        this.sEntityNumber = sEntityNumber;
    }
}

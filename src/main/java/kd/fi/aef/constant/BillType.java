/*
 * Lists bill type identifiers for general ledger, fixed asset, cash, bank, invoice and report
 * documents, and groups some of them. getBillTypeDesc turns a few report types into localized
 * display names through ResManager under the fi-aef-common resource project. glTypeBill and
 * faTypeBill build a fresh list on every call, so callers can test membership or modify the result
 * without affecting each other.
 */
package kd.fi.aef.constant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class BillType {

    public static final String GL_VOUCHER = "gl_voucher" ;

    public static final String GL_RPT_GENERALLEDGER = "gl_rpt_generalledger" ;

    public static final String GL_RPT_SUBLEDGER = "gl_rpt_subledger";

    public static final String GL_RPT_SUBSIDIARYLEDGER = "gl_rpt_subsidiaryledger" ;

    public static final String FA_CARD_FIN = "fa_card_fin" ;
    /**
     * 固定资产原始卡片
     */
    public static final String FA_RPT_CARD = "fa_rpt_card";

    public static final String CAS_BANKSTATEMENT = "cas_bankstatement" ;

    public static final String CAS_BALANCEADJUST = "cas_balanceadjust" ;

    public static final String CAS_BANKJOURNAL = "cas_bankjournal";

    public static final String CAS_BANKJOURNALFORMRPT = "cas_bankjournalformrpt";

    public static final String CAS_CASHJOURNAL = "cas_cashjournal";

    public static final String CAS_CASHJOURNALFORMRPT = "cas_cashjournalformrpt";

    public static final String AEF_RPT = "aef_rpt" ;

    public static final String BEI_ELECSTATEMENT = "bei_elecstatement";

    public static final String ATR_RECEIVER = "atr_receiver";

    public static final String RAI_RECEIVER = "rai_receiver" ;

    public static final String BKRS = "bkrs" ;

    public static final String BKER_RECEIVER = "bker_receiver" ;

    public static final String INV_ORD_RECEIVER = "inv_ord_receiver" ;

    public static final String INV_SPCL_RECEIVER = "inv_spcl_receiver" ;

    public static final String INV_TLF_RECEIVER = "inv_tlf_receiver" ;

    public static final String NTREV_GPM_RECEIVER = "ntrev_gpm_receiver" ;

    public static final String EINV_ORD_RECEIVER = "einv_ord_receiver" ;

    public static final String EINV_SPCL_RECEIVER = "einv_spcl_receiver" ;

    public static final String EFI = "efi" ;

    /**
     * Only the six report-like types in the switch get a name; every other type, such as
     * GL_VOUCHER or FA_CARD_FIN, returns the empty string. A null billType makes the string switch
     * throw NullPointerException. Example: CAS_CASHJOURNALFORMRPT loads resource key BillType_5
     * from fi-aef-common.
     */
    public static String getBillTypeDesc(String billType){
        String desc = "";
        switch (billType){
            case BillType.CAS_BANKJOURNALFORMRPT:
                desc = ResManager.loadKDString("银行日记账(报表)","BillType_4", ComonConstant.FI_AEF_COMMON);
                break;
            case BillType.CAS_CASHJOURNALFORMRPT:
                desc = ResManager.loadKDString("现金日记账(报表)","BillType_5", ComonConstant.FI_AEF_COMMON);
                break;
            case BillType.GL_RPT_GENERALLEDGER:
                desc =  ResManager.loadKDString("总分类账","BillType_0", ComonConstant.FI_AEF_COMMON);
                break;
            case BillType.GL_RPT_SUBLEDGER:
                desc =  ResManager.loadKDString("明细分类账","BillType_1", ComonConstant.FI_AEF_COMMON);
                break;
            case BillType.GL_RPT_SUBSIDIARYLEDGER:
                desc =  ResManager.loadKDString(" 辅助明细账","BillType_2", ComonConstant.FI_AEF_COMMON);
                break;
            case BillType.FA_RPT_CARD:
                desc =  ResManager.loadKDString("资产清单","BillType_6", ComonConstant.FI_AEF_COMMON);
                break;
        }
        return desc;
    }

    /**
     * 报表文件 & 一般凭证 - 一组
     * @return
     */
    public static List<String> glTypeBill(){
        List<String> list = new ArrayList<>();
        list.add(GL_VOUCHER) ;
        list.add(GL_RPT_GENERALLEDGER) ;
        list.add(GL_RPT_SUBLEDGER) ;
        list.add(GL_RPT_SUBSIDIARYLEDGER) ;
        return list;
    }
    /**
     * 固定资产类 - 一组
     * @return
     */
    public static List<String> faTypeBill(){
        List<String> list = new ArrayList<>();
        list.add(FA_RPT_CARD) ;
        list.add(FA_CARD_FIN);
        return list;
    }
}

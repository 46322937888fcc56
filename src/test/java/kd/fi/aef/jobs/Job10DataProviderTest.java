/*
 * Job 10: the data provider's loads of vouchers, fixed-asset cards and bills, run through the runner.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import stubs.runner.ArchiveRunner;

/**
 * One test runs the job10 request and checks the printed lines that start with "bill " by
 * substring, so field order matters only where a single part spans several fields.
 */
class Job10DataProviderTest {

    /**
     * Substring matching means "billId=1001" would also pass for "billId=10010"; parts that end
     * with a comma or brace pin the end of a value. The failure message names the missing part and
     * the whole line.
     */
    private static void has(String line, String... parts) {
        for (String part : parts) {
            assertTrue(line.contains(part), part + " in " + line);
        }
    }

    @Test
    void loadsVouchersCardsAndBills() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ArchiveRunner.run(Paths.get("stubs/data/job10.json"), new PrintStream(log, true, StandardCharsets.UTF_8));
        String text = log.toString(StandardCharsets.UTF_8);
        // The runner prints "!! " before an exception, as job 1's refused-descriptor test expects;
        // none may appear here.
        assertFalse(text.contains("!! "), text);
        List<String> bills = text.lines().filter(l -> l.startsWith("bill ")).collect(Collectors.toList());
        // The whole log is the failure message, so a wrong count shows every line.
        assertEquals(8, bills.size(), text);
        // vouchers with configured attributes: the id attribute is gl_voucher<id> or the external id
        has(bills.get(0), "billId=3001", "billNo=JZ-0001", "orgNo=A01", "bookNumber=01", "periodId=202601", "desc=支付差旅费",
            "{description=支付差旅费, id=gl_voucher3001, period=202601, totaldebitloc=1250.5, vouchertype=记账凭证}");
        // The trailing comma in "id=EXT-3002," ends the match at the value's end, so an external
        // id with more characters would fail.
        has(bills.get(1), "orgNo=A02", "periodNumber=202602", "id=EXT-3002,");
        // vouchers without: the default attributes
        has(bills.get(2), "desc=支付差旅费", "billid=gl_voucher3001", "attachnum=2", "auditing=王审核", "creater=admin",
            "currency=CNY", "accountdate=2026-01-06 00:00:00", "posting_date=2026-01-31 00:00:00", "vouchernum=JZ-0001");
        // "posting_date=," expects an empty posting date for this voucher, unlike the full
        // timestamp of 3001 above.
        has(bills.get(3), "billid=gl_voucher3002", "posting_date=,", "voucherorgname=华东分公司");
        // cards: the one without a period carries the context period
        has(bills.get(4), "billId=4101", "bookNumber=A01", "periodId=202601", "period=202601", "assetname=笔记本电脑");
        // Both period fields form one substring here, so they must print next to each other with a
        // single space between them.
        has(bills.get(5), "billId=4102", "periodId=202602 periodNumber=202602", "period=202602", "usedept=财务部");
        // The part opens with "{billcode=", so the bill's attribute map must print billcode as its
        // first entry.
        has(bills.get(6), "billId=1001", "orgId=100", "date=2026-01-05", "{billcode=BX-001, period=202601, voucherorgname=总公司");
    }
}

/*
 * Stand-in for the host platform: the print context; its language is zh_CN.
 */
package kd.bos.print.api;

public class PrintContext {

    private static final PrintContext CURRENT = new PrintContext();

    public static PrintContext get() {
        return CURRENT;
    }

    public String getLang() {
        return "zh_CN";
    }
}

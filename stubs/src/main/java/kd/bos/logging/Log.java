/*
 * Stand-in for the host platform: a logger printing "[LEVEL] logger: message" to System.out.
 * Each {} takes the next argument; arguments left over are appended on new lines.
 */
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String template, Object... args) {
        print("INFO", template, args);
    }

    public void error(String template, Object... args) {
        print("ERROR", template, args);
    }

    public void error(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        print("ERROR", text.toString().trim());
    }

    private void print(String level, String template, Object... args) {
        StringBuilder s = new StringBuilder(String.valueOf(template));
        int i = 0;
        for (int at = s.indexOf("{}"); at >= 0 && i < args.length; at = s.indexOf("{}", at)) {
            String arg = String.valueOf(args[i++]);
            s.replace(at, at + 2, arg);
            at += arg.length();
        }
        for (; i < args.length; i++) {
            s.append('\n').append(args[i]);
        }
        System.out.println("[" + level + "] " + name + ": " + s);
    }
}

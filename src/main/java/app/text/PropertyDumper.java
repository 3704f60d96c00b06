/*
 * Formats a Properties set as a readable text block: a banner line that carries the given context,
 * then one padded key-value line per property name, then a closing rule line. padRight lines the
 * keys up into a 28-character column.
 */
package app.text;

import java.util.Enumeration;
import java.util.Properties;

public class PropertyDumper {
    public static final String className = PropertyDumper.class.getName();
    public static final String lineSeparator = System.getProperty("line.separator", "\n");

    public static String dump(Properties p, String context){
        StringBuffer dump = new StringBuffer();
        String leadString = "==============";
        dump.append(
                new StringBuilder(lineSeparator)
                        .append(leadString)
                        .append(" ").append(context).append(" ")
                        .append(leadString)
                        .append(lineSeparator).toString());

        // propertyNames also yields keys from the defaults chain, but p.get reads only the
        // top-level table, so a key that exists only in the defaults prints as null.
        for ( Enumeration<?> kenum = p.propertyNames() ; kenum.hasMoreElements() ; ){
            String key = (String)kenum.nextElement();
            dump.append( (padRight(key, 28, ' ') + ":  " + p.get(key) + lineSeparator) );
        }
        return dump.append("==========================================" + lineSeparator).toString();
    }

    public static String padRight(String str, int len, char fillChar){
        // Strings already at or beyond len come back unchanged, never truncated.
        if(str.length() >=len){
            return str;
        }

        StringBuffer buff = new StringBuffer(len);
        buff.append(str);
        // Appends len minus the string length fill chars; for example, "ab" padded to 5 gets three
        // fill chars.
        for(int i = len - str.length(); --i >= 0;) {
            buff.append(fillChar);
        }
        return buff.toString();
    }
}

/*
 * Replaces bracketed tokens such as [name] in a string with values taken from a map or from a
 * subclass's get lookup. Tokens with no value are left exactly as written.
 */
package com.cyridor.devicetracker;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TokenReplacer {
    public abstract String get(String key);

    /**
     * The match is non-greedy, so "[a][b]" yields the two tokens a and b. "[]" is never matched
     * because at least one character is required.
     */
    static Pattern sPattern = Pattern.compile("\\[(.+?)\\]");

    public static String replaceTokens(String original, Map<String, String> keyValueMap) {
        
        Matcher matcher = sPattern.matcher(original);
        
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String name = matcher.group(1);
            String found = keyValueMap.get(name);
            
            if (found != null) {
                // The replacement is empty and the raw value is appended afterwards, so any $ or \
                // in the value is never read as a group reference.
                matcher.appendReplacement(sb, "");
                
                sb.append(found);
            }
        }
        
        matcher.appendTail(sb);
        
        return sb.toString();
    }

    /**
     * Passing this selects the TokenReplacer overload, so each token is resolved through get.
     */
    public String replaceAll(String original) {
        return replaceTokens(original, this);
    }

    public static String replaceTokens(String original, TokenReplacer replacer) {

        Matcher matcher = sPattern.matcher(original);
        
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String name = matcher.group(1);
            String found = replacer.get(name);
            
            if (found != null) {
                matcher.appendReplacement(sb, "");
                
                sb.append(found);
            }
        }
        
        matcher.appendTail(sb);
        
        return sb.toString();
    }

}

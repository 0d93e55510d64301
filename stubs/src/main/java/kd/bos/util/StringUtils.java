/* Stand-in for the host class kd.bos.util.StringUtils: the same checks as kd.bos.dataentity.utils.StringUtils. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    /** Splits at any of the separator characters, trimming each piece when asked; empty pieces are dropped. */
    public static String[] split(String s, boolean trim, char... separators) {
        java.util.List<String> pieces = new java.util.ArrayList<>();
        StringBuilder piece = new StringBuilder();
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || new String(separators).indexOf(s.charAt(i)) >= 0) {
                String p = trim ? piece.toString().trim() : piece.toString();
                if (!p.isEmpty()) {
                    pieces.add(p);
                }
                piece.setLength(0);
            } else {
                piece.append(s.charAt(i));
            }
        }
        return pieces.toArray(new String[0]);
    }
}

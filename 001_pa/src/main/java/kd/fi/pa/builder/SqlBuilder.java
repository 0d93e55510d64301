/*
 * Collects SQL fragments in call order and joins them into one string, putting a single space
 * before each fragment that does not already begin with one; append returns the same builder, so
 * calls can be chained before toSql.
 */
package kd.fi.pa.builder;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    private List<Seg> segs= new ArrayList<>(16);

    public SqlBuilder append(String sqlPart){
        Seg s= new Seg();
        s.sqlPart= sqlPart;
        segs.add(s);
        return this;
    }

    public String toSql(){
        StringBuilder sb= new StringBuilder();
        for(Seg s: segs){
            String sql= s.toSql();
            // The first fragment also gets the space, so append("select a").append("from t")
            // yields " select a from t"; an empty fragment throws StringIndexOutOfBoundsException
            // here and a null one throws NullPointerException.
            if( sql.charAt(0)!=' ' ){
                sb.append(' ');
            }
            sb.append( sql );
        }
        return sb.toString();
    }

    private static class Seg {

        private String sqlPart;

        private String toSql(){
            return sqlPart;
        }
    }

}

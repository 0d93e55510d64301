/* Stand-in for the host class kd.bos.metadata.dao.MetadataDao: whether metadata exists for a number. */
package kd.bos.metadata.dao;

import kd.bos.host.Meta;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        return Meta.exists(number);
    }
}

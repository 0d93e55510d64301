/*
 * Groups receiver rows, which map dimension numbers to values, by the values of the group
 * dimensions, so the receivers matching a source row are found with one key lookup. With no group
 * dimensions, all receivers sit in a single bucket that is returned for any source row. Keys are
 * the values joined with trailing commas, in the array's order.
 */
package kd.fi.pa.engine.warpper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PARowXProcessor;

public class ReceiverRelateGroupWrapper implements Serializable {
    private static final long serialVersionUID = 316563946549884496L;
    private String[] groupDimNums;
    /**
     * Keyed by the joined group values, or holding only GROUP_FLAG when there is no grouping.
     */
    private Map<String, List<Map<String, String>>> classifyMap;

    private static final String GROUP_FLAG = "nogroup";

    public ReceiverRelateGroupWrapper(Set<String> groupDimNums, List<Map<String, String>> receiverList) {
        if (CollectionUtils.isNotEmpty(groupDimNums)) {
            // The array keeps the set's iteration order, and buildKey and achieveReceiver both
            // walk this same array, so their keys line up.
            this.groupDimNums = groupDimNums.toArray(new String[0]);
        }
        if (noGroup()) {
            // 没有分组
            this.classifyMap = new HashMap<>(2);
            this.classifyMap.put(GROUP_FLAG, receiverList);
        } else {
            this.classifyMap = classifyReceiverString(receiverList);
        }
    }

    private Map<String, List<Map<String, String>>> classifyReceiverString(List<Map<String, String>> receiverList) {
        String rowKey;
        Map<String, List<Map<String, String>>> classifyMap = new HashMap<>(receiverList.size());
        for (Map<String, String> data : receiverList) {
            rowKey = this.buildKey(data);
            List<Map<String, String>> classifyList = classifyMap.computeIfAbsent(rowKey, k -> new ArrayList<>(16));
            classifyList.add(data);
        }
        return classifyMap;
    }

    /**
     * A grouped wrapper reports false even when the receiver list was empty.
     */
    public boolean isEmpty() {
        if (noGroup()) {
            return this.classifyMap == null || CollectionUtils.isEmpty(this.classifyMap.get(GROUP_FLAG));
        } else {
            return false;
        }
    }

    /**
     * With dims [org, dept] and source values 10 and 20, the key is "10,20,". A source value must
     * print the same as the receiver's string for the lookup to match, and no match returns null.
     */
    public List<Map<String, String>> achieveReceiver(PARowXProcessor sourcePARowXProcessor) {
        if (noGroup()) {
            return this.classifyMap.get(GROUP_FLAG);
        }
        StringBuilder sb = new StringBuilder();
        for (String groupDim : this.groupDimNums) {
            sb.append((Object) sourcePARowXProcessor.getValue(groupDim)).append(',');
        }
        String key = sb.toString();
        return this.classifyMap.get(key);
    }

    private String buildKey(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        for (String groupDim : this.groupDimNums) {
            // A missing dimension is appended as "null", just as a null source value is.
            sb.append(data.get(groupDim)).append(',');
        }
        return sb.toString();
    }

    private boolean noGroup() {
        return this.groupDimNums == null || this.groupDimNums.length == 0;
    }
}

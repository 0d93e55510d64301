/*
 * Array and list helpers. splitArray cuts an array into fixed-size chunks. splitArrayLimitSize
 * caps the number of chunks and folds any leftover into the last one. arrayToList copies an array
 * into a new mutable ArrayList. Each chunk is created with Array.newInstance using the source's
 * runtime component type, so the unchecked casts to T[] hold.
 */
package kd.fi.pa.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A null array or a chunk size of zero or less throws. An empty array returns an empty list.
     * Example: 10 elements with chunkSize 4 give chunks of 4, 4 and 2.
     */
    public static <T> List<T[]> splitArray(T[] sourceArray, int chunkSize) {
        if (sourceArray == null || chunkSize <= 0) {
            throw new KDBizException("sourceArray or chunkSize is invalid");
        }
        List<T[]> result = new ArrayList<>(16);
        for (int i = 0; i < sourceArray.length; i = i + chunkSize) {
            int realChunkSize = Math.min(chunkSize, sourceArray.length - i);
            T[] chunkArray = (T[]) Array.newInstance(sourceArray.getClass().getComponentType(), realChunkSize);
            System.arraycopy(sourceArray, i, chunkArray, 0, chunkArray.length);
            result.add(chunkArray);
        }
        return result;
    }

    /**
     * 拆分数组，保证拆分后的数组个数不超过listMaxSize，剩余元素并入最后一个数组
     *
     * @param sourceArray 源数组
     * @param listMaxSize 最大数组个数
     * @param <T>         T
     * @return 最大个数为listMaxSize的容器
     */
    public static <T> List<T[]> splitArrayLimitSize(T[] sourceArray, int listMaxSize) {
        if (sourceArray == null || listMaxSize <= 0) {
            throw new KDBizException("sourceArray or listMaxSize is invalid");
        }
        // chunkSize is at least 1, so arrays shorter than listMaxSize give one-element chunks.
        // Example: 2 elements and listMaxSize 5 give chunkSize 1, and the loop stops after 2
        // chunks.
        int chunkSize = Math.max(1, sourceArray.length / listMaxSize);
        List<T[]> splitList = new ArrayList<>(listMaxSize);
        int total = 0;
        for (int i = 0; i < listMaxSize; i++) {
            int start = i * chunkSize;
            int chunkArraySize = Math.min(chunkSize, sourceArray.length - start);
            T[] chunkArray = (T[]) Array.newInstance(sourceArray.getClass().getComponentType(), chunkArraySize);
            System.arraycopy(sourceArray, start, chunkArray, 0, chunkArray.length);
            splitList.add(chunkArray);

            total += chunkArray.length;
            if (total >= sourceArray.length) {
                break;
            }
        }

        // Integer division can leave elements past listMaxSize chunks. Example: 10 elements and
        // listMaxSize 3 give chunks of 3, 3 and 3, and the remaining 1 is merged into the last,
        // giving 3, 3 and 4. An empty source returns one empty chunk.
        int remainCount = sourceArray.length - total;
        if (remainCount > 0) {
            int receiverIndex = splitList.size() - 1;
            T[] lastArray = splitList.get(receiverIndex);

            T[] receiverArray = (T[]) Array.newInstance(sourceArray.getClass().getComponentType(), lastArray.length + remainCount);
            System.arraycopy(lastArray, 0, receiverArray, 0, lastArray.length);
            System.arraycopy(sourceArray, total, receiverArray, lastArray.length, remainCount);

            splitList.set(receiverIndex, receiverArray);
        }
        return splitList;
    }

    /**
     * arrays to list
     */
    public static <T> List<T> arrayToList(T[] array) {
        if (array == null) {
            return new ArrayList<>(0);
        }
        List<T> list = new ArrayList<>(array.length);
        Collections.addAll(list, array);

        return list;
    }
}

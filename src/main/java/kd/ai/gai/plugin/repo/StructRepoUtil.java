/*
 * Supplies the fixed list of data column keys, and takes or releases the per-record mutex for a
 * list of record ids.
 */
package kd.ai.gai.plugin.repo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mutex.DataMutex;

/**
 * 结构化知识库数据的工具：数据列的标识，以及编辑数据时的数据互斥锁。
 */
public class StructRepoUtil {
    /** 知识数据的列数：datafield01 … datafield20。 */
    private static final int DATA_FIELD_COUNT = 20;

    public static List<String> getDataFieldKeys() {
        List<String> keys = new ArrayList<>(DATA_FIELD_COUNT);
        // %02d pads the number to two digits, so i = 1 gives datafield01 and i = 20 gives
        // datafield20.
        for (int i = 1; i <= DATA_FIELD_COUNT; i++) {
            keys.add(String.format("datafield%02d", i));
        }
        return keys;
    }

    /** 为数据申请互斥锁，返回申请成功的数据ID（其他用户正在编辑的数据不在其中）。 */
    public static List<Object> batchRequireDataMutex(String entity, String operation, List<Object> pkIds) {
        List<Object> locked = new ArrayList<>(pkIds.size());
        for (Object pk : pkIds) {
            // Each id is tried on its own, and ids whose lock is refused are skipped. The caller
            // should later release only the returned list, not the input list.
            if (DataMutex.require(entity, pk, operation)) {
                locked.add(pk);
            }
        }
        return locked;
    }

    public static void batchReleaseDataMutex(String entity, String operation, List<Object> pkIds) {
        // Releases every id it is given, in order. Pass the list that batchRequireDataMutex
        // returned, with the same entity and operation.
        for (Object pk : pkIds) {
            DataMutex.release(entity, pk, operation);
        }
    }
}

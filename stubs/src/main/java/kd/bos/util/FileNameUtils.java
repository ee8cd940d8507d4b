// Host platform stand-in: the paths files are kept under in the file services.
package kd.bos.util;

public class FileNameUtils {
    /** An image of a bill: TENANT/ACCOUNT/ENTITY/NAME. */
    public static String getBillImageFileName(String tenantId, String accountId, String entity, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + entity + "/" + fileName;
    }
}

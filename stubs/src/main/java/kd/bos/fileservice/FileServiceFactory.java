/* Stand-in for the host class kd.bos.fileservice.FileServiceFactory: the process's file services. */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}

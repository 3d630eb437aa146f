// Stand-in for the host: the files of a multipart request.
package com.atlassian.xwork;

import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class FileUploadUtils {
    /** Every uploaded file of the request; the request's errors (e.g. a file too large) throw. */
    public static UploadedFile[] handleFileUpload(MultiPartRequestWrapper request, boolean clean) throws FileUploadException {
        if (request.hasErrors()) throw new FileUploadException((String[]) request.getErrors().toArray(new String[0]));
        List<UploadedFile> files = new ArrayList<>();
        for (Enumeration<?> names = request.getFileParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            File[] found = request.getFiles(name);
            String[] fileNames = request.getFileNames(name);
            String[] types = request.getContentTypes(name);
            for (int i = 0; found != null && i < found.length; i++) files.add(new UploadedFile(found[i], fileNames[i], types[i]));
        }
        return files.toArray(new UploadedFile[0]);
    }

    public static class UploadedFile {
        private final File file;
        private final String fileName;
        private final String contentType;

        public UploadedFile(File file, String fileName, String contentType) {
            this.file = file;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public File getFile() { return file; }

        public String getFileName() { return fileName; }

        public String getContentType() { return contentType; }
    }

    public static class FileUploadException extends Exception {
        private final String[] errors;

        public FileUploadException(String[] errors) {
            super(String.join(", ", errors));
            this.errors = errors;
        }

        public String[] getErrors() { return errors; }
    }
}

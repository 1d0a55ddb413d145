// Stand-in for the app's server: one file part of a multipart request.
package server;

public class Upload {
    public String fileName;
    public String contentType;
    public byte[] bytes;
}

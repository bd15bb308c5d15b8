// Stand-in for the Drive client's byte-array upload content, not Google's code, on the served
// AbstractInputStreamContent.
package d.b.c.a.c;

import com.google.api.client.http.AbstractInputStreamContent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class d_2 extends AbstractInputStreamContent {
    private final byte[] bytes;

    public d_2(String type, byte[] bytes) {
        super(type);
        this.bytes = bytes;
    }

    @Override
    public long getLength() {
        return bytes.length;
    }

    @Override
    public boolean retrySupported() {
        return true;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }
}

package cylelor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper {

    private StreamHelper() {
        // utility class
    }

    /**
     * Copies everything from is to os, and closes both afterwards if closeStreams is set.
     */
    public static long transfer(InputStream is, OutputStream os, boolean closeStreams) throws IOException {
        try {
            return is.transferTo(os);
        } finally {
            if (closeStreams) {
                try (is; os) {
                    os.flush();
                }
            }
        }
    }
}

/*
 * Reads a whole input stream into a String, decoding it as UTF-8 and reporting any read failure as
 * a GuideException.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import com.solvoto.paid_retrieve_prod_2743.exception.GuideException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class IOUtil {
    
    public static String slurp(InputStream inputStream) throws GuideException {
        return slurp(inputStream, 512);
    }
    
    /**
     * bufferSize must be positive: a negative size fails when the buffer is allocated, and a
     * zero-length read returns 0 rather than -1, so the loop would never end.
     */
    public static String slurp(InputStream in, int bufferSize) throws GuideException
    {
        final char[] buffer = new char[bufferSize];
        StringBuilder out = new StringBuilder();
        try
        {
            Reader reader = new InputStreamReader(in, "UTF-8");
            try
            {
                for (;;)
                {
                    int rsz = reader.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            } finally
            {
                // Closing the reader also closes the given stream, even when a read fails.
                reader.close();
            }
        } catch (UnsupportedEncodingException e)
        {
            throw new GuideException(e); // Impossible
        } catch (IOException e)
        {
            throw new GuideException(e);
        } // Exhausted the stream

        return out.toString();
    }

}

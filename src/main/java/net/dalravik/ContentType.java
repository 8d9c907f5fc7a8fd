/*
 * Classifies a response content-type string against a few fixed types, comparing
 * case-insensitively and treating null as missing. readErrorBody reads a plain-text error response
 * and delivers its text as a SearchException.
 */
package net.dalravik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import download.HttpConnection;
import search.SearchException;

public class ContentType
{
    /**
     * May be null; every type check tests for null first, and isMissing reports exactly that case.
     */
    private String contentType;

    public ContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public boolean isAudioList()
    {
        return (contentType != null &&
                contentType.equalsIgnoreCase(
                        "aplication/x-ixbeto-audiolist"));
    }

    public boolean isWav()
    {
        return (contentType != null &&
                contentType.equalsIgnoreCase("audio/x-wav"));
    }

    public boolean isEmptyList()
    {
        return (contentType != null &&
                contentType.equalsIgnoreCase(
                        "aplication/x-ixbeto-emptylist"));
    }

    public boolean isStrcmpData()
    {
        return (contentType != null &&
                contentType.equalsIgnoreCase(
                        "aplication/x-ixbeto-strcmpdata"));
    }

    public boolean isPlainText()
    {
        return (contentType != null &&
                contentType.equalsIgnoreCase("text/plain"));
    }

    public boolean isMissing()
    {
        return (contentType == null);
    }

    /**
     * Reads the whole body in 128-byte chunks and throws it as SearchException code 8 with the
     * text; an IOException while reading is swallowed and the method returns normally.
     */
    public void readErrorBody(HttpConnection conn)
            throws SearchException
    {
        InputStream str = null;

        try
        {
            // Open stream and read bytes
            str = conn.openStream();
            ByteArrayOutputStream bs = new ByteArrayOutputStream(128);
            byte[] buffer = new byte[128];

            int nread = 0;

            // The loop ends only when read returns -1; zero-length reads just repeat.
            while (nread != -1)
            {
                nread = str.read(buffer);
                if (nread != -1)
                    bs.write(buffer, 0, nread);
            }

            // it's not really, it's just an error message
            // thrown for internal programmatic convenience
            throw new SearchException(8, bs.toString());
        }
        catch (IOException ie)
        {
            // the message could not be read; nothing to report
        }
        finally
        {
            if (str != null)
            {
                try
                {
                    str.close();
                }
                catch (IOException se)
                {
                    // Thrown from the finally block, a close failure replaces the code 8 exception
                    // already in flight.
                    throw new SearchException(4, se.getMessage());
                }
            }
        }
    }
}

package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public final class Streams
{
    private static PrintStream defaultStream;

    /**
     * 'Decorates' the given stream with a UTF-8 encoding print stream
     */
    private static synchronized PrintStream wrapStream(OutputStream outStream)
    {
        PrintStream stream;

        try
        {
            // Use UTF-8 encoding and enable autoflush
            stream = new PrintStream(outStream, true, Utf8Codec.UTF8.name());
        }
        catch (UnsupportedEncodingException e)
        {
            stream = null;
        }

        return stream;
    }


    /**
     * Opens (output) stream depending on the given arguments.
     *
     * @param arg Stream defining arguments.
     */
    public static synchronized PrintStream open(String arg)
    {
        return openStream(arg, false);
    }

    /**
     * Opens (output) stream depending on the given arguments.
     *
     * @param arg     Stream defining arguments.
     * @param marshal Not used.
     */
    private static synchronized PrintStream openStream(String arg, boolean marshal)
    {
        PrintStream stream = null;

        if (!StringUtils.isBlank(arg) && !Truthiness.isFalseValue(arg))
        {
            // Stderr?
            if (Comparators.ignoreCase.compare("stderr", arg) == 0)
            {
                stream = System.err;
            }

            // Stdout?
            else if (Comparators.ignoreCase.compare("stdout", arg) == 0)
            {
                stream = System.out;
            }

            // Use default stream?
            else if ((Comparators.ignoreCase.compare("default", arg) == 0)
                    || Comparators.ignoreCase.compare(arg, "yes") == 0
                    || Comparators.ignoreCase.compare(arg, "true") == 0
                    || Comparators.ignoreCase.compare(arg, "1") == 0)
            {
                stream = defaultStream;
            }

            // Null stream?
            else if (Comparators.ignoreCase.compare("null", arg) == 0)
            {
                stream = new PrintStream(new NullOutputStream());
            }

            // Dedicated file name
            else
            {
                try
                {
                    FileOutputStream fileStream = new FileOutputStream(
                            FilePaths.canonical(new File(arg)),
                            true);

                    stream = wrapStream(fileStream);
                }

                catch (IOException e0)
                {
                    stream = null;
                }
            }
        }

        return stream;
    }


    /**
     * Closes an stream unless it is stdout, stderr, the default stream, or null.
     *
     * @param stream The stream to close.
     */
    public static synchronized void close(PrintStream stream)
    {
        // Is a stream to close?
        if (stream != null)
        {
            // But no standard streams.
            if ((stream != System.err) &&
                    (stream != System.out) &&
                    (stream != defaultStream))
            {
                // Try to gain access to it.
                synchronized (stream)
                {
                    stream.close();
                }
            }
        }
    }
}

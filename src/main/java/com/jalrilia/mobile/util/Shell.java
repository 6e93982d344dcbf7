package com.jalrilia.mobile.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for invoking native process utilities and handling
 * input and output from the program.
 */
public class Shell
{

    /**
     * Describes either the process's input or error stream.
     */
    public enum Stream
    {
        INPUT,
        ERROR
    }

    /**
     * Logging.
     */
    private static final Log log = LogFactory.getLog(Shell.class);

    /**
     * Executes a process using the Android Runtime and returns the resulting {@link Process} instance.
     *
     * @param command the command
     * @return the process instance
     * @throws IOException
     */
    public static Process exec(String... command) throws IOException
    {
        // The array form starts the program directly without a shell, so each element is passed as
        // one argument and no quoting or globbing applies.
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Gets the {@link InputStream} for the given {@code process} from either
     * the {@code INPUT} or {@code ERROR} stream.
     *
     * @param process the process
     * @param stream  the stream
     * @return the input stream
     */
    public static InputStream getInputStream(Process process,
                                             Stream stream)
    {
        // Any value other than ERROR, including null, selects the process's standard output.
        return stream == Stream.ERROR ? process.getErrorStream() : process.getInputStream();
    }

    /**
     * Gets a list containing all running processes using "ps" and returns representing POJOs.
     *
     * @return the process information
     * @throws IOException
     */
    public static List<NativeProcessInformation> getNativeProcessInformation() throws IOException
    {
        BufferedReader reader = null;
        Process process = null;
        List<NativeProcessInformation> result = new ArrayList<NativeProcessInformation>();

        try
        {
            process = Shell.exec("ps");
            reader = Shell.getReader(process, Stream.INPUT);

            // first line holds the column headers
            String headers = reader.readLine();

            // Reads until the process closes its standard output; empty output leaves the list
            // empty.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // Splitting with no separator breaks on whitespace and drops empty tokens, so runs
                // of spaces between columns do not matter.
                String[] tokens = StringUtils.split(line);
                // expect 9 tokens
                if (tokens.length == 9)
                {
                    NativeProcessInformation info = new NativeProcessInformation();
                    info.setUser(tokens[0]);
                    // A non-numeric column throws NumberFormatException, which is unchecked and
                    // ends the whole listing rather than skipping the line.
                    info.setPid(Integer.parseInt(tokens[1]));
                    info.setPpid(Integer.parseInt(tokens[2]));
                    info.setVsize(Long.parseLong(tokens[3]));
                    info.setRss(Integer.parseInt(tokens[4]));
                    info.setWchan(tokens[5]);
                    info.setPc(tokens[6]);
                    // Token 7 is not stored. The name is taken from the ninth column, so a name
                    // containing spaces changes the token count and that line is skipped.
                    info.setName(tokens[8]);

                    result.add(info);
                }
                else
                {
                    log.warn(String.format("Unable to parse process information: \"%s\" (headers: \"%s\")", line, headers));
                }
            }

            // Waits only after all output has been read; the exit status is not checked.
            process.waitFor();
        }
        catch (InterruptedException ignored)
        {
            // Restores the interrupt flag and still returns the entries already parsed.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Runs even when parsing throws, so the reader and the process are closed on every
            // path.
            IOUtils.closeQuietly(reader);

            if (process != null)
            {
                process.destroy();
            }
        }

        return result;
    }

    /**
     * Gets a {@link NativeProcessInformation} representing a running process with the given {@code name}.
     *
     * @param name the name
     * @return NativeProcessInformation for a process matching {@code name}, or {@code null}
     * @throws IOException
     */
    public static NativeProcessInformation getNativeProcessInformation(String name) throws IOException
    {
        NativeProcessInformation result = null;
        for (NativeProcessInformation info : getNativeProcessInformation())
        {
            // Case-insensitive, and the first match in ps order wins; null is returned when
            // nothing matches.
            if (StringUtils.equalsIgnoreCase(info.getName(), name))
            {
                result = info;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the reader output for the given {@code process} and {@code stream}.
     *
     * @param process the process
     * @param stream  the stream
     * @return the output
     * @throws IOException
     */
    public static final String getOutput(Process process, Stream stream) throws IOException
    {
        StringWriter result = new StringWriter();
        PrintWriter writer = new PrintWriter(result);
        BufferedReader reader = null;

        try
        {
            reader = getReader(process, stream);

            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // println writes the platform line separator, so the result ends with one after
                // every line regardless of the program's own line endings.
                writer.println(line);
            }
        }
        finally
        {
            IOUtils.closeQuietly(reader);
            // Closing the PrintWriter also closes the StringWriter, whose content is still
            // readable afterwards.
            IOUtils.closeQuietly(writer);
        }

        return result.toString();
    }

    /**
     * Gets a {@link BufferedReader} for the given {@code process} and {@code stream}.
     *
     * @param process the process
     * @param stream  the stream
     * @return the BufferedReader
     */
    public static BufferedReader getReader(Process process,
                                           Stream stream)
    {
        // Decodes with the platform default charset.
        return new BufferedReader(new InputStreamReader(getInputStream(process, stream)));
    }
}

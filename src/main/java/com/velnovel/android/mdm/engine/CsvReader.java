package com.velnovel.android.mdm.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads comma separated rows. A field may be quoted with '"', and then holds commas, line breaks
 * and doubled quotes ("") that stand for one quote.
 */
public final class CsvReader
{
    private final BufferedReader reader;

    public CsvReader(Reader reader)
    {
        // Wrapped for readLine; a quoted field may pull further lines from the same reader.
        this.reader = new BufferedReader(reader);
    }

    /**
     * Returns the fields of the next row, or null at the end of the input.
     */
    public String[] readNext() throws IOException
    {
        String line = reader.readLine();
        if (line == null)
        {
            return null;
        }
        // An empty line gives one empty field, never zero fields.
        ArrayList<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true)
        {
            for (int i = 0; i < line.length(); i++)
            {
                char c = line.charAt(i);
                if (quoted)
                {
                    if (c != '"')
                    {
                        field.append(c);
                    }
                    else if (i + 1 < line.length() && line.charAt(i + 1) == '"')
                    {
                        // A doubled quote inside quotes adds one quote, and the second one is
                        // skipped.
                        field.append('"');
                        i++;
                    }
                    else
                    {
                        // A lone quote only closes the quoting, so text after it joins the same
                        // field: "a"b reads as ab.
                        quoted = false;
                    }
                }
                else if (c == '"')
                {
                    // Quoting may start mid-field: a"b,c" reads as one field, ab,c.
                    quoted = true;
                }
                else if (c == ',')
                {
                    fields.add(field.toString());
                    field.setLength(0);
                }
                else
                {
                    field.append(c);
                }
            }
            // An open quote carries the field on to the next line.
            if (!quoted || (line = reader.readLine()) == null)
            {
                break;
            }
            // readLine drops the line break, so it is put back inside the quoted field.
            field.append('\n');
        }
        // The last field is added here, so "a," gives two fields, a and an empty one. If the input
        // ends inside quotes, the field read so far is returned.
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }
}

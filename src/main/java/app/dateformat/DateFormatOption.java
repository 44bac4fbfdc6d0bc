/*
 * Pairs a date pattern, or a display label for the default entry, with the numeric id a stored
 * setting uses to select it.
 */
package app.dateformat;

public class DateFormatOption
{
    public String pattern;
    public int    id;

    // ///////////////////////////////////////////////////////////
    // Constructor
    // ///////////////////////////////////////////////////////////
    DateFormatOption(String pattern, int id)
    {
        this.pattern = pattern;
        this.id = id;
    }

}

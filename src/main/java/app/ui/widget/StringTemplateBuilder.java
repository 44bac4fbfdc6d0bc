/*
 * Fills '%' placeholders of a template into one shared 1024-char buffer. begin resets the single
 * static instance with a new template. Each appendInt or appendString copies template text up to
 * the next '%', then writes its value; toChars copies the rest and adds a '\0'. Because every
 * caller shares that one instance, a new begin discards any output still being built.
 */
package app.ui.widget;

public final class StringTemplateBuilder {
    private static StringTemplateBuilder instance = new StringTemplateBuilder(1024);
    private String template;
    private int templatePos;
    private int outPos;
    private final char[] buffer;

    private StringTemplateBuilder(int size) {
        this.buffer = new char[size];
    }

    public static StringTemplateBuilder begin(String template) {
        instance.template = template;
        instance.templatePos = 0;
        instance.outPos = 0;
        return instance;
    }

    public static StringTemplateBuilder get() {
        return instance;
    }

    /**
     * div shrinks to the highest power of ten not above value, and each digit is value / div.
     * Integer.MIN_VALUE has no positive counterpart, so its '2' is written and 2000000000 added,
     * leaving 147483648.
     */
    public StringTemplateBuilder appendInt(int value) {
        appendLiteral();
        int div;
        if (value < 0) {
            buffer[outPos++] = '-';
            if (value == Integer.MIN_VALUE) {
                buffer[outPos++] = '2';
                value += 2000000000;
            }
            value = -value;
        } else if (value == 0) {
            buffer[outPos++] = '0';
            return instance;
        }

        div = 1000000000;
        while (value < div) {
            div /= 10;
        }

        while (div > 0) {
            int digit = value / div;
            buffer[outPos++] = (char)('0' + digit);
            value -= digit * div;
            div /= 10;
        }

        return instance;
    }

    public StringTemplateBuilder appendString(String value) {
        appendLiteral();
        for (int pos = 0, valueLen = value.length(); pos < valueLen; ++pos) {
            buffer[outPos++] = value.charAt(pos);
        }
        return instance;
    }

    public char[] toChars() {
        appendRest();
        buffer[outPos] = '\0';
        return buffer;
    }

    public int length() {
        return outPos;
    }

    public StringTemplateBuilder appendRest() {
        while (templatePos < template.length()) {
            final char ch = template.charAt(templatePos++);
            buffer[outPos++] = ch;
        }
        return instance;
    }

    // Copies template characters up to the next '%' placeholder.
    public void appendLiteral() {
        // The template must still hold a '%', or charAt past its end throws; the '%' itself is
        // consumed but not copied.
        for (;;) {
            final char ch = template.charAt(templatePos++);
            if (ch == '%') {
                break;
            }
            buffer[outPos++] = ch;
        }
    }
}
